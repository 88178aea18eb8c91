/*
 * Builds Swing views for an HTML document: elements whose name attribute is the CONTENT tag get a
 * WeightedInlineView bound to this factory, and every other element goes to the standard HTML
 * factory.
 */
package app.search;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class ContentViewFactory
  extends HTMLEditorKit.HTMLFactory {
  public final KitFactory editorKit;

  public ContentViewFactory(KitFactory kit) {
    editorKit = kit;
  }

  public View create(Element element) {
    Object name = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
    // The identity check is enough because HTML.Tag constants are shared instances.
    if (name instanceof HTML.Tag && name == HTML.Tag.CONTENT) {
      return new WeightedInlineView(this, element);
    }

    return super.create(element);
  }
}
