/*
 * Swing window that collects the administrator email and the licence provider code before
 * installation continues. Key, focus and mouse listeners on both text fields all lead to
 * refreshControls. It trims and truncates the provider code, validates both values and enables
 * Continue only when both pass. Continue copies the trimmed values into AppConfig, closes the
 * window and starts the connection test. The Cancel button and the window's close box both go
 * through confirmCancel, which ends the process on confirmation. The email panel is always hidden,
 * so Continue depends on the preset AppConfig.contactEmail passing validation.
 */
package com.bradano.embeddedmanager;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.e.licence.LicenceUtils;
import com.bradano.licence.StringValidator;

public class InstallWindow extends JFrame {
    private static final Logger log;
    static {
        log = LoggerFactory.getLogger(InstallWindow.class);
    }

    /**
     * The message bundle from Main supplies the window title and the side panel text.
     */
    private ResourceBundle messages = Main.getResourceBundle();

    /** Creates the install window. */
    public InstallWindow() {
        // The components must exist before the lines below fill and hide them.
        initComponents();

        // Install any custom image
        String images_dir = "img/";

        try {
            // A bundle image named under img/ is looked up next to this class and replaces the
            // default side image. A missing key or resource throws, and the catch keeps the
            // default.
            sideImageLabel.setIcon(new ImageIcon(getClass().getResource(images_dir + Main.getResourceBundle().getString("sidepanel_image"))));
        } catch (Exception ex1) {
        }
        // Install the application icon
        try {
            // The window icon is loaded the same way, and if it can't be found the platform
            // default stays.
            setIconImage(new ImageIcon(getClass().getResource(images_dir + Main.getResourceBundle().getString("app_icon_image"))).getImage());
        } catch (Exception ex1) {
        }

        //
        // Customize the content
        //
        emailField.setText(AppConfig.contactEmail);
        emailPanel.setVisible(false);

        if (AppConfig.providerCode != null && AppConfig.providerCode.length() > 0) {
            providerCodeField.setText(AppConfig.providerCode);
            // The provider code panel is hidden only when a non-empty code is preset, no database
            // was archived, and the code passes StringValidator.isWord. Otherwise it stays visible
            // with the code filled in for editing.
            if (!AppConfig.dbArchived && StringValidator.isWord(AppConfig.providerCode)) {
                providerCodePanel.setVisible(false);
            }
        }
        // Centre the dialog
        setLocationRelativeTo(null);

        // Warning labels start out visible and Continue starts disabled. This first check sets
        // both to match the preset values.
        refreshControls();
    }

