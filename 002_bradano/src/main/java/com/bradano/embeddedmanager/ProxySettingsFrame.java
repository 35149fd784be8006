package com.bradano.embeddedmanager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.net.Proxy;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bradano.http.ProxySettings;

/**
 * Tests the connection to the licence server and lets the user set the web proxy used to reach
 * it. The window is shown only when the test fails or -forceProxyDisplay is given; otherwise the
 * installer goes straight on to the licence activation window.
 */
public class ProxySettingsFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(ProxySettingsFrame.class);

    private final JCheckBox useProxyBox = new JCheckBox("Connect through a proxy server");
    private final JComboBox<Proxy.Type> typeBox = new JComboBox<>(new Proxy.Type[] {Proxy.Type.HTTP, Proxy.Type.SOCKS});
    private final JTextField hostField = new JTextField(20);
    private final JTextField portField = new JTextField(6);
    private final JTextField userField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JTextArea statusArea = new JTextArea(8, 50);
    final JButton testButton = new JButton("Test Connection");
    final JButton continueButton = new JButton("Continue");

    /**
     * Runs the connection test with the current settings (no proxy by default) and records the
     * result in AppConfig.connected. Shows the proxy settings window when the test fails or
     * AppConfig.forceProxyDisplay is set, else opens the licence activation window.
     */
    public static void startConnectionTest() {
        final StringBuilder messages = new StringBuilder();
        AppConfig.connected = CheckAndInstallWindow.activateOnline(message -> {
            log.info(message);
            messages.append(message).append('\n');
        });

        if (!AppConfig.connected || AppConfig.forceProxyDisplay) {
            ProxySettingsFrame frame = new ProxySettingsFrame();
            frame.statusArea.setText(messages.toString());
            frame.setVisible(true);
        } else {
            new LicenceActivationFrame().setVisible(true);
        }
    }

    public ProxySettingsFrame() {
        setTitle("Licence Server Connection");
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                confirmCancel();
            }
        });
        try {
            setIconImage(new ImageIcon(getClass().getResource("img/" + Main.getResourceBundle().getString("app_icon_image"))).getImage());
        } catch (Exception ex) {
            // a missing icon is ignored
        }

        JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("Proxy type:"));
        fields.add(typeBox);
        fields.add(new JLabel("Proxy host:"));
        fields.add(hostField);
        fields.add(new JLabel("Proxy port:"));
        fields.add(portField);
        fields.add(new JLabel("Proxy user (optional):"));
        fields.add(userField);
        fields.add(new JLabel("Proxy password (optional):"));
        fields.add(passwordField);

        JPanel settings = new JPanel(new BorderLayout(5, 5));
        settings.add(new JLabel("<html>The installer tests its connection to the licence server " + AppConfig.licenceServer
                + ".<br/>If your network reaches the internet through a web proxy, enter its details and test again.</html>"), BorderLayout.NORTH);
        settings.add(useProxyBox, BorderLayout.CENTER);
        settings.add(fields, BorderLayout.SOUTH);

        statusArea.setEditable(false);
        statusArea.setLineWrap(true);

        JButton cancelButton = new JButton("Cancel Install");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(testButton);
        buttons.add(continueButton);
        buttons.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(settings, BorderLayout.NORTH);
        content.add(new JScrollPane(statusArea), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(content);

        // Show the proxy currently in use
        ProxySettings current = AppConfig.connectionConfig;
        if (current != null && current.isEnabled()) {
            useProxyBox.setSelected(true);
            typeBox.setSelectedItem(current.getType());
            hostField.setText(current.getHost());
            portField.setText(String.valueOf(current.getPort()));
            if (current.hasCredentials()) {
                userField.setText(current.getUsername());
                passwordField.setText(String.valueOf(current.getPassword()));
            }
        }
        useProxyBox.addItemListener(e -> updateFields());
        testButton.addActionListener(e -> runTest());
        continueButton.addActionListener(e -> proceed());
        cancelButton.addActionListener(e -> confirmCancel());
        updateFields();

        pack();
        setLocationRelativeTo(null);
    }

    private void updateFields() {
        for (java.awt.Component comp : new java.awt.Component[] {typeBox, hostField, portField, userField, passwordField}) {
            comp.setEnabled(useProxyBox.isSelected());
        }
    }

    /**
     * Stores the entered proxy in AppConfig.connectionConfig.
     *
     * @return false, with a message in the status area, when the proxy host or port is not valid
     */
    private boolean applySettings() {
        if (!useProxyBox.isSelected()) {
            AppConfig.connectionConfig = new ProxySettings(null, 0, Proxy.Type.DIRECT);
            return true;
        }
        int port;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException ex) {
            port = 0;
        }
        if (hostField.getText().trim().isEmpty() || port <= 0 || port > 65535) {
            statusArea.setText("Enter the proxy host and a port number between 1 and 65535.\n");
            return false;
        }
        AppConfig.connectionConfig = new ProxySettings(hostField.getText().trim(), port, (Proxy.Type) typeBox.getSelectedItem(),
                userField.getText().trim(), passwordField.getPassword());
        return true;
    }

    /**
     * Tests the connection with the entered settings in the background, showing its messages.
     */
    private void runTest() {
        if (!applySettings()) {
            return;
        }
        statusArea.setText("");
        testButton.setEnabled(false);
        continueButton.setEnabled(false);
        new SwingWorker<Boolean, String>() {
            @Override
            protected Boolean doInBackground() {
                return CheckAndInstallWindow.activateOnline(message -> publish(message));
            }

            @Override
            protected void process(java.util.List<String> messages) {
                for (String message : messages) {
                    statusArea.append(message + "\n");
                }
            }

            @Override
            protected void done() {
                try {
                    AppConfig.connected = get();
                } catch (Exception ex) {
                    AppConfig.connected = false;
                }
                statusArea.append(AppConfig.connected ? "Connection OK. Click Continue.\n"
                        : "Connection failed. You can still continue and activate with a licence file.\n");
                testButton.setEnabled(true);
                continueButton.setEnabled(true);
            }
        }.execute();
    }

    /**
     * Goes on to the licence activation window; without a connection it offers the licence file
     * only.
     */
    private void proceed() {
        if (!applySettings()) {
            return;
        }
        dispose();
        new LicenceActivationFrame().setVisible(true);
    }

    private void confirmCancel() {
        int choice = JOptionPane.showConfirmDialog(this, "<html>The required application configuration steps have not yet been completed. <br/>"
                + "If you abort the installation now the installation will need to be run again. <br/><br/>"
                + "Are you sure you wish to cancel the installation at this stage?",
                "Cancel Installation", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice == JOptionPane.YES_OPTION) {
            dispose();
            System.exit(1);
        }
    }
}
