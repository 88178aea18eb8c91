/*
 * Static Swing helpers for the search screens: they paint numbered badge icons, open file
 * choosers, build padded panels, spacers and sized labels, create frames and dialogs, show option
 * panes and create an embedded web browser. Titles of frames, dialogs and option panes all pass
 * through the inherited buildTitle. Dialogs and messages are parented on getMainFrame unless a
 * component is given. The only shared state is helpComponent and helpId: setHelpId writes them,
 * then reads them back through the public getters while building the task it queues on the event
 * thread.
 */
package app.search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.net.URL;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jdesktop.jdic.browser.WebBrowser;

import sxPk.SxUtils;

public final class Dialogs
    extends SxUtils {

  /**
   * Last component and id passed to setHelpId; kept static so the queued help task can read them
   * through getHelpComponent and getHelpId.
   */
  private static JComponent helpComponent;
  private static String helpId;

  // Makes an icon showing the given number inside an oval badge
  public static ImageIcon createBadgedIcon(Component enclosingComponent,
                                           Icon sourceIcon, int count) {

    // Example: a 16x16 source icon and count 42 give badge "42", digitCount 2 and a first image of
    // 32x16. If "8" is 7 pixels wide, targetWidth is 16 + 7 = 23 and the final image is 30 pixels
    // wide. The enclosing component must be displayable, since Component.createImage returns null
    // otherwise and getGraphics would then fail.
    ImageIcon newIcon = new ImageIcon();
    String badge = Integer.toString(count);
    int digitCount = badge.length();
    int width = sourceIcon.getIconWidth() * digitCount
        ;
    int height = sourceIcon.getIconHeight()
        ;

    // This first image exists only to get a Graphics with the default font, so the width of one
    // digit can be measured; it is replaced two lines later.
    Image image = enclosingComponent.createImage(width, height);
    Graphics2D imgGfx = (Graphics2D) image.getGraphics();
    int digitWidth = imgGfx.getFontMetrics().stringWidth("8");
    // The badge is a circle (diameter equals height) for one digit and widens by one digit width
    // per extra digit; the extra digitWidth added to the image leaves room for text that starts
    // inside the oval.
    int targetWidth = height + (digitWidth * (digitCount - 1))
        ;
    image = enclosingComponent.createImage(targetWidth + digitWidth,
                                           height);
    imgGfx = (Graphics2D) image.getGraphics();

    imgGfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
    imgGfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                            RenderingHints.VALUE_RENDER_QUALITY);
    imgGfx.setRenderingHint(RenderingHints.KEY_RENDERING,
                            RenderingHints.VALUE_RENDER_QUALITY);
    imgGfx.setRenderingHint(RenderingHints.KEY_DITHERING,
                            RenderingHints.VALUE_DITHER_ENABLE);

    // The whole image is filled with the component background first, so the corners outside the
    // oval match the component.
    imgGfx.setColor(enclosingComponent.getBackground());
    imgGfx.fillRect(0, 0, targetWidth + digitWidth, height);
    imgGfx.setColor(brandColor);
    // Draw the Badge
    imgGfx.fillOval(0, 0, targetWidth, height);
    imgGfx.setColor(Color.WHITE);
    // Set the Font
    Font font;
    font = imgGfx.getFont();
    font = font.deriveFont(Font.BOLD);
    // Font size is the icon height minus 4, e.g. 12 for a 16 pixel icon, so the digits fit inside
    // the oval.
    font = font.deriveFont((float) (height - 4));
    imgGfx.setFont(font);
    // Text starts two thirds of a digit width in (4 pixels for a 7 pixel digit, by integer
    // division), with its baseline 2 pixels above the bottom edge.
    imgGfx.drawString(badge, ( (2 * digitWidth) / 3),
                      ( (height - 2)));
    newIcon.setImage(image);
    return newIcon;
  }

  public static java.io.File[] chooseFiles(java.awt.Component parent,
                                      StringBuilder currentDir,
                                      boolean directories, String option,
                                      String approveButtonText, Vector filters) {
    JFileChooser chooser;
    // currentDir only sets the starting folder; the builder is read and never written, so the
    // caller does not learn which folder the user ended in.
    chooser = new JFileChooser(new java.io.File(currentDir.toString()));
    disableToolbars(chooser);
    chooser.setFileSelectionMode(directories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
    chooser.setFileFilter(new WordFilter(filters, option));
    // Directory mode allows one selection; file mode allows several.
    if (directories) {
      chooser.setMultiSelectionEnabled(false);
    }
    else {
      chooser.setMultiSelectionEnabled(true);
    }
    // Cancelling or closing gives an empty array, never null, so callers can loop over the result
    // directly.
    if (chooser.showDialog(parent, approveButtonText) != JFileChooser.APPROVE_OPTION)
      return new java.io.File[0];
    // In single selection mode the one chosen directory is wrapped into a one element array.
    if (!chooser.isMultiSelectionEnabled())
      return new java.io.File[] {chooser.getSelectedFile()};
    return chooser.getSelectedFiles();
  }

  /**
   * Disables all buttons on a JFileChooser content toolbar
   * @param chooser JFileChooser
   */

  private static void disableToolbars(JFileChooser chooser) {
    // Only direct children of the chooser are scanned, so a toolbar that the look and feel nests
    // inside another panel, or does not build as a JToolBar, stays enabled.
    Component[] kids = chooser.getComponents();
    for (int a = 0; a < kids.length; a++) {
      if (kids[a] instanceof JToolBar) { // Find the Top toolbar
        Component[] buttons = ( (JToolBar) kids[a]).getComponents();
        for (int b = 0; b < buttons.length; b++) {
          buttons[b].setEnabled(false);
        }
      }
    }
  }

  /**
   * Creates a JPanel with transparent double inset.<br>
   * Also forces no compoundBorders
   * @return JPanel
   */

  public static JPanel createPaddedPanel() {
    // getInsets returns the fixed margins, so the layout sees the same inset on every side
    // whatever border is set: createInsets(2) gives 15 / 2 = 7 pixels.
    JPanel panel = new JPanel() {
      public Insets margins = createInsets(2);
      @Override
      public Insets getInsets() {
        return margins;
      }
    };
    // An empty border replaces the default one, so nothing is painted in the inset area.
    panel.setBorder(BorderFactory.createEmptyBorder());
    return panel;
  }

  /**
   * Creates a JCheckBox with padded icon text gap
   * @param label String
   * @param selected boolean
   * @param name String
   * @return JCheckBox
   */

  public static JCheckBox createCheckBox(String label,
                                         boolean selected,
                                         String name) {
    JCheckBox checkBox = new JCheckBox(label, selected);
    // The 7 pixel gap between box and text matches the width of createHorizontalSpacer.
    checkBox.setIconTextGap(7);
    checkBox.setName(name);
    return checkBox;
  }

  /**
   * Creates equal insets of 15 divided by insetBy
   * @param insetBy int
   * @return Insets
   */

  public static Insets createInsets(int insetBy) {
    // Integer division: insetBy 1 gives 15, 2 gives 7, 4 gives 3, and 0 throws
    // ArithmeticException.
    int inset = (15) / insetBy;
    return new Insets(inset, inset, inset, inset);
  }

  /**
   * Creates a JComponent with a 7 pixel gap
   * @return Component
   */

  public static Component createHorizontalSpacer() {
    return Box.createRigidArea(new Dimension(7, 0));
  }

  /**
   * Creates a JComponent with a 15 pixel gap
   * @return Component
   */

  public static Component createSpacer() {
    return Box.createRigidArea(new Dimension(15, 15));
  }

  /**
   * Returns an Estimated width of a label
   * @return int
   */

  public static int measureLabelWidth(JLabel label) {
    // Width is the text width after stripping HTML tags plus 2, plus the icon width plus 2 when an
    // icon is set; a label with neither measures 0. Example: text "<b>Hi</b>" is measured as "Hi".
    int width = 0;
    StringBuilder text;
    if (label.getText() == null) {
      text = new StringBuilder("");
    }
    else {
      text = stripHtmlTags(new StringBuilder(label.getText()));
    }
    if (text.length() > 0) {
      width =
          SwingUtilities.computeStringWidth(label.getFontMetrics(label.getFont()),
                                            text.toString()) + 2;
    }
    // Add Width of Icon
    if (label.getIcon() != null) {
      width = width + label.getIcon().getIconWidth() + 2;
    }
    return width;
  }

  /**
   * Removes HTML tags from an HTML String
   * @param text StringBuilder
   * @return StringBuilder
   */

  public static StringBuilder stripHtmlTags(StringBuilder text) {
    // The tokenizer is asked to return the delimiters (third argument true), and the loop toggles
    // isTag on them, so text between '<' and '>' is skipped. Example: "a<b>c</b>" gives "ac"; an
    // unclosed '<' drops everything after it.
    StringBuilder sb = new StringBuilder(128);
    boolean isTag = false;
    // Null or empty input returns a new empty builder rather than null.
    if (text == null || text.length() <= 0) {
      return sb;
    }
    Tokenizer tok = new Tokenizer(text, "<>", true);
    String token;
    while (tok.hasMoreTokens()) {
      token = tok.nextToken();
      if ("<".equals(token)) {
        isTag = true;
      }
      else if (">".equals(token)) {
        isTag = false;
      }
      else if (isTag == false) {
        sb.append(token);
      }
    }

    return sb;
  }

  /**
   * Returns an Estimated height of a label
   * @return int
   */

  public static int measureLabelHeight(JLabel label) {
    // Height is the font's line height when there is text, raised to the icon height if the icon
    // is taller, plus 3; a label with neither measures 3.
    int height = 0;
    if (label.getText() != null && label.getText().length() > 0) {
      height = label.getFontMetrics(label.getFont()).getHeight();
    }
    // Add Height of an Icon (if it's higher than the text...)
    if (label.getIcon() != null) {
      height = Math.max(height, label.getIcon().getIconHeight());
    }
    // Add a small amount for the label's padding
    return height + 3;
  }

  /**
   * Update the preferred size of a label to fit it's font and icon size
   * @param label JLabel
   */

  public static void sizeLabel(JLabel label) {
    // The two estimates become a fixed preferred size, so the label must be sized again after its
    // text, font or icon changes.
    label.setPreferredSize(new Dimension(measureLabelWidth(label),
                                         measureLabelHeight(label)));
  }

  /**
   * Set help id of a component
   * @param component JComponent
   * @param id String
   */

  public static void setHelpId(JComponent component, String id) {
    // The values go through the static fields so the task below picks them up from the getters.
    helpComponent = component;
    helpId = id;
    SwingUtilities.invokeLater(new Runnable() {

      // These field initializers run when the Runnable is constructed, on the caller's thread
      // before invokeLater, so the task keeps this call's values even if another setHelpId call
      // replaces the statics before it runs. A null id makes new String throw here, on the calling
      // thread.
      public JComponent component = getHelpComponent();
      public String helpIdText = new String(getHelpId());

      @Override
      public void run() {
        // Registering the help id happens on the Swing event thread.
        CSH.setHelpIDString(component, helpIdText);
      }
    });
  }

  /**
   * Creates a frame with the given size, location and title
   * @return JFrame
   */

  public static JFrame createFrame(int xSize, int ySize,
                                   int locationX, int locationY,
                                   String title) {
    JFrame frame = new JFrame() {
    };

    // The window icon is the idle image of the search busy indicator.
    frame.setIconImage(SearchBusyIndicator.getIdleIcon().getImage());
    frame.setSize(xSize, ySize);
    frame.setLocation(locationX, locationY);
    frame.setTitle(buildTitle(title).toString());

    return frame;
  }

  /**
   * Creates a dialog Suitable for minor interruptions
   * @param maxWidth int
   * @param maxHeight int
   * @param modal boolean
   * @return JDialog
   */

  public static JDialog createDialog(int maxWidth, int maxHeight,
                                     String title, boolean modal) {
    // Owned by the main frame, so it stays above it and, when modal, blocks it.
    JDialog dialog = new JDialog(getMainFrame(), modal) {
    };

    dialog.setMaximumSize(new Dimension(maxWidth, maxHeight));
    dialog.setTitle(buildTitle(title).toString());
    // Placed 30 pixels right of and below the position given by windowX and windowY.
    dialog.setLocation(windowX() + 30, windowY() + 30);
    return dialog;
  }

  /**
   * Gives a confirmation Dialog
   */

  public static boolean confirmMessage(String warning) {
    // Uses the inherited warningTitle and the main frame as parent.
    return confirmWithTitle(warning, warningTitle);
  }

  /**
   * Gives a confirmation Dialog
   */

  public static boolean confirmWithTitle(String warning, String title) {
    return confirmInComponent(warning, title, getMainFrame());
  }

  public static boolean confirmInComponent(String warning, String title, Component comp) {
    // With OK_CANCEL_OPTION the OK button returns OK_OPTION, which has the same value as
    // YES_OPTION, so only OK yields true; Cancel and closing the window yield false.
    int answer = JOptionPane.showConfirmDialog(comp, warning, buildTitle(title).toString(),
                                      JOptionPane.OK_CANCEL_OPTION);
    if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
      return false;
    }
    if (answer == JOptionPane.YES_OPTION) {
      return true;
    }
    return false;
  }

  public static int showOptions(String warning, String title, Component comp,
                                Object[] options, Object initialVal) {
    // Returns the index of the chosen entry in options, or JOptionPane.CLOSED_OPTION (-1) when the
    // window is closed; the custom options replace the YES_NO_CANCEL buttons.
    return JOptionPane.showOptionDialog(comp, warning, buildTitle(title).toString(),
                                        JOptionPane.YES_NO_CANCEL_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        null,
                                        options,
                                        initialVal);
  }


  public static void showInfo(String info) {
    showDialog(info, messageTitle, getMainFrame());
  }

  public static void showInfoIn(String info, JFrame frame) {
    showDialog(info, messageTitle, frame);
  }

  public static void showError(String error) {
    // Error text gets " !!!" appended and uses the inherited errorTitle.
    showDialog(error + " !!!", errorTitle, getMainFrame());
  }

  public static void showDialog(String text, String title, Component comp) {
    // DEFAULT_OPTION shows only an OK button and the result is ignored, so this works as a plain
    // message box.
    JOptionPane.showConfirmDialog(comp, text, buildTitle(title).toString(),
                                  JOptionPane.DEFAULT_OPTION);
  }

  public static WebBrowser createBrowser() {
    WebBrowser webBrowser = null;
    try {
      // willOpenWindow returns false, so a page's requests to open a new browser window are
      // refused.
      webBrowser = new WebBrowser() {
        public boolean willOpenWindow(URL url) {
          return false;
        }
      };
    }
    catch (Exception e) {
      // If the browser cannot be created the failure is logged and null is returned, so callers
      // must check for null.
      logError(new StringBuilder("Unable to create browser component"));
      printException(e);
    }
    if (webBrowser != null) {
      // A zero preferred size leaves the browser's size to the surrounding layout.
      webBrowser.setPreferredSize(new Dimension(0, 0));
    }
    return webBrowser;
  }

  /**
   * Read by the task queued in setHelpId; holds the value from the latest call.
   */
  public static JComponent getHelpComponent() {
    return helpComponent;
  }

  public static String getHelpId() {
    return helpId;
  }

}
