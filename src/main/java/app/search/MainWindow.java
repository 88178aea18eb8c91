/*
 * Builds and runs the main search window: a menu bar, then a tabbed pane of search, results,
 * engine-selection and preferences panels, split above a scrolling status log. The constructor
 * sets up Escape handling and saves window size and position, then builds this layout or lets the
 * license panel fill the content pane, depending on license state. Most widgets are static
 * singletons created lazily, and later steps rely on that order: the File menu must exist before
 * Save All and Exit are added, and the menu bar must exist before the tab panels load. Each tab
 * change rebuilds the File, Select and Edit menus for the chosen tab, and confirmExit prompts for
 * saving before running the shutdown steps.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sxPk.SxMain;
import sxPk.SxUtils;

public class MainWindow extends SxUtils {

/**
 * Sits at the right end of the menu bar and shows the working or idle icon set by setStatusIcon.
 */
private static JLabel workingLabel = null;
private static JTabbedPane tabbedPane = null; // tabbed pane for all of the main panels
private JScrollPane listScrollPane = null;
private JPanel contentPanel = null;

private static JMenuBar menuBar = null; // application menu bar
private static JMenu fileMenu = null, selectMenu = null, editMenu = null;
private static HelpManager helpMenuBuilder = null;
private static String overviewKeyPrefix = "SxMainOverview";

/**
 * Last state passed to setStatusIcon: 1 means working, and any other value shows the idle icon.
 */
private static int statusState = 0;
/**
 * Stays -1 until the first tab change and is then updated by the tab change listener, so inside
 * that listener it still holds the tab being left until setSelectedTab runs.
 */
private static int selectedTab = -1;

/**
 * Default used until the runnable posted by the constructor replaces it once the frame is visible.
 */
private static int panelOffset = 30;
private static JButton stopButton = null;
private static JMenuItem exitItem = null;
private static JMenuItem saveAllItem = null;


public MainWindow(final JFrame rFrame) {
	setAdvancedSearchPage(RequestContext.getInstance());
	setBasicSearchPage(SearchPanel.getInstance());
	try {
		// A global dispatcher sees Escape whichever component has focus. Returning false lets the
		// event go on to its normal target, so Escape still works in dialogs and fields as well as
		// asking running searches to abort.
		java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher
			(new java.awt.KeyEventDispatcher() {
				@Override
				public boolean dispatchKeyEvent(KeyEvent e) {
					if (e.getID() == KeyEvent.KEY_PRESSED) { 
						if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
							if (isDebugEnabled())
								logMessage(0, "Escape Press  " + SearchBusyIndicator.isSearching());
							logInfo(new StringBuilder("Escape key pressed. Stopping all running tasks"), true);
							SearchBusyIndicator.requestAbort();
						}
					}
					return false;
				}
			});
		rFrame.setSize(windowWidth(), windowHeight());
		rFrame.setLocation(windowX(), windowY());
		// Each resize or move writes the new bounds into Settings, so the stored geometry always
		// matches the last user change.
		rFrame.addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {
				Settings.setWindowWidth((int)e.getComponent().getSize().getWidth());
				Settings.setWindowHeight((int)e.getComponent().getSize().getHeight());
			}
			@Override
			public void componentMoved(ComponentEvent e) {
				Settings.setWindowX((int)e.getComponent().getLocation().getX());
				Settings.setWindowY((int)e.getComponent().getLocation().getY());
			}
			@Override
			public void componentShown(ComponentEvent e) {}
			@Override
			public void componentHidden(ComponentEvent e) {}
		});
		
		contentPanel = (JPanel)rFrame.getContentPane();
		contentPanel.setLayout(new BorderLayout());

		rFrame.getRootPane().setDoubleBuffered(true);
		rFrame.getRootPane().setOpaque(true);

		// Wraps the frame's own focus policy. refreshSearchTab later sets the wrapper's default
		// component to the active search page's field.
		rFrame.setFocusTraversalPolicy(new FocusPolicyWrapper(rFrame.getFocusTraversalPolicy()));
		Dialogs.setHelpId(contentPanel, overviewKeyPrefix);

		LicensePanel licensePanel = new LicensePanel(this);
		// State 3 asks whether to open the upgrade page and then has no break, so it falls through
		// to case 2 and still builds the main layout. Every other state hands the content pane to
		// the license panel instead.
		switch (LicensePanel.getLicenseState()) {
			case 3:
				if (Dialogs.confirmMessage("Your license has expired. To renew your license" +
						"and get the latest upgrade, Press OK."))
					showUpgradePage();
			case 2:
			buildLayout(contentPanel);
				break;
			default:
				licensePanel.buildLayout(contentPanel);
		}
		
		// Deferred to the event dispatch thread so the menu bar has a real location and height
		// when the offset is read. For example, a frame y of 100, a menu bar y of 0 and a height
		// of 22 give an offset of 122.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getMainFrame().setVisible(true);
				setPanelOffset( getMainFrame().getLocation().y - MainWindow.getMenuBar().getLocation().y + MainWindow.getMenuBar().getHeight());
			}
		});

		StatusLog.createStartedMessage();
	} catch (Exception e) {
		printException(e);
	}
}

