package app.search;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.InlineView;

/**
 * Text run of the status pane: its minimum width is 0, so that long runs
 * (URLs, paths) wrap at the pane's width instead of widening it.
 */
public class WeightedInlineView extends InlineView {
    public final ContentViewFactory factory;

    public WeightedInlineView(ContentViewFactory factory, Element element) {
        super(element);
        this.factory = factory;
    }

    @Override
    public float getMinimumSpan(int axis) {
        return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
    }
}
