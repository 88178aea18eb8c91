package app.search;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;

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
					Thread.currentThread();
					try
					{
						Thread.sleep(350);
					} catch (InterruptedException ex)
					{}
					if (clickPending)
						handleClick(this.clickEvent, 1);
					clickPending = false;
				}
			};
			clickTimer.start();
		}
		else
		{
			clickPending = false;
			handleClick(e, 2);
		}
	}


	public void mouseReleased(MouseEvent e) 
	{
		if (clickPending) 
		{
			tree.setSelectionRow(-1);
		}
		
	}
	public abstract void handleClick(MouseEvent e, int count);
}