/**
 * Clears the content pane and rebuilds it. The cached menu bar, tabbed pane and scroll pane are
 * reused, so tab contents and the log survive.
 */
public void reloadContent() {
	contentPanel.removeAll();
	buildLayout(contentPanel);
}

/**
 * Puts the menu bar at the top and a vertical split in the centre, with tabs above the status log.
 * It then adds Save All and Exit to the File menu and shows the idle icon.
 */
private void buildLayout(final JPanel rPanel) {
	rPanel.add(getMenuBar(), BorderLayout.NORTH);
	getTabbedPane();
	getListScrollPane();

	JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
			getTabbedPane(), getListScrollPane());
	splitPane.setBorder(BorderFactory.createEmptyBorder());	
	splitPane.setDividerSize(15);
	splitPane.setOneTouchExpandable(true);
	rPanel.add(splitPane, BorderLayout.CENTER);


	addSaveAllItem();

	addExitItem();

	// Matches the idle icon to the menu bar's preferred height so the icon fits inside the bar.
	SearchBusyIndicator.setIdleIconSize((int)menuBar.getPreferredSize().getHeight());
	setStatusIcon(0);
}

/**
 * Created on first call and cached. Callers such as buildLayout and the deferred tab loader depend
 * on it having run before they read menuBar or fileMenu.
 */
public static JMenuBar getMenuBar() {
	if  (menuBar == null) {
		try {
			menuBar = new JMenuBar();
			menuBar.setBorder(BorderFactory.createEtchedBorder());

			// Menu - File
			fileMenu = new JMenu("File");
			fileMenu.setMnemonic(KeyEvent.VK_F);
			Dialogs.setHelpId(fileMenu, overviewKeyPrefix + ".File");
			menuBar.add(fileMenu);


			//Menu - Select
			selectMenu = new JMenu("Select");
			selectMenu .setMnemonic(KeyEvent.VK_S);
			Dialogs.setHelpId(selectMenu, overviewKeyPrefix + ".Select");
			menuBar.add(selectMenu);
			
			//Menu - Edit
			editMenu  = new JMenu("Edit");
			editMenu .setMnemonic(KeyEvent.VK_E);
			Dialogs.setHelpId(editMenu, overviewKeyPrefix + ".Edit");
			menuBar.add(editMenu);


			// Select and Edit start disabled. The tab change listener re-enables them only through
			// the per-tab menu code.
			selectMenu.setEnabled(false);
			editMenu.setEnabled(false);

			//Menu - Help
			helpMenuBuilder = HelpManager.getInstance();
			JMenu helpMenu = helpMenuBuilder .createHelpMenu();
			menuBar.add(helpMenu);
			Dialogs.setHelpId(helpMenu, overviewKeyPrefix + ".Help");

			menuBar.add(getStopButton());
			// The glue takes up the spare width, so the working label is pushed to the right edge
			// after the Help menu and Stop button.
			menuBar.add(Box.createHorizontalGlue());
			workingLabel = new JLabel();
			workingLabel.setName("sxJLabelIcon");
			

			menuBar.add(workingLabel);
			Dialogs.setHelpId(workingLabel, overviewKeyPrefix + ".Working");

	   } catch (Exception e) {
	      printException(e);
	   }
	}

	return menuBar;
}

