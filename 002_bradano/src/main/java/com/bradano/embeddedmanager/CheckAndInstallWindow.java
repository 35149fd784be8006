package com.bradano.embeddedmanager;

import java.net.InetAddress;
import java.net.Proxy;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.http.HttpSettings;
import com.bradano.http.ProxySettings;
import com.bradano.licence.LicenceRequest;
import com.bradano.licence.LicenceServerChecker;
import com.bradano.licence.LogSink;
import com.bradano.licence.RequestType;

/**
 * Window that runs the installation steps and shows their progress.
 */
public class CheckAndInstallWindow extends JFrame {

    /**
     * Logger
     */
    final static Logger LOG = LoggerFactory.getLogger(CheckAndInstallWindow.class);

    /**
     *  Verbose logging flag
     */
    static boolean verboseLogging = false;

    /**
     * Record install result
     */
    boolean installSucceeded = false;

    /** Configuration has been activated. */
    boolean activated = false;

    /** Update configuration only, do not run the installer. */
    boolean checkOnly = false;

    /**
     *  Resources for localisation
     */
    private java.util.ResourceBundle messages = Main.getResourceBundle();

    /**
     * Creates new form CheckAndInstallWindow
     */
    public CheckAndInstallWindow() {

        initComponents();

        // Relative to this class's package, so the images are looked up under
        // com/bradano/embeddedmanager/img/ on the classpath.
        String cobrandPath = "img/";

        // A missing bundle key throws MissingResourceException, and a missing image gives a null
        // URL that ImageIcon rejects. Either way the logo set in initComponents stays.
        try {
            logoLabel.setIcon(
                    new javax.swing.ImageIcon(
                            getClass().getResource(
                                    cobrandPath
                                    + messages.getString("sidepanel_image"))));
        } catch (Exception iex) {
            // a missing image is ignored
        }

        // window icon
        try {
            this.setIconImage(
                    new javax.swing.ImageIcon(
                            getClass().getResource(
                                    cobrandPath
                                    + messages.getString("app_icon_image")))
                    .getImage());
        } catch (Exception iex) {
            // a missing image is ignored
        }

        // This runs after pack() in initComponents, so the final size is known. A null argument
        // centres the window on the screen.
        this.setLocationRelativeTo(null);
    }

    /**
     * Runs the install task in a background worker.
     *
     * @param checkOnlyVal true only to update configuration, do not run the installer
     */
    final void runInstallTask(boolean checkOnlyVal) {

        // Cleared at the start of every run. RetryListener sets it to true just before it opens
        // the next window.
        AppConfig.dbArchived = false;
        checkOnly = checkOnlyVal;

        // A new worker is made on each call because a SwingWorker runs only once.
        InstallTask task = new InstallTask(this);
        task.execute();
    }

    /**
     * Instantiate components and define the gui layout
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        sidePanel = new javax.swing.JPanel();
        logoLabel = new javax.swing.JLabel();
        sidePanelText = new javax.swing.JLabel();
        mainPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        logScrollPane = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();
        finishButton = new javax.swing.JButton();
        retryButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // The title-bar close does nothing by itself. WindowCloseHandler passes it to closeWindow,
        // which exits only once Finish is enabled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(messages.getString("checkandinstall_window_title"));
        addWindowListener(new WindowCloseHandler(this));

        sidePanel.setBackground(new java.awt.Color(255, 255, 255));
        sidePanel.setPreferredSize(new java.awt.Dimension(180, 180));

        logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        logoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/bradano/embeddedmanager/img/Insight_2017_160px.png"))); // NOI18N

        sidePanelText.setText(messages.getString("checkandinstall_sidepanel_text")); // NOI18N

        final javax.swing.GroupLayout sidePanelLayout = new javax.swing.GroupLayout(sidePanel);
        sidePanel.setLayout(sidePanelLayout);
        sidePanelLayout.setHorizontalGroup(
            sidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sidePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(sidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(sidePanelText, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(logoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE))
                .addContainerGap())
        );
        sidePanelLayout.setVerticalGroup(
            sidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(sidePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(logoLabel)
                .addGap(18, 18, 18)
                .addComponent(sidePanelText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(170, Short.MAX_VALUE))
        );

        getContentPane().add(sidePanel, java.awt.BorderLayout.WEST);

        statusLabel.setText("Checking prerequisites and configuring the system...");

        logArea.setEditable(false);
        logArea.setColumns(20);
        // Two points smaller than the default font, e.g. 12 pt becomes 10 pt.
        logArea.setFont(logArea.getFont().deriveFont(logArea.getFont().getSize()-2f));
        logArea.setRows(5);
        logScrollPane.setViewportView(logArea);

        finishButton.setText("Finish");
        // All three buttons start disabled, so the window cannot be finished, retried or cancelled
        // until one of them is enabled.
        finishButton.setEnabled(false);
        finishButton.addActionListener(new FinishListener(this));

        retryButton.setText("Retry");
        retryButton.setEnabled(false);
        retryButton.addActionListener(new RetryListener(this));

        cancelButton.setText("Cancel Install");
        cancelButton.setEnabled(false);
        cancelButton.addActionListener(new CancelListener(this));

        final javax.swing.GroupLayout mainPanelLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(mainPanelLayout.createSequentialGroup()
                        .addComponent(statusLabel)
                        .addGap(0, 247, Short.MAX_VALUE))
                    .addComponent(logScrollPane)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mainPanelLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(retryButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(finishButton)))
                .addContainerGap())
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(logScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(mainPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(finishButton)
                    .addComponent(retryButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        // Sizes the frame from the preferred sizes. This must happen before setLocationRelativeTo
        // in the constructor.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    /**
     * Button to cancel the installation
     */
    javax.swing.JButton cancelButton;
    /**
     * Button to close the installer program
     */
    javax.swing.JButton finishButton;
    /**
     * Area to display a log of the setup stages.
     */
    javax.swing.JTextArea logArea;
    /**
     * Panel holding the status label, the log and the buttons.
     */
    private javax.swing.JPanel mainPanel;
    /**
     * Label showing the current status.
     */
    javax.swing.JLabel statusLabel;
    /**
     * Button to re-try the installation.
     */
    javax.swing.JButton retryButton;
    /**
     * Label showing the product logo.
     */
    private javax.swing.JLabel logoLabel;
    /**
     * Scroll pane for the log area.
     */
    private javax.swing.JScrollPane logScrollPane;
    /**
     * Panel on the left side showing product logo and text.
     */
    private javax.swing.JPanel sidePanel;
    /**
     * Text in side panel.
     */
    private javax.swing.JLabel sidePanelText;
    // End of variables declaration//GEN-END:variables

