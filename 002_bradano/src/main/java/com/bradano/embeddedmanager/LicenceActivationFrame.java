/*
 * Builds and runs the installer window where the user chooses between internet activation with a
 * typed key and activation from a licence file, and Continue stays enabled only while the key
 * field holds an acceptable code. The constructor lays out the Swing components, then sets the
 * starting radio choice and key from the shared AppConfig state. The radio item listeners call
 * updateKeyPanelState and updateLicencePanelState, which enable one panel's children and then call
 * validateKeyCode. The key field's focus and key handlers, and the load-licence path through
 * chooseLicenceFile, also end in validateKeyCode. proceedToInstall writes the chosen key back to
 * AppConfig, disposes this frame and hands control to CheckAndInstallWindow.
 */
package com.bradano.embeddedmanager;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.licence.Licence;
import com.bradano.licence.LicenceException;
import com.bradano.core.MonitorUtils;

/**
 * Prompts the user to select whether to activate a copy of the software via the Internet, using
 * an entered key, or from a file with activation info contained.
 * If a local activation is chosen the user is prompted for a licence file and the key field is
 * populated from it.
 */
public class LicenceActivationFrame extends javax.swing.JFrame {
    
    private static final Logger  logger         = LoggerFactory.getLogger(LicenceActivationFrame.class);
    /**
     * Used to build the path of the licence copy under the install directory.
     */
    private static final String  FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Set only by onLoadLicenceClicked from the result of chooseLicenceFile. It gates Continue
     * when the file option is chosen, and changing the radio selection does not reset it.
     */
    private              boolean licenceLoaded  = false;
    
    /**
     * Supplies the window title, the side text and the names of the two images loaded after
     * pack().
     */
    private ResourceBundle messages = Main.getResourceBundle();
    
    
    
    // GUI components
    private javax.swing.ButtonGroup methodGroup;
    private javax.swing.JButton     cancelButton;
    private javax.swing.JPanel      keyPanel;
    private javax.swing.JLabel      keyCodeHint;
    private javax.swing.JLabel      keyLabel;
    private javax.swing.JButton     continueButton;
    private javax.swing.JButton     loadLicenceButton;
    private javax.swing.JLabel      promptLabel;
    private javax.swing.JLabel      keyErrorLabel;
    private javax.swing.JTextField  keyField;
    private javax.swing.JPanel      licencePanel;
    private javax.swing.JPanel      contentPanel;
    private javax.swing.JLabel      sideImageLabel;
    private javax.swing.JLabel      licenceStatusLabel;
    private javax.swing.JRadioButton internetRadio;
    private javax.swing.JRadioButton fileRadio;
    private javax.swing.JPanel       sidePanel;
    private javax.swing.JLabel       sideTextLabel;
    // End of variables declaration
    