/**
 * Created once. The button has the same effect as the Escape dispatcher, because both call
 * requestAbort.
 */
private static JButton getStopButton() {
	if(stopButton == null) {
		try {
			ImageIcon icon = new ImageIcon(imagesDir + "stop.gif");
			stopButton = new JButton();
			stopButton.setName("JButtonStop");
			if (icon != null) {
				stopButton.setIcon(icon);
				stopButton.setRolloverEnabled(true);
				ImageIcon selectedIcon = new ImageIcon(imagesDir + "stopSelected.gif");
				stopButton.setSelectedIcon(selectedIcon);
				stopButton.setRolloverIcon(selectedIcon);
				ImageIcon pressedIcon = new ImageIcon(imagesDir + "stopPressed.gif");
				stopButton.setPressedIcon(pressedIcon);
				stopButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
				stopButton.setBorderPainted(false);
				stopButton.setBorder(null);
			} else
				stopButton.setText("Stop");

			stopButton.setToolTipText("Stop (Esc)");
			stopButton.setVerticalAlignment(SwingConstants.CENTER);
			stopButton.setHorizontalAlignment(SwingConstants.CENTER);

			stopButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					SearchBusyIndicator.requestAbort();
				}
			});
		} catch(Throwable ex) {
			printException(ex);
		}
	}
	return stopButton;
}

/**
 * The first call builds the tab pane. Tab 0 is the search page; tabs 1 to 3 are placeholders with
 * no component, so their indexes and mnemonics exist before the heavier panels are built.
 */
private static JTabbedPane getTabbedPane() {
	if (tabbedPane == null) {
		try {
			tabbedPane = new JTabbedPane();
			tabbedPane.setName("JTabbedPaneMain");
			tabbedPane.setBorder(BorderFactory.createEmptyBorder());
			tabbedPane.setOpaque(true);

			refreshSearchTab();
			
			// Index 1 is valid only because refreshSearchTab has already inserted tab 0.
			tabbedPane.insertTab("Search Results", null, null, null, 1);
			tabbedPane.setMnemonicAt(1, KeyEvent.VK_S);
			
			tabbedPane.insertTab("Select Search Engines", null, null, null, 2);
			tabbedPane.setMnemonicAt(2, KeyEvent.VK_E);
			
			
			tabbedPane.insertTab("Preferences", null, null, null, 3);
			tabbedPane.setMnemonicAt(3, KeyEvent.VK_P);

			// load all ui panels later on the event dispatch thread
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// This runs after the constructor's call stack returns, so peekMenuBar is
					// already set when its height is used. Each placeholder is removed and
					// reinserted at the same index with its real panel.
					SearchBusyIndicator.setWorkingIconSize((int)peekMenuBar().getPreferredSize().getHeight());

					TreeActions.init();
					peekTabbedPane().remove(1);
					peekTabbedPane().insertTab("Search Results", null, TreeActions.getResultsPanel(), null, 1);
					TreeActions.getResultsPanel().setIgnoreRepaint(true);
					
					peekTabbedPane().remove(2);
					peekTabbedPane().insertTab("Select Search Engines", null, EngineSelectionPanel.getPanel(), null, 2);
					EngineSelectionPanel.getPanel().setIgnoreRepaint(true);
					
					PreferencesPanel.getInstance();
					peekTabbedPane().remove(3);
					peekTabbedPane().insertTab("Preferences", null, PreferencesPanel.getPreferencesPanel(), null, 3);
					PreferencesPanel.getPreferencesPanel().setIgnoreRepaint(true);
				}
			});
			
			tabbedPane.addChangeListener(new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent ce){
					// getSelectedTab still holds the previous index here, so this reset and reload
					// runs when the user leaves the engine selection tab, not when entering it.
					if (getSelectedTab() == 2) {
						EngineSelectionPanel.resetSelection();
						EngineSelectionPanel.loadSelectedEngines(1);
					}

					getFileMenu().removeAll();
					getSelectMenu().removeAll();
					getEditMenu().removeAll();

					// All three panels are set to ignore repaint, then the switch clears this only
					// for the panel of the newly selected tab.
					TreeActions.getResultsPanel().setIgnoreRepaint(true);
					EngineSelectionPanel.getPanel().setIgnoreRepaint(true);
					PreferencesPanel.getPreferencesPanel().setIgnoreRepaint(true);

					getSelectMenu().setEnabled(false);
					getEditMenu().setEnabled(false);

					updateTitle("");

					// Records the new index. From here on the switch and other callers see the
					// current tab.
					setSelectedTab(peekTabbedPane().getSelectedIndex());

					switch (getSelectedTab()) {
						case 1:
							TreeActions.addMenuItems();
							TreeActions.getResultsPanel().setIgnoreRepaint(false);
							break;
						case 2:
							updateTitle(LinkState.getUrl());
							EngineSelectionPanel.getPanel().setIgnoreRepaint(false);
							EngineSelectionPanel.addMenuItems();
							break;
						case 3:
							PreferencesPanel.getPreferencesPanel().setIgnoreRepaint(false);
							break;
							
						default:
							break;
							
					}
					// Save All and Exit are appended after the switch, so they come after any
					// items the per-tab code added.
					refreshFileMenu();
					refreshExitItem();
				}
			});

		} catch (Exception e) {
			printException(e);
		}
	}

	return tabbedPane;
}

