/*
 * Copies the content of each selected tree node whose user object is a DocumentSettings to the
 * system clipboard, as one space-joined string.
 */
package app.search;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.lang.reflect.Array;

import javax.swing.AbstractAction;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public final class CopySelectionAction extends AbstractAction 
{ 
   public CopySelectionAction(String title)
   {
      super(title);
   }
   @Override
   public void actionPerformed(ActionEvent e)  
   { 
      Clipboard clip = TreeActions.getMainFrame().getToolkit().getSystemClipboard(); 
      StringBuilder urls = new StringBuilder("");

      TreePath[] selectedPaths = TreeActions.getTree().getSelectionPaths();
      // A null selection counts as zero, so the loop is skipped and an empty string still replaces
      // the clipboard contents.
      int size = (selectedPaths == null) ? 0 : Array.getLength(selectedPaths);

      for (int i = 0; i < size; i++)
      {
         // Collect the names of the selected cached pages, each followed by a space
         DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectedPaths[i].getLastPathComponent();
         if (node.getUserObject() instanceof DocumentSettings)
         {
            // Nodes of other types are skipped; two selected pages "a" and "b" give "a b ", with a
            // trailing space.
            urls.append(((DocumentSettings)node.getUserObject()).getContent() + " ");
         }
      }
      
      StringSelection trans = new StringSelection(urls.toString());
      // The owner callback does nothing, so losing the clipboard to another program needs no
      // cleanup.
      clip.setContents(trans,  
                       new ClipboardOwner(){
                              @Override
                              public void lostOwnership(Clipboard c, Transferable t){}}); 
  } 
}