    /**
     * Initializes the form components.
     */
    private void initComponents() {

        itemComboBox = new JComboBox<>();
        centerPanel = new JPanel();
        cancelButton = new JButton();
        continueButton = new JButton();
        providerCodePanel = new JPanel();
        providerCodeLabel = new JLabel();
        providerCodeField = new JTextField();
        providerCodeWarning = new JLabel();
        emailPanel = new JPanel();
        emailWarning = new JLabel();
        emailField = new JTextField();
        emailLabel = new JLabel();
        sidePanel = new JPanel();
        sideImageLabel = new JLabel();
        sideTextLabel = new JLabel();

        itemComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));

        // With DO_NOTHING_ON_CLOSE, the close box only triggers InstallWindowCloseAdapter, so
        // closing always asks through confirmCancel instead of hiding the window.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(messages.getString("readkeys1_window_title"));
        setBackground(new java.awt.Color(255, 255, 255));
        setMinimumSize(new java.awt.Dimension(420, 320));
        setPreferredSize(new java.awt.Dimension(580, 320));
        addWindowListener(new InstallWindowCloseAdapter(this));

        centerPanel.setPreferredSize(new java.awt.Dimension(400, 320));

        cancelButton.setText("Cancel Install");
        cancelButton.addActionListener(new CancelButtonListener2(this));

        continueButton.setText("Continue");
        continueButton.setToolTipText("Continue with the installation");
        // Continue stays disabled until refreshControls finds both the email and the provider code
        // valid.
        continueButton.setEnabled(false);
        continueButton.addActionListener(new ContinueButtonListener2(this));

        providerCodeLabel.setText("Please enter the licence provider code:");
        providerCodeField.setColumns(10);
        // Focus loss, typed keys and key releases on the provider code all check the fields again.
        providerCodeField.addFocusListener(new ProviderCodeFocusListener(this));
        providerCodeField.addKeyListener(new ProviderCodeKeyListener(this));

        providerCodeWarning.setForeground(new java.awt.Color(255, 0, 0));
        providerCodeWarning.setText("Enter only letters and digits. Do not enter the licence key here");

        // The label sits at the left edge, with the field and its red warning indented 10 px
        // beneath it.
        GroupLayout providerCodePanelLayout = new GroupLayout(providerCodePanel);
        providerCodePanel.setLayout(providerCodePanelLayout);
        providerCodePanelLayout.setHorizontalGroup(
                providerCodePanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(providerCodePanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(providerCodePanelLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(providerCodeLabel)
                                        .addGroup(providerCodePanelLayout.createSequentialGroup()
                                                .addGap(10, 10, 10)
                                                .addGroup(providerCodePanelLayout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(providerCodeWarning)
                                                        .addComponent(providerCodeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        providerCodePanelLayout.setVerticalGroup(
                providerCodePanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(providerCodePanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(providerCodeLabel)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(providerCodeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(providerCodeWarning)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        emailWarning.setForeground(new java.awt.Color(255, 0, 0));
        emailWarning.setText("Enter a valid email address");

        emailField.setColumns(30);
        // The email field checks again on mouse release, focus loss and key events.
        emailField.addMouseListener(new EmailMouseListener(this));
        emailField.addFocusListener(new EmailFocusListener(this));
        emailField.addKeyListener(new EmailKeyListener(this));

        emailLabel.setText("Please provide an email address for the installation administrator:");

        GroupLayout emailPanelLayout = new GroupLayout(emailPanel);
        emailPanel.setLayout(emailPanelLayout);
        emailPanelLayout.setHorizontalGroup(
                emailPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(emailPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(emailPanelLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(emailLabel)
                                        .addGroup(emailPanelLayout.createSequentialGroup()
                                                .addGap(10, 10, 10)
                                                .addGroup(emailPanelLayout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(emailWarning)
                                                        .addComponent(emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                                .addContainerGap(13, Short.MAX_VALUE))
        );
        emailPanelLayout.setVerticalGroup(
                emailPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(emailPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(emailLabel)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(emailField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(emailWarning)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout centerPanelLayout = new GroupLayout(centerPanel);
        centerPanel.setLayout(centerPanelLayout);
        centerPanelLayout.setHorizontalGroup(
                centerPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(centerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(centerPanelLayout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(Alignment.TRAILING, centerPanelLayout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(continueButton)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(cancelButton))
                                        .addComponent(providerCodePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(emailPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Email sits above the provider code with a 1 px gap. The buttons sit at the bottom below
        // a gap that prefers 100 px and can grow without limit.
        centerPanelLayout.setVerticalGroup(
                centerPanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(centerPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(emailPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(1, 1, 1)
                                .addComponent(providerCodePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED, 100, Short.MAX_VALUE)
                                .addGroup(centerPanelLayout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(continueButton)
                                        .addComponent(cancelButton))
                                .addContainerGap())
        );

        getContentPane().add(centerPanel, BorderLayout.CENTER);

        sidePanel.setBackground(new java.awt.Color(255, 255, 255));
        sidePanel.setPreferredSize(new java.awt.Dimension(180, 180));

        sideImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // This default side image is replaced by the constructor when the bundle names another
        // one.
        sideImageLabel.setIcon(new ImageIcon(getClass().getResource("/com/bradano/embeddedmanager/img/Insight_2017_160px.png"))); // NOI18N

        sideTextLabel.setText(messages.getString("readkeys1_sidepanel_text"));

        GroupLayout sidePanelLayout = new GroupLayout(sidePanel);
        sidePanel.setLayout(sidePanelLayout);
        sidePanelLayout.setHorizontalGroup(
                sidePanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(sidePanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(sidePanelLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(sideTextLabel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                        .addComponent(sideImageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
        sidePanelLayout.setVerticalGroup(
                sidePanelLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(sidePanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(sideImageLabel)
                                .addGap(18, 18, 18)
                                .addComponent(sideTextLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(90, Short.MAX_VALUE))
        );

        getContentPane().add(sidePanel, BorderLayout.WEST);

        // pack sizes the window from the preferred sizes set above, starting at 580 by 320.
        pack();
    }

    /**
     * Reached from the close box through InstallWindowCloseAdapter, and treated exactly like
     * Cancel.
     */
    final void onWindowClosing() {
        confirmCancel();
    }

    /**
     * Only Yes ends the install. No, or closing the dialog, returns and leaves this window open.
     */
    final void confirmCancel() {
        int result;

        result = JOptionPane.showConfirmDialog(this, "<html>The required application configuration steps have not yet been completed. <br/>"
                + "If you abort the installation now the installation will need to be run again. <br/><br/>"
                + "Are you sure you wish to cancel the installation at this stage?", "Cancel Installation", JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (result == JOptionPane.YES_OPTION) {
            // Cancel the install!
            dispose();
            // Exit status 1 ends the whole JVM, so no later installation step runs.
            System.exit(1);
        }
    }

    private JButton cancelButton;
    private JPanel centerPanel;
    private JButton continueButton;
    private JTextField emailField;
    private JLabel emailLabel;
    private JPanel emailPanel;
    private JLabel emailWarning;
    private JComboBox itemComboBox;
    private JTextField providerCodeField;
    private JLabel providerCodeLabel;
    private JPanel providerCodePanel;
    private JLabel providerCodeWarning;
    private JLabel sideImageLabel;
    private JPanel sidePanel;
    private JLabel sideTextLabel;

    /**
     * Read the information in the dialog.
     */
    final void acceptAndContinue() {
        // The values are passed on through AppConfig statics. For example,
        // DatabaseManager.createTables later stores AppConfig.providerCode in cust_code.
        AppConfig.providerCode = providerCodeField.getText().trim();
        AppConfig.contactEmail = emailField.getText().trim();

        dispose();

        // Display the next User Interface panel
        ProxySettingsFrame.startConnectionTest();
    }

    /**
     * Each of the event hooks below only runs refreshControls, so the warnings and the Continue
     * state are recomputed after every keystroke, focus loss and mouse release.
     */
    final void onProviderCodeFocusLost() {
        refreshControls();
    }

    final void onProviderCodeTyped() {
        refreshControls();
    }

    final void onProviderCodeReleased() {
        refreshControls();
    }

    final void onEmailTyped() {
        refreshControls();
    }

    final void onEmailReleased() {
        refreshControls();
    }

    final void onEmailFocusLost() {
        refreshControls();
    }

    final void onEmailMouseReleased() {
        refreshControls();
    }

    /**
     * The provider code field is edited in place, then both values are validated. Take " ab1 " as
     * an example: it is trimmed to "ab1", and if isWord accepts it and the email is valid,
     * Continue is enabled. "ab" may show no warning but still keeps Continue disabled.
     */
    private void refreshControls() {
        boolean validCode;

        // Provider codes beginning with this prefix are rejected
        String invalidProviderCode = "112233";

        //
        // Strip spaces
        //
        if (providerCodeField.getText().trim().length() < providerCodeField.getText().length()) {
            // Trimming rewrites the field only when it actually has surrounding whitespace, which
            // avoids needless setText calls on every event.
            providerCodeField.setText(providerCodeField.getText().trim());
        }

        // Truncate name if over 25 characters
        if (providerCodeField.getText().length() > 25) {
            // A code of 30 characters keeps its first 25, and the rest is dropped from the field.
            providerCodeField.setText(providerCodeField.getText().substring(0, 25));
        }
        // Verify that the email address is valid
        boolean validEmail = LicenceUtils.isValidEmail(emailField.getText().trim());
        // Verify that the provider code is a simple word
        validCode = StringValidator.isWord(providerCodeField.getText());

        // This check runs after isWord and overrides it, so a code with that prefix shows the
        // warning even if it is a valid word.
        if (providerCodeField.getText().startsWith(invalidProviderCode)) {
            validCode = false;
        }
        // Set the warning labels accordingly
        emailWarning.setVisible(!validEmail && emailField.getText().trim().length() > 0);
        // Warnings show only for non-empty input, so an empty field shows no warning but still
        // can't pass.
        providerCodeWarning.setVisible(!validCode && providerCodeField.getText().length() > 0);

        // Too short to proceed with
        if (providerCodeField.getText().length() < 3) {
            // The length check comes after the warnings are set, so a code of one or two
            // characters shows no warning yet still keeps Continue disabled.
            validCode = false;
        }

        //
        // Determine if we can continue
        //
        continueButton.setEnabled(validEmail && validCode);
    }
}