/**
 * Requires tabbedPane to exist already. It swaps tab 0 between the basic and advanced search pages
 * and points default focus at the chosen page's field. On the first call the pane is empty, so
 * nothing is removed.
 */
public static void refreshSearchTab() {
	SearchPanel.getPanel().setIgnoreRepaint(true);
	RequestContext.getInstance().getSearchPage().setIgnoreRepaint(true);
	if(tabbedPane.getTabCount() > 0)
		tabbedPane.removeTabAt(0);

	if(isBasicSearch()) {
		tabbedPane.insertTab("Basic Search", null, SearchPanel.getPanel(), null, 0);
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_B);
		SearchPanel.getPanel().setIgnoreRepaint(false);
		FocusPolicyWrapper.setDefaultComponent(SearchPanel.getSearchCombo());
	} else {
		tabbedPane.insertTab("Advanced Search", null, RequestContext.getInstance().getSearchPage(), null, 0);
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_A);
		RequestContext.getInstance().getSearchPage().setIgnoreRepaint(false);
		FocusPolicyWrapper.setDefaultComponent(getAdvancedSearchPage().getDefaultFocusComponent());
	}
		
		
	// Selecting tab 0 makes the rebuilt search page visible. When this is a change of index, it
	// also fires the tab change listener.
	tabbedPane.setSelectedIndex(0);
}

/**
 * Created once. The status log pane is wrapped with both scroll bars always shown and a custom
 * lower-right corner.
 */
public JScrollPane getListScrollPane() {
	if (listScrollPane == null) {
		try {
			listScrollPane = new JScrollPane();
			listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			listScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			listScrollPane.setViewport(new JViewport() {
				@Override
				public boolean isOptimizedDrawingEnabled() {
					return true;
				}
			});

			listScrollPane.setViewportView(StatusLog.getLogPane());
			listScrollPane.setName("sxJScrollPaneList");
			listScrollPane.setBorder(BorderFactory.createEmptyBorder());
			listScrollPane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, new ScrollCorner());
			Dialogs.setHelpId(listScrollPane, overviewKeyPrefix + '.' + "StatusList");

		} catch (Exception e) {
			printException(e);
		}
	}

	return listScrollPane;
}

/**
 * The icon is always set through invokeLater, so the label changes on the event dispatch thread
 * whatever thread calls this.
 */
public static void setStatusIcon(int state) {
	statusState = state;
	switch(state) {
		case 1:
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getWorkingLabel().setIcon(SearchBusyIndicator.getWorkingIcon());
				}
			});
			break;
		default:
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getWorkingLabel().setIcon(SearchBusyIndicator.getIdleIcon());
				}
			});
			break;
	}
}

