package app.search;

import static org.junit.Assert.*;
import java.util.Enumeration;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.Test;

public class ResultsTest extends AppTestBase {
    @Test
    public void probe() throws Exception {
        onEdt(() -> { SearchEngines.setAllSelected(true); SearchPanel.getInstance().getAdvField().setText("apple");
            findButton(SearchPanel.getPanel(), "Search").doClick(); return null; });
        waitFor(() -> !SearchBusyIndicator.class.getName().isEmpty() && TreeActions.rootNode.getChildCount() > 0, 20);
        Thread.sleep(5000);
        onEdt(() -> { dump(TreeActions.rootNode, ""); return null; });
        System.out.println("LOG " + onEdt(() -> StatusLog.getLogPane().getText()));
    }
    static void dump(DefaultMutableTreeNode n, String ind) {
        Object u = n.getUserObject();
        System.out.println(ind + (u == null ? null : u.getClass().getSimpleName()) + " | " + u);
        for (Enumeration e = n.children(); e.hasMoreElements();) dump((DefaultMutableTreeNode) e.nextElement(), ind + "  ");
    }
}
