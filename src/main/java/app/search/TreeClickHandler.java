package app.search;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Separates single from double clicks. A single press waits 350 ms and is handled only if no
 * further press cleared it in that time.
 */
public abstract class TreeClickHandler extends MouseAdapter
{
	public JTree tree;

	public boolean clickPending = false;

	public Thread clickTimer = null;

	public TreeClickHandler(JTree tree)
	{
		this.tree = tree;
	}
	public void mousePressed(MouseEvent e)
	{		
				
		if (e.getClickCount() == 1)
		{
			clickPending = true;
			clickTimer = new Thread() {
				public MouseEvent clickEvent;

				{
					this.clickEvent = e;
				}

				public void run()
				{
					try
					{
						Thread.sleep(350);
					} catch (InterruptedException ex)
					{}
					// the pending flag is read and the click handled on the event thread, where the presses set it
					final Thread timer = this;
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							if (clickPending)
								handleClick(clickEvent, 1);
							// a later single press is still pending for its own timer
							if (clickTimer == timer)
								clickPending = false;
						}
					});
				}
			};
			clickTimer.start();
		}
		else
		{
			// A second press cancels the pending single click.
			clickPending = false;
			handleClick(e, 2);
		}
	}


	public void mouseReleased(MouseEvent e) 
	{
		// While a single click is pending, the tree selection is cleared on release.
		if (clickPending) 
		{
			tree.setSelectionRow(-1);
		}
		
	}
	public abstract void handleClick(MouseEvent e, int count);
}