    /**
     * Creates new form LicenceActivationFrame
     */
    public LicenceActivationFrame() {
        // Creates every component first, so that the listeners and layouts below can refer to any
        // of them.
        methodGroup = new javax.swing.ButtonGroup();
        contentPanel = new javax.swing.JPanel();
        fileRadio = new javax.swing.JRadioButton();
        internetRadio = new javax.swing.JRadioButton();
        promptLabel = new javax.swing.JLabel();
        cancelButton = new javax.swing.JButton();
        continueButton = new javax.swing.JButton();
        keyPanel = new javax.swing.JPanel();
        keyLabel = new javax.swing.JLabel();
        keyField = new javax.swing.JTextField();
        keyCodeHint = new javax.swing.JLabel();
        keyErrorLabel = new javax.swing.JLabel();
        licencePanel = new javax.swing.JPanel();
        loadLicenceButton = new javax.swing.JButton();
        licenceStatusLabel = new javax.swing.JLabel();
        sidePanel = new javax.swing.JPanel();
        sideImageLabel = new javax.swing.JLabel();
        sideTextLabel = new javax.swing.JLabel();

        // The X button does nothing by itself; WindowCloseListener2 routes windowClosing to
        // handleWindowClose, so closing the window only ends the program if the user confirms in
        // confirmCancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(messages.getString("readkeys2_window_title"));
        setBackground(new java.awt.Color(255, 255, 255));
        setMinimumSize(new java.awt.Dimension(420, 320));
        setPreferredSize(new java.awt.Dimension(700, 400));
        addWindowListener(new com.bradano.embeddedmanager.WindowCloseListener2(this));

        contentPanel.setPreferredSize(new java.awt.Dimension(400, 310));

        methodGroup.add(fileRadio);
        fileRadio.setText("I have been supplied with an activation licence file");
        // Item listeners fire on deselection as well as selection, so the panel update runs
        // whenever this radio gains or loses its selection.
        fileRadio.addItemListener(new com.bradano.embeddedmanager.FileOptionListener(this));

        methodGroup.add(internetRadio);
        // The radio is selected before its listener is attached, so no event fires here; the key
        // panel keeps its default enabled state and the licence panel is disabled explicitly
        // below.
        internetRadio.setSelected(true);
        internetRadio.setText("I will activate the program via the internet using a licence key");
        internetRadio.addItemListener(new com.bradano.embeddedmanager.KeyOptionListener(this));

        promptLabel.setText("Please select the activation method:");

        cancelButton.setText("Cancel Install");
        cancelButton.addActionListener(new com.bradano.embeddedmanager.CancelButtonListener(this));

        continueButton.setText("Continue");
        continueButton.setToolTipText("Continue with the installation");
        // Continue starts disabled and is enabled only by validateKeyCode or by the
        // archived-database branch at the end of the constructor.
        continueButton.setEnabled(false);
        continueButton.addActionListener(new com.bradano.embeddedmanager.ContinueButtonListener(this));

        keyLabel.setText("Enter licence key:");

        keyField.setColumns(13);
        keyField.setFont(new java.awt.Font("Monospaced", 0, 11)); // NOI18N
        // Both the focus and key listeners take this frame so that editing or leaving the key
        // field can trigger revalidation.
        keyField.addFocusListener(new com.bradano.embeddedmanager.ProxyFocusLostListener(this));
        keyField.addKeyListener(new com.bradano.embeddedmanager.ProxyKeyReleaseListener(this));

        keyCodeHint.setText("(12 character key code)");

        keyErrorLabel.setForeground(java.awt.Color.red);
        keyErrorLabel.setText("code err");

        javax.swing.GroupLayout keyPanelLayout = new javax.swing.GroupLayout(keyPanel);
        keyPanel.setLayout(keyPanelLayout);
        keyPanelLayout.setHorizontalGroup(
            keyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(keyPanelLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addComponent(keyLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(keyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(keyErrorLabel)
                    .addGroup(keyPanelLayout.createSequentialGroup()
                        .addComponent(keyField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(keyCodeHint)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        keyPanelLayout.setVerticalGroup(
            keyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(keyPanelLayout.createSequentialGroup()
                .addGroup(keyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(keyPanelLayout.createSequentialGroup()
                        .addGap(8, 8, 8)
                        .addComponent(keyLabel))
                    .addGroup(keyPanelLayout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addGroup(keyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(keyCodeHint)
                            .addComponent(keyField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(keyErrorLabel))
        );

        loadLicenceButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bradano/embeddedmanager/img/icon_folder.png"))); // NOI18N
        loadLicenceButton.setText("Load licence file...");
        loadLicenceButton.setToolTipText("Read a licence from a supplied file");
        // The load button and the status label start disabled to match the internet option being
        // selected by default.
        loadLicenceButton.setEnabled(false);
        loadLicenceButton.addActionListener(new com.bradano.embeddedmanager.ProxyToggleButtonListener(this));

        licenceStatusLabel.setText("lic status");
        licenceStatusLabel.setEnabled(false);

        javax.swing.GroupLayout licencePanelLayout = new javax.swing.GroupLayout(licencePanel);
        licencePanel.setLayout(licencePanelLayout);
        licencePanelLayout.setHorizontalGroup(
            licencePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(loadLicenceButton)
            .addComponent(licenceStatusLabel)
        );
        licencePanelLayout.setVerticalGroup(
            licencePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(licencePanelLayout.createSequentialGroup()
                .addComponent(loadLicenceButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(licenceStatusLabel)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout contentPanelLayout = new javax.swing.GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addGroup(contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(contentPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(contentPanelLayout.createSequentialGroup()
                                .addGroup(contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(promptLabel)
                                    .addGroup(contentPanelLayout.createSequentialGroup()
                                        .addGap(10, 10, 10)
                                        .addGroup(contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                            .addComponent(fileRadio)
                                            .addComponent(internetRadio)
                                            .addGroup(contentPanelLayout.createSequentialGroup()
                                                .addGap(21, 21, 21)
                                                .addComponent(keyPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))))
                                .addGap(0, 17, Short.MAX_VALUE))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, contentPanelLayout.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(continueButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(cancelButton))))
                    .addGroup(contentPanelLayout.createSequentialGroup()
                        .addGap(41, 41, 41)
                        .addComponent(licencePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addComponent(promptLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(internetRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(keyPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(fileRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(licencePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 78, Short.MAX_VALUE)
                .addGroup(contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(continueButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // BorderLayout puts the option panel in the centre and the side panel on the west edge.
        getContentPane().add(contentPanel, java.awt.BorderLayout.CENTER);

        sidePanel.setBackground(new java.awt.Color(255, 255, 255));
        sidePanel.setPreferredSize(new java.awt.Dimension(180, 180));

        sideImageLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        sideImageLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bradano/embeddedmanager/img/Insight_2017_160px.png"))); // NOI18N

        sideTextLabel.setText(messages.getString("readkeys2_sidepanel_text"));

        javax.swing.GroupLayout sidePanelLayout = new javax.swing.GroupLayout(sidePanel);
        sidePanel.setLayout(sidePanelLayout);
        sidePanelLayout.setHorizontalGroup(
            sidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sidePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(sidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(sideImageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(sideTextLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        sidePanelLayout.setVerticalGroup(
            sidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sidePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(sideImageLabel)
                .addGap(18, 18, 18)
                .addComponent(sideTextLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(50, Short.MAX_VALUE))
        );

        getContentPane().add(sidePanel, java.awt.BorderLayout.WEST);

        // Sizes the window from the preferred sizes above while the two placeholder label texts
        // are still set.
        pack();
        
        // Load images from resources
        final String imagePath = "img/";
        // Any failure, such as a missing bundle key or a missing image resource, is swallowed. The
        // side image then keeps the icon set during layout, and the window keeps its default icon.
        try{ sideImageLabel.setIcon(new ImageIcon(getClass().getResource(imagePath + messages.getString("sidepanel_image"))) ); }catch(Exception e){}
        try{ setIconImage(new ImageIcon(getClass().getResource(imagePath + messages.getString("app_icon_image"))).getImage()); }catch(Exception e){}
        
        // A single space rather than an empty string keeps each label one text line high, so the
        // layout does not shift when a status or error message later appears.
        licenceStatusLabel.setText(" ");
        keyErrorLabel.setText(" ");
        
        // If we can't contact the internet activation server or we have an error
        // from an existing db then default to using a licence file
        if( AppConfig.licenceServer == null || !AppConfig.connected ){
            // Selecting the file radio fires both radios' item listeners, which enable the licence
            // panel and disable the key panel. Disabling the internet radio then leaves the file
            // option as the only choice.
            fileRadio.setSelected(true);
            internetRadio.setEnabled(false);
        }else{
            // If we have a key from an existing database then autopopulate it
            if( AppConfig.dbArchived ){
                // Continue is enabled here without running validateKeyCode; the pre-filled key is
                // next checked when the field loses focus, a key is released or a radio changes.
                keyField.setText(AppConfig.licenceKey);
                continueButton.setEnabled(true);
            }
        }
        
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
    }

    
    /**
     * Confirmation of what to do if the user tries to close the window via the X button
     */
    final void handleWindowClose(){
        // The window only closes if the user answers Yes in confirmCancel.
        confirmCancel();
    }

    
    final void onKeyFocusLost(){
        // Leaving the field trims and truncates the text and updates Continue and the error label.
        validateKeyCode();
    }

    
    final void onKeyTyped(){
        // Runs the same check as on focus loss, so Continue follows the text as it is typed.
        validateKeyCode();
    }
    
    
    // Ask for confirmation before cancelling, if the user agrees then close the window
    final void confirmCancel(){
        int choice = JOptionPane.showConfirmDialog(this, "<html>The required application configuration steps have not yet been completed. <br/>" +
                                                               "If you abort the installation now the installation will need to be run again. <br/><br/>" +
                                                               "Are you sure you wish to cancel the installation at this stage?",
                                                "Cancel Installation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only YES_OPTION ends the program; No or closing the dialog (CLOSED_OPTION) leaves the
        // window open and the installation waiting.
        if( choice == JOptionPane.YES_OPTION ){
            dispose(); // close the window
            // Exits with status 1 so the cancelled installation ends with a non-zero code.
            System.exit(1);
        }
    }

    
    // User has clicked Continue to the installation. Proceed to show the check and install frame.
    final void proceedToInstall(){
        logger.info("Provider code: {}", AppConfig.providerCode);
        
        // Save the activation key(s) for later use
        if( internetRadio.isSelected() ){
            // Clears any licence stored by an earlier successful file load. The installer then has
            // no file licence when the internet option is chosen, even if the user loaded a file
            // and then switched back.
            AppConfig.licenceInfo = null;
            logger.info("Using an entered key code {}", keyField.getText());
        }else{
            logger.info("Using a licence file with key code {}", keyField.getText());
        }
        
        // Both options store the field text. In file mode this is the activation key that
        // chooseLicenceFile copied into the field.
        AppConfig.licenceKey = keyField.getText();
        
        // The frame is disposed before the install window opens, but its components keep their
        // state, so the radio is still read correctly below.
        dispose(); // close the window
        
        // Create and show the install window
        CheckAndInstallWindow checkAndInstall = new CheckAndInstallWindow();
        // The window is shown before runInstallTask is called, so the install work starts with its
        // window already visible.
        checkAndInstall.setVisible(true);
        
        // Start the install, telling it whether internet activation was chosen
        checkAndInstall.runInstallTask( internetRadio.isSelected() );
    }

    
    final void onLoadLicenceClicked(){
        // A cancelled or failed load sets the flag to false, so a load that had succeeded earlier
        // no longer counts.
        licenceLoaded = chooseLicenceFile();
        // Revalidates because chooseLicenceFile either clears the key field or fills it from the
        // licence.
        validateKeyCode();
    }
    
    
    final void updateKeyPanelState(){
        boolean selected = internetRadio.isSelected();
        // Walks only the direct children of keyPanel, which are the label, field, hint and error
        // label added through its GroupLayout.
        for( Component comp : keyPanel.getComponents() ){
            comp.setEnabled(selected);
        }
        // Revalidates, so that after switching options Continue reflects the rules of the newly
        // chosen option.
        validateKeyCode();
    }
    
    final void updateLicencePanelState(){
        boolean selected = fileRadio.isSelected();
        // Enables or disables the load button and the status label together with the file radio's
        // state.
        for( Component comp : licencePanel.getComponents() ){
            comp.setEnabled(selected);
        }
        // Revalidates, so that switching to the file option disables Continue until a licence has
        // been loaded.
        validateKeyCode();
    }
    
    
    // Enables or disables the Continue button depending on whether the content of the key field is valid.
    // Shows/hides errors as appropriate.
    private void validateKeyCode(){
        // First remove any leading/trailing spaces the user has entered
        if( keyField.getText().trim().length() < keyField.getText().length() ){
            // The text is only rewritten when trimming changes it. For example "  112233ABCDEF "
            // becomes "112233ABCDEF", while text without outer spaces is left untouched.
            keyField.setText(keyField.getText().trim());
        }
        
        // Keys longer than twelve characters are cut to the first twelve. For example
        // "112233ABCDEFXY" becomes "112233ABCDEF" before the format check.
        if( keyField.getText().length() > 12 ){
            keyField.setText(keyField.getText().substring(0,12));
        }
        
        // Check if the entered code is a mac address starting with 112233.
        // If so we assume this is meant to be a 12 character key code.
        boolean valid = (MonitorUtils.isMacAddress(keyField.getText())) && (keyField.getText().startsWith("112233"));
        
        // An empty field always fails here, because an empty string does not start with the
        // required prefix.
        if( valid ){
            keyErrorLabel.setText(" ");
            // A well-formed key is enough for the internet option, but the file option also needs
            // licenceLoaded. A typed key alone therefore cannot continue in file mode.
            continueButton.setEnabled(internetRadio.isSelected() || licenceLoaded);
        }else{
            // Continue is disabled whenever the key is invalid, whichever option is selected.
            continueButton.setEnabled(false);
            keyErrorLabel.setText("Key code invalid");
        }
    }
    

    /**
     * Lets the user pick a licence file, checks it and fills in the key field from it.
     *
     * @return true if a valid licence file was loaded
     */
    private boolean chooseLicenceFile(){
        // The outer try catches any exception not handled inside, for example a null value from
        // the licence or the config, and routes it to the shared invalid-file message at the end.
        try{
            // Create/Configure the dialog
            JFileChooser chooser = new JFileChooser(System.getProperty("user.home") + System.getProperty("file.separator") + "Desktop");
            chooser.setDialogTitle("Load Licence File");
            chooser.setDialogType(JFileChooser.OPEN_DIALOG);
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileFilter(new FileNameExtensionFilter("Licence Files (*.lic)", "lic"));
            chooser.setApproveButtonToolTipText("Load licence file");

            // Show the dialog and wait for the user to choose something
            chooser.setVisible(true);
            // Blocks until the user approves, cancels or closes the chooser.
            int result = chooser.showOpenDialog(this);

            // Cancelling or a chooser error changes only the status label and leaves the key field
            // as it was. The caller then sets licenceLoaded to false, so Continue stays disabled
            // in file mode.
            if (result != JFileChooser.APPROVE_OPTION) {
                licenceStatusLabel.setText("No file selected");
                return false;
            }
            // A file was selected, check it
            File licenceFile = chooser.getSelectedFile();

            // The field is cleared before parsing, so every failing path below leaves it empty and
            // validateKeyCode then disables Continue.
            keyField.setText("");
            try {
                // A file that cannot be parsed raises LicenceException, which is handled by the
                // inner catch below.
                Licence licence = Licence.load(licenceFile);
                
                // Check the provider code matches the expected value
                if( ! licenceFile.getName().toLowerCase( Locale.ROOT )
                                 .startsWith(AppConfig.providerCode.toLowerCase(Locale.ROOT) + "_")){
                    // The provider check uses the file name, not the parsed licence. With provider
                    // code "AB", "ab_site.lic" passes, while "abc_site.lic" fails because the name
                    // must begin with "ab_". Locale.ROOT keeps the lower-casing independent of the
                    // user's locale.
                    String msg = "Provider code of the supplied licence file is incorrect.";
                    logger.warn("Provider code from licence file {} does not match expected value {}",
                                licenceFile.getName(), AppConfig.providerCode);
                    licenceStatusLabel.setText("Wrong provider code");
                    JOptionPane.showMessageDialog(this, msg, "Invalid Licence File", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                
                // Check the licence hasn't expired
                if( licence.getExpiryDate().before(new Date()) ){
                    // A licence passes only when its expiry instant is later than the current
                    // time.
                    logger.warn("Licence loaded from file {} has already expired (expiry {})",
                                licenceFile.getName(), licence.formatExpiryDate());
                    licenceStatusLabel.setText("Licence expired");
                    JOptionPane.showMessageDialog(this, "This licence has expired.", "Invalid Licence File", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                
                // Store the licence info
                AppConfig.licenceInfo = licence;
                // Insert the activation key from the licence file into the field
                keyField.setText(licence.getActivationKey());
                
                // The status reports success before the copy below, and a failed copy does not
                // change it.
                licenceStatusLabel.setText("Licence file loaded successfully.");
                
                // Attempt to copy the licence file to the /lic folder. If this fails then just carry on.
                File destFile = new File(AppConfig.installDir + FILE_SEPARATOR + "lic" + FILE_SEPARATOR + "licence.lic");
                try{
                    // Called without copy options, Files.copy throws if licence.lic already exists
                    // or the lic folder is missing. Both are IOExceptions that are only logged,
                    // and the load still counts as successful.
                    Files.copy(licenceFile.toPath(), destFile.toPath());
                }catch(IOException ios){
                    logger.warn("Error copying licence file to 'lic' folder " + ios.getMessage());
                }
                
                return true;
            } catch (LicenceException licE) {
                // After logging, control falls through to the shared failure message below.
                logger.warn("Error parsing licence file " + licE.getMessage());
            }
        }catch(Exception e){
            logger.warn("Error processing licence file", e);
        }
        // Reached by a parse failure or by any exception caught by the outer try. The checks that
        // fail on provider code or expiry return earlier with their own messages.
        JOptionPane.showMessageDialog(this, "The supplied licence file is not valid.", "Invalid Licence File", JOptionPane.WARNING_MESSAGE);
        licenceStatusLabel.setText("Licence invalid");
        return false;
    }

}