    /**
     * Tries to get the IP of the host machine
     *
     * @return String array containing the octets
     */
    static String[] getLocalHostIpOctets() {

        // Stays null when the address cannot be read, and null is returned. Callers must handle
        // that.
        String[] octets = null;
        try {

            final String ip = InetAddress.getLocalHost().getHostAddress();
            LOG.info("Localhost IP is " + ip);
            if (ip != null) {
                octets = ip.split("[.]");

            }

        } catch (Exception ex) {
            LOG.warn("Error getting LocalHostIPOctets", ex);
        }

        return octets;
    }

    /**
     * Logs a line and adds it to the log area on the event dispatch thread.
     *
     * @param logLine line to add
     */
    void appendLog(String logLine) {

        // Every line also goes to the logger, whether or not the window is showing.
        LOG.info(logLine);
        final Runnable logAppender = new LogAppender(this, logLine);

        // Swing components may only be changed on the event dispatch thread. From a worker thread
        // the append is queued; on that thread the line is added at once.
        if (SwingUtilities.isEventDispatchThread()) {
            logAppender.run();

        } else {
            SwingUtilities.invokeLater(logAppender);
        }

    }



    /**
     * Checks connectivity to the licence server and records activation on
     * success.
     *
     * @return true if the check succeeded.
     */
    final boolean runInstall() {

        // activated is only ever set to true here and never cleared. RetryListener uses it to
        // choose the next window.
        final boolean success = activateOnline(new InstallCheck(this));

        if (success) {
            activated = true;
        }

        return success;
    }

    /**
     * Tests connectivity to the configured licence server.
     *
     * @param logSink Logging for operations 
     * @return result of the server check, false if no licence server is set.
     */
    public static boolean activateOnline(LogSink logSink) {

        boolean licenceOk = false;

        // With a null or empty server address no connection is tried, and the result is false.
        if (AppConfig.licenceServer != null && AppConfig.licenceServer.length() > 0) {

            final HttpSettings serverSettings = new HttpSettings();
            serverSettings.setHost(AppConfig.licenceServer);

            // Defaults to no proxy and stores it back into AppConfig, so later calls such as
            // activateWithConfig get the same config.
            if (AppConfig.connectionConfig == null) {
                AppConfig.connectionConfig = new ProxySettings(null, 0, Proxy.Type.DIRECT);
            }

            serverSettings.setProxy(AppConfig.connectionConfig);

            licenceOk = LicenceServerChecker.testConnection(
                    serverSettings, logSink);
        }

        return licenceOk;
    }

    /**
     * Validates the configured licence with the licence server.
     *
     * @return true if the licence validates OK
     */
    final boolean runInstallAlternate() {

        final boolean success = activateWithConfig(new InstallCheck(this));

        return success;
    }

    /**
     * Tries to activate the configured licence
     *
     * @param logSink Logging for operations
     * @return true if licences validates OK
     */
    public static boolean activateWithConfig(LogSink logSink) {

        // Uses AppConfig as it stands. Unlike activateOnline, it adds no no-proxy default and
        // makes no check for an empty server address.
        final HttpSettings serverSettings = new HttpSettings();
        serverSettings.setHost(AppConfig.licenceServer);
        serverSettings.setUsername(AppConfig.evalUser);
        serverSettings.setPassword(AppConfig.evalPassword);
        serverSettings.setProxy(AppConfig.connectionConfig);

        final LicenceRequest licenceRequest = new LicenceRequest();

        // The configured key is sent as an activation key request.
        licenceRequest.setKeyAndType(
                AppConfig.licenceKey,
                RequestType.ACTIVATION_KEY);

        licenceRequest.setProvider(AppConfig.providerCode);
        licenceRequest.setEmail(AppConfig.contactEmail);
        licenceRequest.setVersion(AppConfig.version);

        final boolean success = LicenceServerChecker.validateLicence(
                serverSettings, licenceRequest, logSink);

        return success;
    }

    /**
     * Disposes the window and exits the installer program with the install result
     */
    final void exitInstaller() {

        // Exit status is 0 on success and -1 otherwise. CancelListener exits with 1, so a cancel
        // can be told apart from a failed install.
        this.dispose();

        if (installSucceeded) {

            LOG.info("Exit with success");
            System.exit(0);
        } else {
            LOG.info("Exit with fail");
            System.exit(-1);
        }

    }

    /**
     * Attempts to close the window via the GUI controls
     */
    final void closeWindow() {

        // is finish enabled?
        if (finishButton.isEnabled()) {
            // Does nothing while Finish is disabled, so a close request during the install is
            // dropped.
            exitInstaller();
        }
    }


}
