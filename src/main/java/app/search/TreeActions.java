/*
 * Drives the Search Results tab: a tree whose root holds one node per result group, each group
 * holds page nodes, and each page holds section nodes, along with the popup and menu items that
 * act on that tree. Items with a positive code call performAction. It first turns either the tree
 * selection (menus) or the paths under the last popup point (popup) into a Vector of TreeNodeInfo
 * through collectSelection, then saves, deletes, downloads, cuts, copies, pastes or merges them.
 * refreshGroup keeps a group's subtree in the order of its entries and sections. All state is
 * static and shared, so init must run before anything touches tree, rootNode, popupMenu or
 * refresher.
 */
package app.search;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeActions extends Text
{
    public static TreeView tree = null;
    public static DefaultMutableTreeNode rootNode = null;
    public static JPopupMenu popupMenu = null;
    /**
     * Created in init over the tree; most tree-changing paths end by calling its scheduleRefresh.
     */
    public static TreeStateRestorer refresher = null;
    /**
     * Holds the TreeNodeInfo items from the last Cut or Copy until they are pasted, or dropped by
     * a later Cut or Copy.
     */
    public static Vector clipboard = new Vector(1, 1);
    /**
     * -1 until the first Cut or Copy, then 16 after a Cut or 17 after a Copy; pastePage moves
     * pages on 16 and adds them otherwise.
     */
    private static int clipboardMode = -1;
    /**
     * Set only when a popup opens; collectSelection reads popupX and popupY for any selectionType
     * other than 0.
     */
    public static int popupX;
    public static int popupY;
    /**
     * Used as the selection for action 15 instead of anything picked in the tree.
     */
    private static Vector filterResults = new Vector(0, 5);
    private static JScrollPane resultsPanel = null;
    /**
     * Built lazily by addMenuItems and reused on every later call.
     */
    private static JMenuItem[] menuItems = null;

    // File, Edit and Select items of the Search Results tab: label and action code
    // (negative codes are the tree's selection actions)
    private static final String[] itemLabels = {"Save", "Delete", "Download", "Show", "Filter",
        "Cut", "Copy", "Paste", "Merge", "Properties",
        "Select All", "Invert Selection", "Deselect", "Collapse", "Expand"};
    /**
     * Parallel to itemLabels, index for index. addMenuItems splits both arrays by position (0-4
     * File, 5-9 Edit, 10-14 Select), so reordering either array moves items between menus.
     */
    private static final int[] itemCodes = {4, 6, 14, 12, 19, 16, 17, 18, 20, 24, -1, -2, 21, 22, 23};

    /**
     * Build the Search Results tab: the tree over rootNode, its refresher and
     * popup menu, then load the saved result sets.
     */
    public static void init()
    {
        rootNode = new DefaultMutableTreeNode("Search Results");
        tree = new TreeView(rootNode);
        refresher = new TreeStateRestorer(tree);
        popupMenu = new JPopupMenu();
        for (int i = 0; i < itemLabels.length; i++) {
            // Popup items get selectionType 1, so they act on the paths at the click point rather
            // than on the tree selection.
            popupMenu.add(createItem(itemLabels[i], itemCodes[i], 1));
        }
        popupMenu.add(new CopySelectionAction("Copy Text"));
        // Both press and release are checked because Swing reports the popup trigger on press on
        // some platforms and on release on others.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) { showPopup(e); }
            @Override
            public void mouseReleased(MouseEvent e) { showPopup(e); }
        });
        resultsPanel = new JScrollPane(tree);
        // Loaded only after the tree and its refresher exist, since loading can add group nodes
        // under rootNode.
        ResultManager.loadStoredResults();
    }

    private static void showPopup(MouseEvent e)
    {
        if (e.isPopupTrigger()) {
            // The point is kept so the action chosen from the menu can later find the paths under
            // it.
            popupX = e.getX();
            popupY = e.getY();
            popupMenu.show(tree, e.getX(), e.getY());
        }
    }

    private static JMenuItem createItem(String label, final int actionCode, final int selectionType)
    {
        JMenuItem item = new JMenuItem(label);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Select All (-1) calls selectDescendants(1) and Invert Selection (-2) calls
                // selectDescendants(2); these never go through performAction.
                if (actionCode < 0) {
                    tree.selectDescendants(-actionCode);
                } else {
                    performAction(selectionType, actionCode, 0);
                }
            }
        });
        return item;
    }

    public static JComponent getResultsPanel()
    {
        return resultsPanel;
    }

    /**
     * Fill the File, Edit and Select menus for the Search Results tab.
     */
    public static void addMenuItems()
    {
        // Menu items use selectionType 0 and act on the tree's current selection. The same
        // instances are added again on every call.
        if (menuItems == null) {
            menuItems = new JMenuItem[itemLabels.length];
            for (int i = 0; i < itemLabels.length; i++) {
                menuItems[i] = createItem(itemLabels[i], itemCodes[i], 0);
            }
        }
        // Indices 0-4 are Save, Delete, Download, Show and Filter.
        for (int i = 0; i < 5; i++) {
            MainWindow.getFileMenu().add(menuItems[i]);
        }
        MainWindow.getFileMenu().add(new JMenuItem(new AbstractAction("Direct Download URL") {
            public void actionPerformed(ActionEvent e) {
                BufferHandler.showDialog(null);
            }
        }));
        // Indices 5-9 are Cut, Copy, Paste, Merge and Properties; the rest go to the Select menu.
        for (int i = 5; i < 10; i++) {
            MainWindow.getEditMenu().add(menuItems[i]);
        }
        MainWindow.getEditMenu().add(new CopySelectionAction("Copy Text"));
        for (int i = 10; i < itemLabels.length; i++) {
            MainWindow.getSelectMenu().add(menuItems[i]);
        }
        MainWindow.getEditMenu().setEnabled(true);
        MainWindow.getSelectMenu().setEnabled(true);
    }

    public static void refreshGroup(ResultExtractor result, boolean show)
    {
        if (!SwingUtilities.isEventDispatchThread()) { // the downloads call it: the tree changes on the event thread
            SwingUtilities.invokeLater(() -> refreshGroup(result, show));
            return;
        }
        // Finds or creates the group's node and reorders its page and section children to match
        // the group's data before the model is told.
        DefaultMutableTreeNode groupNode = findOrAddNode(result);
        TreeView.getTreeModel().nodeChanged(rootNode);
        // show is passed through to applyExpansion for the group's own path (root, group).
        tree.applyExpansion(show, new TreePath(groupNode.getPath()));
        refresher.scheduleRefresh();
    }

    private static DefaultMutableTreeNode findOrAddNode(ResultExtractor result)
    {
        // A null result gives no node and adds nothing.
        if (result == null) {
            return null;
        }
        DefaultMutableTreeNode node = null; 
        result.getName();
        boolean match = false;
        // Groups are matched with result.equals against each child's user object in a linear scan;
        // an unmatched group is appended after all existing groups.
        Enumeration children = rootNode.children();
        while (children.hasMoreElements()) {
            node = (DefaultMutableTreeNode)children.nextElement();
            if (result.equals(node.getUserObject())) {
                match = true;
                break;
            }
        }
        if (match == false) {
            node = new DefaultMutableTreeNode(result);
            rootNode.add(node);
        }
        // Runs for existing groups too, so pages added to the group since the last refresh get
        // nodes.
        syncPages(result, node);
        
        return node;
    }

    private static void syncPages(ResultExtractor result, DefaultMutableTreeNode node)
    {
        if (result == null) {
            return;
        }
        // Each entry's index becomes its page node's child position under the group.
        int pageCount = result.getEntries().size();

        for (int i = 0; i < pageCount; i++) {
            syncPage((DocumentSettings)result.getEntries().elementAt(i), node, i);
        }
    }

    /**
     * Puts the node for page at child position index under groupNode and its section nodes in page
     * order, creating nodes that do not exist. Example: children [B, A] and entries [A, B]. Index
     * 0 removes A and inserts it at 0, giving [A, B]; index 1 removes B and reinserts it at 1,
     * still [A, B]. Children matching no entry end up after the synced ones. These node calls
     * notify no tree model listeners by themselves.
     */
    private static synchronized void syncPage(DocumentSettings page, DefaultMutableTreeNode groupNode, int index)
    {
        DefaultMutableTreeNode pageNode = null;
        DefaultMutableTreeNode sectionNode = null;
        boolean isNew = true;
        Enumeration pages = groupNode.children();
        while (pages.hasMoreElements()) {
            pageNode = (DefaultMutableTreeNode)pages.nextElement();
            // The cast requires every child of a group node to hold a DocumentSettings.
            if (((DocumentSettings)pageNode.getUserObject()).equals(page)) {
                isNew = false;
                break;
            }
        }
        if (isNew == true) {
        	pageNode = new DefaultMutableTreeNode(page);
        	groupNode.insert(pageNode, index);
        }
        else {
            // An existing node is removed before it is inserted. The earlier positions already
            // hold the earlier pages, so index never exceeds the child count.
            groupNode.remove(pageNode);
            groupNode.insert(pageNode, index);
        }
            
        // Sections follow the same find, remove and insert rule one level lower, with position i
        // taken from the page's section order.
        for (int i = 0; i < page.getSections().size(); i++) {
            PageSection section = (PageSection) page.getSections().elementAt(i);
            isNew = true;
            Enumeration sections = pageNode.children();
            while (sections.hasMoreElements()) {
                sectionNode = (DefaultMutableTreeNode)sections.nextElement();
                if (section.equals(sectionNode.getUserObject())) {
                    isNew = false;
                    break;
                }
            }

            if (isNew == true) {
                sectionNode = new DefaultMutableTreeNode(section);
            }
            else {
                pageNode.remove(sectionNode);
            }
            pageNode.insert(sectionNode, i);
        }
    }

    /**
     * Turns paths into TreeNodeInfo items by depth: 1 is the root, 2 a group, 3 a page, and deeper
     * paths are sections. filterCode picks the tag passed to TreeNodeInfo and whether a parent or
     * child path is used instead. For example, with filterCode 1 a page path gives its group path
     * tagged 2. The result is null when nothing qualifies, never an empty Vector.
     */
    public static Vector collectSelection(int selectionType, int filterCode, boolean addLeafGroups)
    {
        Vector selections = new Vector(5, 1);
        Vector groupPages = new Vector(10, 5);
        int pathCount;
        TreePath paths[] = null;
        switch (selectionType) {
            case 0:
                paths = tree.getSelectionPaths();
            break;
            default:
                // For the popup, getPathsAt receives the last popup point; addLeafGroups is passed
                // through unchanged.
                paths = tree.getPathsAt(addLeafGroups, popupX, popupY);
        }
        // A null array from the tree is treated as zero paths.
        pathCount = (paths == null) ? 0 : Array.getLength(paths);

        for (int j = 0; j < pathCount; j++) {
            if (paths[j] == null) {
                continue;
            }
            int nodeDepth = paths[j].getPathCount();
            // Codes 1 (group of anything), 2 (pages, expanding groups), 3 (single paste target), 4
            // (groups with their pages, or pages) and 5 (groups or pages as picked) are handled;
            // any other code collects nothing.
            switch (filterCode) {
                case 1:
                    switch (nodeDepth) {
                        case 2:
                            selections.add(new TreeNodeInfo(paths[j], 2));
                        break;
                        default:
                            selections.add(new TreeNodeInfo(paths[j].getParentPath(), 2));
                    }
                    break;
                case 2:
                    switch (nodeDepth) {
                        case 2:
                            // A picked group contributes its items through collectItems; they are
                            // filtered by depth after the loop.
                            groupPages.addAll(tree.collectItems((TreeNode)paths[j].getLastPathComponent()));
                            break;
                        default:
                            selections.add(new TreeNodeInfo(paths[j], 3));
                    }
                    break;
                case 3:
                    switch (nodeDepth) {
                        case 1:
                            selections.add(new TreeNodeInfo(paths[j], 1));
                            break;
                        case 2:
                            selections.add(new TreeNodeInfo(paths[j], 2));
                            break;
                        default:
                            selections.add(new TreeNodeInfo(paths[j].getParentPath(), 2));
                    }
                    // only the first selected path is used
                    return selections;
                case 4:
                    switch (nodeDepth) {
                        case 2:
                            selections.add(new TreeNodeInfo(paths[j], 2));
                            // Cut and Copy keep the group itself and also queue all its items, so
                            // the clipboard holds both the group and its pages.
                            groupPages.addAll(tree.collectItems((TreeNode)paths[j].getLastPathComponent()));
                            break;
                        default:
                            selections.add(new TreeNodeInfo(paths[j], 3));
                    }
                    break;
                case 5:
                    switch (nodeDepth) {
                        case 2:
                            selections.add(new TreeNodeInfo(paths[j], 2));
                            break;
                        default:
                            selections.add(new TreeNodeInfo(paths[j], 3));
                    }
                    break;
                default:
                    break;
            }
        }

        // Only items whose path is deeper than a group (more than two components) are added, each
        // tagged 3. The group entries returned by collectItems are dropped here.
        int groupPageCount = groupPages.size();

        // add the pages below the selected groups
        for (int i = 0; i < groupPageCount; i++) {
            TreePath path = ((TreeNodeInfo)groupPages.get(i)).getPath();
            if (path.getPathCount() > 2) {
                selections.add(new TreeNodeInfo(path, 3));
            }
        }
        // selections is never null at this point; an empty Vector becomes null so callers need to
        // check only one case.
        if ( (selections == null) || (selections.size() == 0) ) {
            selections = null;
        }
        return selections;
    }

    /**
     * Gathers the selection for actionCode and carries out the action. scopeCode 0 uses the
     * selection rules below; any other scope takes every item collectItems returns under rootNode.
     * An empty selection shows an action-specific message and stops. Several actions return early,
     * so only those that reach the end trigger scheduleRefresh.
     */
    public static void performAction(int selectionType, int actionCode, int scopeCode)
    {
        Vector selections = null;

        if (scopeCode == 0) {
            switch (actionCode) {
                case 6:
                case 22:
                case 23:
                    // Delete, Collapse and Expand act on groups and pages exactly as picked
                    // (filter 5).
                    selections = collectSelection(selectionType, 5, true);
                break;
                case 12:
                case 14:
                case 24:
                    // Show, Download and Properties need pages, so picked groups are expanded into
                    // their pages (filter 2).
                    selections = collectSelection(selectionType, 2, true);
                break;
                case 15:
                    // Action 15 ignores the tree and uses the list stored by setFilterResults.
                    selections = filterResults;
                break;
                case 16:
                case 17:
                    selections = collectSelection(selectionType, 4, true);
                break;
                case 18:
                    // Paste uses filter 3, which yields at most one target, so the paste loop
                    // below runs once.
                    selections = collectSelection(selectionType, 3, true);
                break;
                case 19:
                    selections = collectSelection(selectionType, 2, true);
                    if ( (selections == null) ||
                         (selections.size() == 0) ) {
                        // With nothing picked, Filter falls back to
                        // SearchFilter.collectFilterResults.
                        selections = SearchFilter.collectFilterResults();
                    }
                break;
                case 21:
                    // Deselect passes false for addLeafGroups.
                    selections = collectSelection(selectionType, 2, false);
                break;
                default:
                    // Every other code, including Save (4) and Merge (20), selects whole groups
                    // (filter 1).
                    selections = collectSelection(selectionType, 1, true);
            }
        } else {
            selections = tree.collectItems(rootNode);
        }
        if ( (selections == null) || (selections.size() == 0) ) {
            String error = "No Selection !!!";
            switch (actionCode) {
                case 4:
                    error = "No search group or page selected to Save !!!";
                break;
                case 6: {
                    error = "No search group or page selected to Delete !!!";
                }
                break;
                case 12: {
                    error = "No page selected to Show !!!";
                }
                break;
                case 14: {
                    error = "No page selected to Open !!!";
                }
                break;
                case 16: {
                    error = "No search group or page selected to Cut !!!";
                }
                break;
                case 17: {
                    error = "No search group or page selected to Copy !!!";
                }
                break;
                case 18: {
                    error = "Nothing in the clipboard to Paste !!!";
                }
                break;
                case 19:
                    error = "No search group or page selected or previous search result exists to Filter !!!";
                break;
                case 20: {
                    error = "No search group or page selected to Merge !!!";
                }
            }
            Dialogs.showInfo(error);
            return;
        }
        boolean isConfirmed = false;
        DefaultMutableTreeNode node = null;
        // Handles the actions that work on the whole selection at once; the loop below handles the
        // ones applied per item.
        switch (actionCode) {
            case 4: {
                ResultManager.saveResults(selections);
                return;
            }
            case 11: {
                ResultManager.saveAllResults();
                ResultTable.saveAll();
                return;
            }
            case 12: {
                // filterForMode drops pages with no file path before Show opens them.
                CrawlerController.downloadPages(filterForMode(selections, actionCode),
                                                "None of the selected pages downloaded to Open !!!", true, -1);
                return;
            }
            case 14: {
                CrawlerController.downloadPages(filterForMode(selections, actionCode),
                                                "No URL selected / entered to Download !!!", false, 3);
                return;
            }
            case 15: {
                CrawlerController.downloadPages(selections, "No URL selected / entered to Download !!!", false, 4);
                return;
            }
            case 16:
            case 17: {
                // A true result means the user kept the earlier cut contents, so the new Cut or
                // Copy is abandoned.
                if (confirmClipboardReplace()) {
                    return;
                }
                // The clipboard keeps the same TreeNodeInfo objects that collectSelection built.
                clipboard.removeAllElements();
                clipboard.addAll(selections);
                // Cut falls through to the loop, which takes the nodes out of the tree with
                // deleteMode 2 and leaves the data. Copy returns here and touches nothing.
                if (actionCode == 16) {
                    clipboardMode = 16;
                    break;
                }
                clipboardMode = 17;
                return;
            }
            case 19: {
                SearchOptions.open(selections);
                return;
            }
            case 20: {
            	// Merge folds every selected group into the first. The selection is then emptied
            	// so the loop does nothing, and the code goes on to saving and refreshing.
            	pasteGroups(selections);
                selections.removeAllElements();
            }
        }
        // Declining the delete dialog returns at once, so none of the items is removed.
        int selectionCount = selections.size();
        for (int k = 0; k < selectionCount; k++) {
            TreeNodeInfo resultWrapper = (TreeNodeInfo)selections.get(k);
            node = resultWrapper.getTreeNode();
            switch (actionCode) {
                case 6: {
                    // The question is asked only before the first item; once confirmed, later
                    // items are deleted without asking.
                    if ( (isConfirmed == false) &&
                             (Dialogs.confirmMessage("Do you want to delete?") == false) ) {
                        return;
                    }
                    isConfirmed = true;
                    // deleteMode 0 deletes the group or page data as well as its node.
                    removeEntry(resultWrapper, 0);
                    break;
                }
                case 10: {
                    removeEntry(resultWrapper, 1);
                    break;
                }
                case 16: {
                    removeEntry(resultWrapper, 2);
                    break;
                }
                case 18: {
                    if ( (clipboard != null) && (clipboard.size() != 0) ) {
	                    int wrapperType = resultWrapper.getKind();
	                    TreeNodeInfo clipboardWrapper = (TreeNodeInfo)clipboard.get(0);
	                    TreePath targetPath = resultWrapper.getPath();
	                    ResultExtractor targetGroup;
                        // Kind 0 pastes into the group that owns the first clipboard item, with a
                        // path ending in a new node for that group. Any other kind pastes into the
                        // target item's own group.
                        switch (wrapperType) {
                            case 0: {
                    		    targetGroup = clipboardWrapper.getOwner();
	                    	    targetPath = targetPath.pathByAddingChild(
        	                        new DefaultMutableTreeNode(targetGroup));
                    		    break;
                    	    }
		                    default: {
		                        targetGroup = resultWrapper.getOwner();
            		        }
                    	}
                    	// The target group is refreshed first, so its page nodes are in place
                    	// before pasting.
                    	refreshGroup(targetGroup, true);
                        pasteEntries(targetPath, targetGroup, clipboard,
                            clipboardMode);
                        break;
                    } else {
                        Dialogs.showInfo("Nothing cut to Paste !!!");
                        return;
                    }
                }
                case 21: {
                	tree.removeSelectionPath(new TreePath(TreeView.getTreeModel().getPathToRoot(node)));
                    break;
                }
                case 22: {
                    tree.setSubtreeExpanded(node, false);
                    break;
                }
                case 23: {
                    tree.setSubtreeExpanded(node, true);
                    break;
                }
                case 24: {
                    // Only the first selected page gets a Properties dialog.
                    new PageDialog().display(3, null, resultWrapper.getPage(), null);
                    return;
                }
                default:
                    // Any code not handled above stops here without a refresh.
                    return;
            }
        }
        // A finished paste empties the clipboard; paste and merge both save all results before the
        // refresh.
        switch (actionCode) {
            case 18:
                clipboard.removeAllElements();
                // fall through
            case 20: {
                ResultManager.saveAllResults();
                break;
            }
        }
        refresher.scheduleRefresh();
    }

                /**
                 * deleteMode 0 first deletes the data: type 1 deletes the whole result through
                 * ResultManager, type 2 removes one page from its owner. Any other type returns
                 * without touching the tree. Any other deleteMode only detaches the node, which is
                 * how Cut keeps the data. The tree node is removed through the model only when it
                 * still has a parent, so a node already taken out by Cut is skipped.
                 */
                public static void removeNode(DefaultMutableTreeNode node,
                                              TreePath treePath, ResultExtractor owner, DocumentSettings page,
                                              int nodeType, int deleteMode)
                {
                    if (deleteMode == 0) {
                        switch (nodeType) {
                            case 1: {
                                ResultManager.deleteResult(owner, deleteMode);
                                break;
                            }
                            case 2: {
                                owner.removeEntry(page, owner);
                                break;
                            }
                            default:
                                return;
                        }
                    }
                    if (node.getParent() != null) {
                        TreeView.getTreeModel().removeNodeFromParent(node);
                        TreeView.getTreeModel()
                            .nodeChanged((DefaultMutableTreeNode)node.getParent());
                    }
                }

                /**
                 * Unpacks a TreeNodeInfo into removeNode's arguments, with getKind as the node
                 * type.
                 */
                public static void removeEntry(TreeNodeInfo resultWrapper, int deleteMode)
                {
                    removeNode(resultWrapper.getTreeNode(), resultWrapper.getPath(),
                               resultWrapper.getOwner(),
                               resultWrapper.getPage(), resultWrapper.getKind(),
                               deleteMode);
                }

                /**
                 * Always uses deleteMode 0, so each item's data is deleted, not just its node.
                 */
                public static void removeEntries(Vector entries)
                {
                    final int entryCount = entries.size();
                    for (int n = 0; n < entryCount; n++) {
                        removeEntry((TreeNodeInfo)entries.get(n), 0);
                    }
                }

                /**
                 * Changes selections in place and returns the same Vector. For Download (14),
                 * pages with a file path get setSelected(false) and none are removed. For any
                 * other code, pages with no file path are removed and the rest get
                 * setSelected(false). Example: [A (no path), B (path)] removes A at k 0, steps k
                 * back to -1 and the count to 1, then marks B at index 0, returning [B].
                 */
                public static Vector filterForMode(Vector selections, int actionCode)
                {
                    int selectionCount = selections.size();
                    for (int k = 0; k < selectionCount; k++) {
                        TreeNodeInfo item = (TreeNodeInfo)selections.get(k);
                        DocumentSettings page = item.getPage();
                        switch (actionCode) {
                            case 14: {
                                if (page.getFilePath() != null) {
                                    item.setSelected(false);
                                }
                                break;
                            }
                            default: {
                                if (page.getFilePath() == null) {
                                    // k and selectionCount step back together so the element
                                    // shifted into slot k is still checked.
                                    selections.remove(k);
                                    k--;
                                    selectionCount--;
                                } else {
                                    item.setSelected(false);
                                }
                            }
                        }
                    }
                    return selections;
                }
                
    /**
     * Returns true when the caller should stop. Only cut contents trigger the question; copied
     * items are replaced silently.
     */
    private static boolean confirmClipboardReplace() 
    {
        if ( (clipboard.size() > 0) && (clipboardMode == 16) ) {
            if (Dialogs.confirmMessage("Data in the clipboard from previous CUT operation will be lost. Do you want to continue?") == false) {
                return true;
            }
            // On consent, the cut items' data is deleted with deleteMode 0. Their nodes already
            // left the tree when they were cut.
            removeEntries(clipboard);
        } 
    	return false;
    }
    
    /**
     * True only while the clipboard holds items from a Cut that have not yet been pasted or
     * replaced.
     */
    public static boolean hasCutContents()
    {
        if ( (clipboard.size() > 0) && (clipboardMode == 16)) {
            return true;
        }
        return false;
    }
            
    /**
     * Deletes the data of cut items with deleteMode 0; the clipboard Vector and clipboardMode stay
     * as they are.
     */
    public static void clearClipboardIfCut()
    {
        if ( (clipboard.size() > 0) && (clipboardMode == 16) ) 
        {
            removeEntries(clipboard);
        }
    }
    

    /**
     * Pastes only clipboard items of kind 2 (pages) into targetGroup under targetPath; every other
     * kind is passed over. A null page stops the whole paste, leaving later items unpasted.
     */
    private static void pasteEntries(TreePath targetPath, ResultExtractor targetGroup,
                                     Vector clipboard, int clipboardMode)
    {
        boolean isConfirmed = false;
        ResultExtractor sourceGroup = null;
        int selectionCount = clipboard.size();
        for (int j = 0; j < selectionCount; j++) {
            TreeNodeInfo resultWrapper = (TreeNodeInfo)clipboard.get(j);
            int wrapperKind = resultWrapper.getKind();
            sourceGroup = resultWrapper.getOwner();
            switch (wrapperKind) {
                case 2: {
    	    		DocumentSettings page = resultWrapper.getPage();
    			    if (page == null) {
    			        return;
	                }
                    if (isConfirmed == false) {
                        // confirmMerge result 0 means yes to all, so no more prompts. Result 1
                        // pastes this page but asks again for the next one. Anything else cancels
                        // the remaining items.
                        switch (ResultManager.confirmMerge(sourceGroup, targetGroup)) {
                            case 0: {
                                isConfirmed = true;
                                break;
                            }
                            case 1:
                                break;
                            default:
                                return;
                        }
                    }
                    pastePage(page, targetPath, targetGroup, sourceGroup, clipboardMode);
                    break;
                }
                default:
            }
        }
    }

    /**
     * Cut mode (16) moves the page out of sourceGroup; any other mode adds it to targetGroup. The
     * returned index places the page's node under the last component of parent. An index of -1
     * leaves the tree unchanged.
     */
    private static void pastePage(DocumentSettings page, TreePath parent,
                           ResultExtractor targetGroup, ResultExtractor sourceGroup, int clipboardMode)
    {
    	int index = -1;
    	switch (clipboardMode) 
    	{
    		case 16:
    			index = targetGroup.moveEntry(page, sourceGroup);
    		break;
    		default:
    			index = targetGroup.addEntry(page);
    	}
        if (index != -1) {
            syncPage(page, (DefaultMutableTreeNode)parent.getLastPathComponent(),
                     index);
        }
    }

    /**
     * Merges every group in clipboard into the group that owns the first item, moving all pages,
     * then deletes each emptied source group's data and node. clipboard must hold at least one
     * item, or nextElement throws; performAction only calls it with a non-empty selection.
     */
    public static void pasteGroups(Vector clipboard)
    {
        boolean isConfirmed = false;
        Enumeration wrappers = clipboard.elements();
        TreeNodeInfo first = (TreeNodeInfo)wrappers.nextElement();
        ResultExtractor group = first.getOwner();
        TreePath path = first.getPath();
        while (wrappers.hasMoreElements()) {
            TreeNodeInfo wrap = (TreeNodeInfo)wrappers.nextElement();
            // The source group is read from the item's user object, while the target was taken
            // from getOwner of the first item.
            ResultExtractor sourceGroup = (ResultExtractor)wrap.getUserObject();
            if (sourceGroup == group) {
                // two pages of one group select it twice: it is not merged into itself
                continue;
            }
            if (isConfirmed == false) {
                // Same prompt rule as pasteEntries: 0 skips further prompts, 1 asks again,
                // anything else cancels the rest of the merge.
                switch (ResultManager.confirmMerge(group, sourceGroup)) {
                    case 0: {
                        isConfirmed = true;
                        break;
                    }
                    case 1:
                        break;
                    default:
                        return;
                }
            }
            // The entries are cloned because moving each page removes it from the source group
            // while the enumeration runs.
            Enumeration pages = ((Vector)sourceGroup.getEntries().clone()).elements();
            while (pages.hasMoreElements()) {
                DocumentSettings page = (DocumentSettings)pages.nextElement();
                pastePage(page, path, group, sourceGroup, 16);
            }
            // Type 1 with deleteMode 0 deletes the source group's data and removes its node.
            removeNode(wrap.getTreeNode(), wrap.getPath(),
            			sourceGroup, null,
            			1, 0);
        }
    }

    public static void setFilterResults(Vector filterResults)
    {
        // The previous filter results are cleared first, so only the new ones remain.
        if (TreeActions.filterResults.size() != 0) {
            TreeActions.filterResults.clear();
        }
        VectorUtils.mergeUnique(TreeActions.filterResults, filterResults);
    }

    // the Direct Download URL dialog and its URL history (';'-separated)
    private static Object directDownloadWindow = null;
    private static StringBuilder urlHistory = new StringBuilder();

    public static void registerWindow(Object window)
    {
        directDownloadWindow = window;
    }

    /**
     * Returns the shared builder itself; edits made by callers persist across dialogs.
     */
    public static StringBuilder getUrlHistory()
    {
        return urlHistory;
    }

    public static TreeView getTree()
    {
        return tree;
    }

    public static DefaultMutableTreeNode getRootNode()
    {
        return rootNode;
    }
    
}
