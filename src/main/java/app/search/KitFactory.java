/*
 * HTML editor kit for the status log pane; the first view-factory request builds a
 * ContentViewFactory and stores it in StatusLog, and later requests reuse it.
 */
package app.search;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

public class KitFactory extends HTMLEditorKit {
    public final StatusLog owner;

    public KitFactory(StatusLog owner) {
        this.owner = owner;
    }

    @Override
    public ViewFactory getViewFactory() {
        if (StatusLog.getViewFactory() == null)
            StatusLog.setViewFactory(new ContentViewFactory(this));
        return StatusLog.getViewFactory();
    }
}
