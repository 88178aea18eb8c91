package app.search;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class ContentViewFactory
  extends HTMLEditorKit.HTMLFactory {
  public final KitFactory editorKit;

  public ContentViewFactory(KitFactory inetEditorKit) {
    editorKit = inetEditorKit;
  }

  public View create(Element element) {
    Object obj = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
    if (obj instanceof HTML.Tag && (HTML.Tag)obj == HTML.Tag.CONTENT) {
      return new WeightedInlineView(this, element);
    }

    return super.create(element);
  }
}
