/*
 * Builds and owns the application's JavaHelp window and the native browser embedded in it, plus
 * the Help menu and About dialog. The single instance is created when the class loads. Its
 * constructor makes a broker at once, then on the event dispatch thread loads SxHelp.hs from
 * helpDir, hooks the help key to the main frame, applies the "PRESENTATION" presentation and calls
 * customizeHelpWindow. That step walks the broker's window to find the toolbar, split pane,
 * content scroll pane, viewport and browser, and keeps them in static fields that
 * BrowserEventListener and resetBrowser read later.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.help.CSH;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.JHelp;
import javax.help.JHelpContentViewer;
import javax.help.SwingHelpUtilities;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.jdesktop.jdic.browser.WebBrowser;

import sxPk.SxUtils;

public class HelpManager extends SxUtils {
    /**
     * helpSet and helpBroker must stay declared above helpManager. Static initializers run in text
     * order, so an explicit null initializer placed after it would wipe the values its constructor
     * has just set.
     */
    private static HelpSet helpSet = null;
    private static HelpBroker helpBroker = null;
    private static final HelpManager helpManager = new HelpManager();
    /**
     * Set by customizeHelpWindow on the event dispatch thread, together with contentScrollPane,
     * viewport and browser. All of these are null until the help window has been set up.
     */
    private static JFrame helpFrame = null;
    private static JScrollPane contentScrollPane;
    private static WebBrowser browser;
    private static JViewport viewport;
    private static JHelp helpViewer;
    /**
     * Built on the first showAboutDialog call and reused afterwards.
     */
    private static JDialog aboutDialog;
    
    /**
     * @return Returns the single instance.
     */
    public static HelpManager getInstance() {
        return helpManager;
    }
    
    private HelpManager() {
        super();
        try {
            // The native content viewer UI makes the help content viewer render pages in a
            // WebBrowser. customizeHelpWindow later digs that browser out of the component tree.
            SwingHelpUtilities.setContentViewerUI("javax.help.plaf.basic.BasicNativeContentViewerUI");
            new WebBrowser();
            
            final URL helpSetUrl = new java.io.File(helpDir +
                    "SxHelp.hs").toURI().toURL();
            
            // A broker is made from an empty HelpSet right away, so it exists before the real help
            // set is loaded and swapped in on the event dispatch thread.
            helpSet = new HelpSet();
            helpBroker = helpSet.createHelpBroker();
            // By the time this runs, SxUtils.getMainFrame() must return the main frame. A failure
            // anywhere in this setup is only passed to handleError.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        HelpManager.setHelpSet(new HelpSet(null, helpSetUrl));
                        HelpManager.getHelpBroker().setHelpSet(
                                HelpManager.getHelpSet());
                        HelpSet.Presentation presentation = HelpManager.getHelpSet()
                                .getPresentation("PRESENTATION");
                        // The help key in the main window opens the topic with id SxMainIntro.
                        HelpManager.getHelpBroker().enableHelpKey(
                                SxUtils.getMainFrame().getRootPane(),
                                "SxMainIntro",
                                HelpManager.getHelpSet());
                        
                        // initialize presentation
                        HelpManager.getHelpBroker().setHelpSetPresentation(
                            presentation);
                        
                        // initPresentation sets up the broker's help window without showing it. It
                        // has to come before initHelpWindow, which casts that window to a JFrame
                        // and walks its children.
                        HelpManager.getHelpBroker().initPresentation();
                        HelpManager.initHelpWindow(HelpManager.this);
                    } catch (Exception e) {
                        HelpManager.handleError(e);
                    }
                }
            });
        } catch (Exception e) {
            printException(e);
        }
    }
    
    /**
     * Adjusts the look of the help window's toolbar, split pane and
     * embedded browser.
     */
    private void customizeHelpWindow() {
        // The casts hold only for a frame-based presentation. A ClassCastException here reaches
        // handleError through the constructor's runnable.
        helpFrame = (JFrame) ((DefaultHelpBroker) helpBroker)
                .getWindowPresentation().getHelpWindow();
        helpFrame.setIconImage(SearchBusyIndicator.getIdleIcon().getImage());
        helpFrame.setTitle(buildTitle("Help").toString());
        // On close the frame is only hidden. documentCompleted in BrowserEventListener makes it
        // visible again when the next page loads.
        helpFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                HelpManager.getHelpFrame().setVisible(false);
            }
        });
        
        
        JToolBar toolBar = null;
        JSplitPane helpSplitPane = null;
        JTabbedPane navigatorPane = null;
        
        // The JHelp is taken as the first child of the content pane. Its children are then matched
        // by type, so any child that is neither a toolbar nor a split pane is left unchanged.
        helpViewer = (JHelp) ((JPanel) helpFrame.getContentPane())
                .getComponent(0);
        
        for (int i = 0; i < helpViewer.getComponentCount(); i++) {
            Component component = helpViewer.getComponent(i);
            
            if (component == null)
                continue;
            if (component instanceof JToolBar) {
                toolBar = (JToolBar) component;
                toolBar.setMargin(null);
                toolBar.setBorder(BorderFactory.createEtchedBorder());
                toolBar.setRollover(true);
                // One pixel left and right and none above or below keeps the toolbar buttons
                // compact.
                Insets margin = new Insets(0, 1,
                        0, 1);
                JButton button = null;
                
                for (int j = 0; j < toolBar.getComponentCount(); j++) {
                    Component internalComponent = toolBar
                            .getComponentAtIndex(j);
                    
                    if (internalComponent instanceof JButton) {
                        button = (JButton) internalComponent;
                        button.setMargin(margin);
                        button.setRolloverEnabled(true);
                    }
                }
            } else if (component instanceof JSplitPane) {
                helpSplitPane = (JSplitPane) component;
                
                // Empty border of 1 pixel top, 3 left, 7 bottom and 7 right.
                helpSplitPane.setBorder(BorderFactory.createEmptyBorder(
                        1,
                        3,
                        7,
                        7));
                
                helpSplitPane.setDividerSize(7);
                
                helpSplitPane.setOneTouchExpandable(true);
                // Index 0 is expected to hold the navigator tabs and index 1 the content viewer;
                // each is type-checked before use.
                Component navigatorComponent = helpSplitPane.getComponent(0);
                
                if (navigatorComponent instanceof JTabbedPane) {
                    navigatorPane = (JTabbedPane) navigatorComponent;
                    navigatorPane.setBorder(BorderFactory.createEmptyBorder());
                }
                Component contentComponent = helpSplitPane.getComponent(1);
                
                if (contentComponent instanceof JHelpContentViewer) {
                    Component viewerComponent = ((JHelpContentViewer) contentComponent)
                            .getComponent(0);
                    
                    // Only the viewport and browser casts below are unchecked. They rely on the
                    // native viewer UI set in the constructor putting a WebBrowser first in the
                    // viewport.
                    if (viewerComponent instanceof JScrollPane) {
                        contentScrollPane = (JScrollPane) viewerComponent;
                        contentScrollPane.setBorder(null);
                        viewport = (JViewport) contentScrollPane.getComponent(0);
                        viewport.setBorder(null);
                        browser = (WebBrowser) viewport.getComponent(0);
                        configureBrowser();
                    }
                }
            }
        }
    }

    
    
    /**
     * Builds the Help menu.
     */
    public JMenu createHelpMenu() {
        // Both CSH actions keep a reference to helpBroker as it is at build time. The help set is
        // loaded later on the event dispatch thread, so an item chosen before that finishes may
        // show the empty help set.
        JMenuItem menuItem = null;
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);
        menuItem = new JMenuItem("Help Contents");
        menuItem.setMnemonic(KeyEvent.VK_H);
        // on "Help Contents" request : Using CSH Api
        // to diaplay the contents of the helpset
        menuItem.addActionListener(new CSH.DisplayHelpFromSource(
                helpBroker));
        helpMenu.add(menuItem);
        menuItem = new JMenuItem("Whats this");
        // The icon path is built from imagesDir and loaded as a plain file.
        menuItem.setIcon(new ImageIcon(imagesDir + "help.gif"));
        menuItem.setMnemonic(KeyEvent.VK_W);
        // on "WhatsThis" request : Using CSH api
        // to allow user to query a particular text display
        menuItem.addActionListener(new CSH.DisplayHelpAfterTracking(
                helpBroker));
        helpMenu.add(menuItem);

        helpMenu.addSeparator();
        menuItem = new JMenuItem("About " + productName.toString());
        menuItem.setMnemonic(KeyEvent.VK_A);
        // on about request
        menuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Goes through the static showAbout with the menu's owning instance, which builds
                // the dialog on first use.
                HelpManager.showAbout(HelpManager.this);
            }
        });
        
        helpMenu.add(menuItem);
        return helpMenu;
    }
    
    
    
    /**
     * A 0×0 preferred size leaves sizing to BrowserEventListener, which sets the browser to the
     * scroll pane's size after each page load. Every call attaches a fresh listener, so it should
     * run once per browser object, as customizeHelpWindow and resetBrowser do.
     */
    private static void configureBrowser() {
        browser.setPreferredSize(new Dimension(0, 0));
        browser.setVisible(true);
        browser.addWebBrowserListener(new BrowserEventListener());
    }
    
    /**
     * Replaces the embedded browser with a new one.
     */
    public static void resetBrowser() {
        // Requires customizeHelpWindow to have run first, since browser and viewport are null
        // before that. The old browser is marked uninitialized before it is disposed. The new
        // browser's listener sets the flag again in initializationCompleted, and configureBrowser
        // gives the new object its size and listener.
        browser.setInitialized(false);
        browser.dispose();
        viewport.remove(browser);
        browser = Dialogs.createBrowser();
        viewport.add(browser);
        viewport.validate();
        configureBrowser();
        viewport.repaint();
    }
    
    
    /**
     * Shows the About dialog, creating it on first use.
     */
    private void showAboutDialog() {
        // Because the dialog is cached in a static field, changes to its content take effect only
        // when it is first built.
        if (aboutDialog == null) {
            aboutDialog = Dialogs.createDialog(0, 0, "About", true);
            aboutDialog.setLayout(new BorderLayout());
            // Setting up the content of the Dialog
            JPanel mainPanel = new JPanel() {
                // creating a Panel to leave some space aroung the
                // dialog borders
                public Insets insets = new Insets(7, 7, 7, 7);

                // Fixed insets of 7 pixels on every side leave a margin between the dialog edge
                // and its content.
                @Override
                public Insets getInsets() {
                    return insets;
                }
            };
             
            mainPanel.setLayout(new BorderLayout()); // setting the layout of the Panel
            aboutDialog.add(mainPanel, BorderLayout.CENTER); 
            JPanel iconPanel = new JPanel(); // flow layout by default
            mainPanel.add(iconPanel, BorderLayout.WEST);
            JLabel iconLabel = new JLabel();
            iconLabel.setIcon(SearchBusyIndicator.getIdleIcon());
            iconPanel.add(iconLabel);
            
            // creating a Panel with Spring Layout to add informations
            // like product name version etc.            
            SpringLayout layoutManager = new SpringLayout();
            JPanel productInfoPanel = new JPanel(layoutManager);
            mainPanel.add(productInfoPanel, BorderLayout.CENTER);
            
            // Adding Product name
            JLabel label = new JLabel();
            label.setText(productName.toString());
            productInfoPanel.add(label);
            // Adding version
            label = new JLabel();
            label.setText("Version: " + versionNumber.toString());
            productInfoPanel.add(label);
            
            // Adding Copyright information
            label = new JLabel();
            label.setText(copyright.toString());
            productInfoPanel.add(label);
            
            productInfoPanel.add(Dialogs.createSpacer());
            
            // Adding Visit website
            label = new JLabel();
            label.setText("Visit " + "http://www.product.example" +
                    " for further product information");
            productInfoPanel.add(label);
            
            productInfoPanel.add(Dialogs.createSpacer());
            // Applying layout
            LayoutUtils.makeCompactGridDefault(productInfoPanel, 6, 1);
            
            // creating a Panel for buttons
            JPanel buttonPanel = new JPanel() {
                // creating a Panel to leave some space aroung the
                // dialog borders
                public Insets insets = new Insets(7, 7, 7, 7);

                @Override
                public Insets getInsets() {
                    return insets;
                }
            };
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            // Glue before the first button and after the last one centers the two buttons
            // horizontally.
            buttonPanel.add(Box.createHorizontalGlue());
            
            // Adding button GO
            JButton button = new JButton("Go");
            button.setText("Goto " + "http://www.product.example");
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    MainWindow.showUpgradePage();
                }
            });
            buttonPanel.add(button, button.getName());
            buttonPanel.add(Dialogs.createSpacer());
            
            // Adding button Ok
            button = new JButton("OK");
            button.setText("OK");
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // The OK button hides the cached dialog rather than disposing it, so
                    // showAboutDialog can show it again.
                    HelpManager.getAboutDialog().setVisible(false);
                }
            });
            buttonPanel.add(button, button.getName());
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
            
            aboutDialog.add(buttonPanel, BorderLayout.SOUTH); // adding buttonPanel to the Dialog
            aboutDialog.pack(); // to fit the component
        }
        aboutDialog.setVisible(true);
    }
    
    

    
    /**
     * @param helpSet
     *            The helpSet to set.
     */
    public static HelpSet setHelpSet(HelpSet helpSet) {
        HelpManager.helpSet = helpSet;
        return helpSet;
    }
    

    
    /**
     * @return Returns the helpSet.
     */
    public static HelpSet getHelpSet() {
        return helpSet;
    }
    
    /**
     * @return Returns the helpBroker.
     */
    public static HelpBroker getHelpBroker() {
        return helpBroker;
    }
    
    /**
     * @param helpManager
     */
    static public void initHelpWindow(HelpManager helpManager) {
        // Called from the constructor's runnable; it must follow initPresentation.
        helpManager.customizeHelpWindow();
    }
    
    /**
     * @param th
     */
    public static void handleError(Throwable th) {
        // Errors are printed, not rethrown, so a failed help setup leaves the application running
        // with whatever fields were set so far.
        printException(th);
    }

    /**
     * @return Returns the helpFrame.
     */
    public static JFrame getHelpFrame() {
        return HelpManager.helpFrame;
    }
    
    
    
    
    /**
     * @param manager
     */
    public static void showAbout(HelpManager manager) {
        manager.showAboutDialog();
        
    }
    
    
    /**
     * @return Returns the contentScrollPane.
     */
    public static JScrollPane getContentScrollPane() {
        return contentScrollPane;
    }
    
    /**
     * @return Returns the browser.
     */
    public static WebBrowser getBrowser() {
        return browser;
    }

    /**
     * @return Returns the aboutDialog.
     */
    public static JDialog getAboutDialog() {
        return aboutDialog;
    }
}
