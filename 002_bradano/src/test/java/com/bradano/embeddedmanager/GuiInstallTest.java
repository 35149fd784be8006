package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bradano.standin.LicenceServerStandIn;

/**
 * The GUI install from Main, in this JVM, against the refusing licence server stand-in on port 80.
 */
class GuiInstallTest {

    static {
        // keeps derby.log out of the module folder
        System.setProperty("derby.system.home", System.getProperty("java.io.tmpdir"));
    }

    @Test
    void guiInstallEndsWithTheRefusalShown(@TempDir Path dir) throws Exception {
        LicenceServerStandIn server = LicenceServerStandIn.start(80);
        try {
            Main.main(new String[] {"-u:127.0.0.1", "-d:" + dir, "-forceProxyDisplay"});

            InstallWindow install = showing(InstallWindow.class);
            type(find(install, JTextField.class, Component::isShowing), "acme");
            click(install, "Continue");

            ProxySettingsFrame proxy = showing(ProxySettingsFrame.class);
            assertTrue(find(proxy, JTextArea.class, a -> true).getText().contains("Successfully contacted licence server http://127.0.0.1:80"));
            click(proxy, "Continue");

            LicenceActivationFrame activation = showing(LicenceActivationFrame.class);
            type(find(activation, JTextField.class, f -> true), "112233000123");
            click(activation, "Continue");

            CheckAndInstallWindow check = showing(CheckAndInstallWindow.class);
            for (int i = 0; i < 300 && !check.retryButton.isEnabled(); i++) {
                Thread.sleep(100);
            }
            assertTrue(check.retryButton.isEnabled());
            assertTrue(check.logArea.getText().contains("Licence validation error: " + LicenceServerStandIn.REFUSAL), check.logArea.getText());
            assertFalse(check.finishButton.isEnabled());
            assertFalse(Files.exists(dir.resolve("db")));
        } finally {
            server.stop();
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        }
    }

    @Test
    void withoutConnectionOnlyTheLicenceFileIsOffered(@TempDir Path dir) throws Exception {
        try {
            // nothing answers at -u
            Main.main(new String[] {"-c:acme", "-u:127.0.0.1", "-d:" + dir});

            ProxySettingsFrame proxy = showing(ProxySettingsFrame.class);
            assertTrue(find(proxy, JTextArea.class, a -> true).getText().contains("http://127.0.0.1:80"));
            assertFalse(AppConfig.connected);
            click(proxy, "Continue");

            LicenceActivationFrame activation = showing(LicenceActivationFrame.class);
            assertFalse(find(activation, JRadioButton.class, b -> b.getText().contains("via the internet")).isEnabled());
            assertTrue(find(activation, JRadioButton.class, b -> b.getText().contains("licence file")).isSelected());
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        }
    }

    private static <T extends Window> T showing(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(100);
        }
        return fail(type.getSimpleName() + " not shown");
    }

    private static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && test.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets the text and lets the field's key listeners see it, as typing does. */
    private static void type(JTextField field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            for (KeyListener listener : field.getKeyListeners()) {
                listener.keyReleased(null);
            }
        });
    }

    private static void click(Container container, String text) throws Exception {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
        assertTrue(button.isEnabled(), text);
        SwingUtilities.invokeAndWait(button::doClick);
    }
}
