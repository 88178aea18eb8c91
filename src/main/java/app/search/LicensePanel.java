/*
 * Shows a key field and a Register button at the top of the given content panel. Pressing Register
 * stores the trimmed key in a static field shared by every instance, and getLicenseState passes
 * that key to LicenseServer.verify. Only a result of 2 makes the owning MainWindow reload its
 * content; any other result shows an error dialog.
 */
package app.search;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sxPk.SxUtils;

/**
 * Registration panel shown in place of the main window while the program is
 * not licensed. The key entered is checked by the licence server.
 */
public class LicensePanel extends SxUtils {
    /**
     * Static, so getLicenseState can check the last entered key without an instance; each Register
     * press overwrites it.
     */
    private static String licenseKey = "";
    private final MainWindow owner;
    private JTextField keyField = null;

    public LicensePanel(MainWindow owner) {
        this.owner = owner;
    }

    // 2 licensed, 3 expired, any other value unlicensed
    public static int getLicenseState() {
        return LicenseServer.verify(licenseKey);
    }

    public void buildLayout(JPanel content) {
        JPanel panel = Dialogs.createPaddedPanel();
        panel.setName("sxJPanelLicense");
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(productName + " is not registered. License key:"));
        keyField = new JTextField(24);
        keyField.setName("sxJTextFieldLicenseKey");
        panel.add(keyField);
        JButton registerButton = new JButton("Register");
        registerButton.setName("sxJButtonRegister");
        registerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                register();
            }
        });
        panel.add(registerButton);
        content.add(panel, BorderLayout.NORTH);
    }

    private void register() {
        // The key is stored before it is checked, so a refused key stays in place for later
        // getLicenseState calls.
        licenseKey = keyField.getText().trim();
        if (getLicenseState() == 2)
            owner.reloadContent();
        else
            Dialogs.showError("The license key was refused");
    }
}