/**
 * The item is created once and added to the File menu on every call. After a tab change empties
 * the menu, this puts Exit back at the end.
 */
private static void addExitItem() {
	if(exitItem == null) {
		exitItem = new JMenuItem("Exit");
		exitItem.setMnemonic(KeyEvent.VK_E);

		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SxMain.exitApp(true);
			}});
	}
	fileMenu.add(exitItem);
}

/**
 * Like addExitItem, this builds the item once and re-adds it each time. Callers add it before Exit
 * so Save All appears first.
 */
private static void addSaveAllItem() {
	if(saveAllItem == null) {
		saveAllItem = new JMenuItem("Save All");
		saveAllItem.setMnemonic(KeyEvent.VK_A);

		saveAllItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				TreeActions.performAction(0, 11, 1);
			}});
	}
	fileMenu.add(saveAllItem);
}

/**
 * Returns true when the exit should be abandoned and false after the shutdown steps have run.
 */
public static boolean confirmExit() {
	// With no results, no table items and no cut contents there is nothing to save, so only a
	// plain yes/no confirmation is shown.
	if((!ResultManager.hasResults()) && !ResultTable.hasItems() && !TreeActions.hasCutContents()) {
		if (
			!Dialogs.confirmMessage("Do you really want to exit?"))
			return true;
	}else {
		// Cancel is the default button. Yes saves and then falls through to No, so both continue
		// to the shutdown steps.
		Object[] options = {"Yes", "No", "Cancel"};
		switch (JOptionPane.showOptionDialog(SxUtils.getMainFrame(),
				"Save modified data before exiting?",
				SxUtils.messageTitle,
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[2])) {
				
			case JOptionPane.YES_OPTION:
				TreeActions.clearClipboardIfCut();
				
				if (ResultTable.hasUnchecked())
					ResultTable.saveAll();
				
				ResultManager.saveAllResults();

				// fall through
			case JOptionPane.NO_OPTION:
				break;
			default:
				// Cancel, or closing the dialog, ends up here and returns without any shutdown
				// step.
				return true;
		}
	}
	// The shutdown runs in this order: crawler, preferences, status file, HTTP client, then empty
	// results are pruned.
	CrawlerController.close();
	Preferences.save();
	StatusLog.saveStatusFile();
	HttpClientHolder.shutdown();
	ResultManager.pruneEmptyResults();
	return false;
}

/**
 * Goes through getTabbedPane, so the pane is built if needed. The change listener fires only if
 * the index actually changes.
 */
public static void selectTab(int rTabIndex) {
	getTabbedPane().setSelectedIndex(rTabIndex);
}

/**
 * Opens a single fixed page with an empty label in the browser. Any failure is only printed.
 */
public static void showUpgradePage() {
	String [] urls = new String[1];
	String [] labels = new String[1];
	
	urls[0] = "http://www.searchtool.example".toString();
	labels[0] = "";

	try {
		BrowserLauncher.getInstance();
		BrowserLauncher.openInBrowser(urls, labels, null);
	} catch (Exception e) {
		printException(e);
	}
}

public static HelpManager getHelpMenuBuilder() {
	return helpMenuBuilder;
}

public static JMenu getEditMenu() {
	return editMenu;
}

public static JMenu getSelectMenu() {
	return selectMenu;
}

public static int getPanelOffset() {
	return panelOffset;
}

public static int setPanelOffset(int offset) {
	return panelOffset = offset;
}

/**
 * Unlike getMenuBar, the peek methods never create anything and return null before the widget
 * exists.
 */
public static JMenuBar peekMenuBar() {
	return menuBar;
}

public static JTabbedPane peekTabbedPane() {
	return tabbedPane;
}

public static int getSelectedTab() {
	return selectedTab;
}

public static JMenu getFileMenu() {
	return fileMenu;
}

public static int setSelectedTab(int rSelectedTab) {
	return selectedTab = rSelectedTab;
}

public static void refreshFileMenu() {
	addSaveAllItem();
}

public static void refreshExitItem() {
	addExitItem();
}

public static JLabel getWorkingLabel() {
	return workingLabel;
}

}
