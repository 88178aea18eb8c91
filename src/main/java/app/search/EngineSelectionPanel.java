package app.search;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class EngineSelectionPanel extends SearchEngines
{
  private static String keyPrefix = "SxEngineSel";
  private static JPanel panel = null;
  private static final EngineSelectionPanel INSTANCE = new EngineSelectionPanel();
  
  private static JMenuItem loadItem = null;
  private static JMenuItem saveItem = null;
  private static JMenuItem saveAsItem = null;
  private static JMenuItem deleteItem = null;
  private static JMenuItem reloadItem = null;

  private static JMenuItem selectAllItem = null;
  private static JMenuItem unselectAllItem = null;
  private static JMenuItem invertItem = null;
   
  public static EngineSelectionPanel getInstance()
  {
    return INSTANCE;
  }

  private EngineSelectionPanel()
  {
    getPanel();
    buildEngineTree();
  }
 
  private static void buildEngineTree()
  {
    Vector engines = SearchEngines.getEngines();
    int size = engines.size();
    if (size == 0) 
    {
      logError(new StringBuilder("No Search Engines Available"));
      return;
    }
    int childPos = 0;
    Vector paths = new Vector();
    boolean found = false;
    for (int i = 0; i < size; i++)
    {
      paths.removeAllElements();
      ConfigNode engine = (ConfigNode)engines.elementAt(i); 
      // If there is no X ref to tree set, then not meant to be displayed
      if (engine.getGroupPath()==null || engine.getGroupPath().length()==0)
      {
        continue;
      }
      // Create the node we intend to insert into the tree when we find the
      // right place
      TriStateNode engineNode = new TriStateNode(engine, false, engine.selectedAsInt()); 
      engine.setTreeNode(engineNode);

      // Locate position in tree
      StringUtils.splitIntoBuilders(engine.getGroupPath(), ":", paths);
      int count = paths.size();
      TriStateNode parent = engineRoot; 
      for (int jj = 0; jj < count; jj++)
      {
        
        // Travers each node to see if parent already exists
        Enumeration enumer = parent.children();
        StringBuilder target = (StringBuilder)paths.get(jj);
        found = false;
        childPos = 0;
        while(enumer.hasMoreElements())
        {
          TriStateNode node = ((TriStateNode)enumer.nextElement());          
          // Need to locate position of insert only when dealing with paths, not
          // engines
          if (node.isLeaf())
          {
            // Found leaf nodes so all paths have been created
            break;
          }
          // Compare Node content with target text
          int compare = StringUtils.compareContents(getNodeText(node), target);
          if (compare == 0)
          {
            // Contents equal, set current as parent and continue with loop
            parent = node;
            found = true; 
            break;
          }
          if (compare > 0)
          {
            // State of childPos is the position where the insert is to be done
            // break from loop because current node occurs alphabetically AFTER 
            // the new node
            break;
          }
          childPos++;
        }
        if (!found)
        {
          // Target path was not found, so insert at location indicated by
          /// childPos
          TriStateNode treeNode = new TriStateNode(target, true, 0);
          parent.insert(treeNode, childPos);
          parent = treeNode;
        }        
      }
      
      // We reach this point when all paths for a single engine have been 
      // created. Time to see if the we already have an engine with the same
      // name, before inserting this engine.
      // Search through all children in the current group to see if 
      // a node with the name already exists
      Enumeration children = parent.children();
      found = false;
      childPos = 0; 
      while (children.hasMoreElements())
      {
        TriStateNode node = (TriStateNode)children.nextElement();
        if (node.isLeaf())
        {
          int res = StringUtils.compareContents(getNodeText(node), 
                                                getNodeText(engineNode));
          if (res == 0)
          {
            found = true;
            if (isDebugEnabled())
            {
              logMessage(0, "Duplicate Engine Found" 
                          + engine.getName());
            }
            break;
          }
          if (res > 0)
          {
            // The node to be inserted comes BEFORE this one so it does not 
            // already exist, and we have now obtained its position
            break;
          }
        }
        // Group nodes count towards the insert position as well
        childPos++;
      }    
      if (!found)
      {
        parent.insert(engineNode, childPos);
      }
    }
    SearchEngines.engineRoot.updateSubtree(engineRoot);
  }

  /**
   * Add the menu items managed by this class
  */
  public static void addMenuItems()
  {
    try
    {
      
      // File 
      Dialogs.setHelpId(MainWindow.getFileMenu(), keyPrefix + ".File");

      if (loadItem == null)
      {
        loadItem = new JMenuItem("Load");
        loadItem.setMnemonic(KeyEvent.VK_L); 
        loadItem.addActionListener(new ActionListener(){

              @Override
              public void actionPerformed(ActionEvent e)
              {
                runFileAction(3/*FILE_LOAD*/, "Open");
              }
            });
      }    
      MainWindow.getFileMenu().add(loadItem);
  
      if (saveItem == null)
      {
        saveItem = new JMenuItem("Save");
        saveItem.setMnemonic(KeyEvent.VK_S); 
        saveItem.addActionListener(new ActionListener(){

              @Override
              public void actionPerformed(ActionEvent e)
              {
                runFileAction(4/*FILE_SAVE*/, "Save");
              }
            });
      }    
      MainWindow.getFileMenu().add(saveItem);


      if (saveAsItem == null)
      {
        saveAsItem = new JMenuItem("Save As");
        saveAsItem.setMnemonic(KeyEvent.VK_A); 
        saveAsItem.addActionListener(new ActionListener(){

              @Override
              public void actionPerformed(ActionEvent e)
              {
                runFileAction(5/*FILE_SAVEAS*/, "Save As");
              }
            });
      }    
      MainWindow.getFileMenu().add(saveAsItem);
  
      if (deleteItem == null)
      {
        deleteItem = new JMenuItem("Delete");
        deleteItem.setMnemonic(KeyEvent.VK_D); 
        deleteItem.addActionListener(new ActionListener(){

              @Override
              public void actionPerformed(ActionEvent e)
              {
                runFileAction(6/*FILE_DELETE*/, "Delete");
              }
            });
      }    
      MainWindow.getFileMenu().add(deleteItem);

      if (isDebugEnabled())
      {
        if (reloadItem == null)
        {
          reloadItem = new JMenuItem("Reload");
          reloadItem.setMnemonic(KeyEvent.VK_R); 
          reloadItem.addActionListener(new ActionListener(){

                @Override
                public void actionPerformed(ActionEvent e)
                {
                  reload();
                }
              });
        }    
        MainWindow.getFileMenu().add(reloadItem);
      }
      // Select
      MainWindow.getSelectMenu().setEnabled(true);
      Dialogs.setHelpId(MainWindow.getSelectMenu(), keyPrefix + ".Select");

      if (selectAllItem == null)
      {
        selectAllItem = new JMenuItem("Select All");
        selectAllItem.setMnemonic(KeyEvent.VK_S); 
        selectAllItem.addActionListener(new ActionListener(){

              @Override
              public void actionPerformed(ActionEvent e)
              {
                SearchEngines.setAllSelected(true);
              }
            });
      }    
      MainWindow.getSelectMenu().add(selectAllItem);

      if (unselectAllItem == null)
      {
        unselectAllItem = new JMenuItem("Unselect All");
        unselectAllItem.setMnemonic(KeyEvent.VK_U); 
        unselectAllItem.addActionListener(new ActionListener(){

              @Override
              public void actionPerformed(ActionEvent e)
              {
                SearchEngines.setAllSelected(false);
              }
            });
      }    
      MainWindow.getSelectMenu().add(unselectAllItem);

      if (invertItem == null)
      {
        invertItem = new JMenuItem("Invert Selection");
        invertItem.setMnemonic(KeyEvent.VK_I); 
        invertItem.addActionListener(new ActionListener(){

              @Override
              public void actionPerformed(ActionEvent e)
              {
                SearchEngines.toggleAll(SearchEngines.engineRoot); 
              }
            });
      }    
      MainWindow.getSelectMenu().add(invertItem);
    }
    catch (Throwable t)
    {
      printException(t);
    }
  }
 
  public static JPanel getPanel()
  {
    if (panel == null)
    {
      try
      {
        panel = Dialogs.createPaddedPanel();                    
	  	  panel.setName("JPanellEngineSel");
  		  Dialogs.setHelpId(panel, keyPrefix);
        panel.setLayout(new BorderLayout());
        JScrollPane treeView = new JScrollPane(getTree());

        treeView.setBackground(getTree().getBackground());

        panel.add(treeView, BorderLayout.CENTER);
      }
      catch (Throwable t)
      {
        printException(t);
      }
    }
    return panel;
  }

  public static JTree getTree()
  {
    if (engineTree == null)
    {
      try
      {
        engineTree = new JTree(SearchEngines.engineRoot)
        {
          public Insets insets = new Insets(15, 15, 15, 0);

          @Override
          public Insets getInsets()
          {
            return insets;
          }
        };
        engineTree.setRowHeight(0);
        engineTree.getSelectionModel().setSelectionMode(
          TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Create a tree that allows one selection at a time.
        engineTree.putClientProperty("JTree.lineStyle", "Angled");
        // Create the Renderer to render the nodes with icons
        engineTree.setCellRenderer(new TreeCellRendererBase()
        {

          @Override
          public StringBuilder getText(Object node)
          {
            return EngineSelectionPanel.getNodeText(node);
          }

          @Override
          public Icon getIcon(Object node)
          {
            return EngineSelectionPanel.getNodeIcon(node);
          }
        }); 
        engineTree.setName("JTree2");
        // Expand the tree and display the root line handle
        engineTree.setExpandsSelectedPaths(true);
        engineTree.setShowsRootHandles(true);
        engineTree.addMouseListener(new TreeClickHandler(engineTree)
        {

          @Override
          public void handleClick(MouseEvent e, int clickCount)
          {
            int x = e.getX();
            int y = e.getY();
            int row = tree.getRowForLocation(x, y);
            TreePath path = tree.getPathForRow(row);
            if (clickCount != 1)
            {
              return;
            }
            if (path != null)
            {
              TriStateNode node = null;
              ConfigNode engine = null;
              node = (TriStateNode)path.getLastPathComponent();
              if (node.isLeaf()) 
              {
                engine = (ConfigNode)node.getUserObject();
              }
              // Reflect new state
              switch(node.getState())
              {
                case 2:
                  if (!node.isLeaf())
                  {
                    SearchEngines.setSelectedRecursive(node, true);
                  }
                  // A leaf yields nothing in this state
                  break;
                case 1:
                  if (node.isLeaf())
                  {
                    engine.setSelected(false);
                  }
                  else
                  {
                    SearchEngines.setSelectedRecursive(node, false);                              
                  }
                  break;
                default:
                  if (node.isLeaf())
                  {
                    engine.setSelected(true);
                  }
                  else
                  {
                    SearchEngines.setSelectedRecursive(node, true);
                  }
                  break;
              }
              node.updateSubtree(node);
              getLinkState().setUrlAndLoad("", false);
            }
            e.consume();
          }
        });    
      }
      catch (Throwable t)
      {
        printException(t);
      }
      
    }
    return engineTree;
  }

  public static StringBuilder getNodeText(Object value)
  {
    if (value instanceof StringBuilder)
    {
      return (StringBuilder)value;
    }
    else if (value instanceof TriStateNode)
    {
      Object userObject = ((TriStateNode)value).getUserObject();
      if (userObject instanceof StringBuilder) 
      {
        return (StringBuilder)userObject;
      }
      ConfigNode engine = (ConfigNode)userObject;
      StringBuilder buffer = new StringBuilder(engine.getIconName());
      buffer.append(" ");
      buffer.append("(");
      buffer.append(Text.getHostUrl(engine.getName(), false));
      buffer.append(")");
      return buffer;
    }
    return null;
  }

  public static Icon getNodeIcon(Object value)
  {
    if (value instanceof TriStateNode)
    {
      Object userObject = ((TriStateNode)value).getUserObject();
      if (userObject instanceof StringBuilder) 
      {
        // Entries with no associated engined no not have an icon
        return null;
      }

      if (value instanceof TriStateNode) 
      {
        return ((ConfigNode)userObject).getIcon();
      }
    }
    return null;
  }

  /**
   * Execute the requested actions on come menu actions.
   * @param action One of the constants FILE_<xxx> defining the action, eg
   * FILE_LOAD.
   * @param type A string reflecting the type of the operation. It is used to 
   * provide a heading for the file chooser dialog.
  */
  private static void doFileAction(int action, String type)
  {
    File[] fileList = null;
    String fileName;
    switch (action)
    {
      case 3/*FILE_LOAD*/:
      case 5/*FILE_SAVEAS*/:
      case 6/*FILE_DELETE*/:
        fileList = Dialogs.chooseFiles(panel.getRootPane(), 
                                             workDir, false, ".prp", 
                                             type, null);
        if (fileList.length == 0) 
        {
          return;
        }
        fileName = fileList[0].getName();
        if (!fileName.endsWith(".prp"))
        {
          fileName = fileName + ".prp";
        }
        break;
      case 4/*FILE_SAVE*/:
      default:
        fileName = LinkState.getUrl();
        break;
    }
    switch (action)
    {
      case 3/*FILE_LOAD*/:
        getLinkState().setUrlAndLoad(fileName, true);
        loadEngines(1);
        engineTree.repaint();
        break;
      case 5/*FILE_SAVEAS*/:
        getLinkState().setUrlAndLoad(fileName, false);
      case 4/*FILE_SAVE*/:
        getLinkState().save();
        break;
      case 6/*FILE_DELETE*/:
        if (fileName.equals(LinkState.getUrl()))
        {
          Dialogs.showError("Cannot delete " + fileName 
            + " as it is the currently loaded " + "Engine Selection file"); //$NON-NLS-1$ 
          return;
        }
        if (getLinkState().isSystemEngineFile(fileName))
        {
          Dialogs.showError("Cannot delete " + fileName 
            + " as it is the default " + "Engine Selection file"); //$NON-NLS-1$ 
          return;
        }
        fileList[0].delete();
    }
  }

  private static void clearAndReload()
  {
    // Clear and remove all engines
    getEngines().removeAllElements();
    loadEngines(0);
    // Clear the engine Root Node
    engineRoot.removeAllChildren();
    // Initialise the tree control with the new data
    buildEngineTree();
    refreshNodes(engineRoot);
  }

  private static void refreshNodes(TriStateNode parent)
  {
    TriStateNode node = null;
    Enumeration enumer = parent.children();
    ((DefaultTreeModel)engineTree.getModel()).nodeStructureChanged(parent);
    while(enumer.hasMoreElements())
    {
      node = ((TriStateNode)enumer.nextElement());
      ((DefaultTreeModel)engineTree.getModel()).nodeChanged(node);
      if (!node.isLeaf())
      {
        refreshNodes(node); 
      }
    }
  }

  public static void runFileAction(int action, String type)
  {
    doFileAction(action, type);
  }

  public static void reload()
  {
    clearAndReload();
  }

  /**
   * Leaving the tab: clear the tree's row selection and keep the ticks as 
   * the last selection.
  */
  public static void resetSelection()
  {
    engineTree.clearSelection();
    getLinkState().saveEngineFile(EngineProperties.lastEngineFile, false);
  }

  /**
   * Fully parse the ticked engines, which a search needs.
  */
  public static void loadSelectedEngines(int mode)
  {
    loadEngines(mode);
  }

  /**
   * At start: the last selection comes back, then as loadSelectedEngines.
  */
  public static void restoreLastSelection(int mode)
  {
    getLinkState().loadEngineFile(EngineProperties.lastEngineFile, false);
    loadSelectedEngines(mode);
  }
}
