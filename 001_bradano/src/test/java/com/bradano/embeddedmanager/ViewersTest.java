package com.bradano.embeddedmanager;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ViewersTest {

  /** Runs save on the event thread and answers its file dialog with the given file. */
  private static void saveAs(Runnable save, File file) throws Exception {
    SwingUtilities.invokeLater(save);
    JDialog dialog = AdminFixture.awaitDialog(JFileChooser.class);
    AdminFixture.onEdt(() -> {
      JFileChooser chooser = AdminFixture.find(dialog, JFileChooser.class, null);
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
    AdminFixture.onEdt(() -> {});
  }

  @Test
  void reportAndTextViewersSaveAndHelpShowsTheSyntax() throws Exception {
    AdminFixture.installDir();
    AdminFixture.update("INSERT INTO device_list(internal_id,zone,type,hostname,ip_address,mfr_serial) VALUES(601,'Lab','Phaser','p6','10.6.6.6','SER601')");
    AdminFixture.update("INSERT INTO mon_log(mod_name,comment,updated) VALUES('AU','Version changed',CURRENT_TIMESTAMP)");
    ManagerFrame f = AdminFixture.openFrame();
    File dir = Files.createTempDirectory("viewers").toFile();

    AdminFixture.onEdt(f::onWAction);
    HtmlReportViewer report = AdminFixture.await(HtmlReportViewer.class);
    saveAs(report::saveOutput, new File(dir, "devices"));
    String html = Files.readString(new File(dir, "devices.html").toPath());
    assertTrue(html.contains("SER601") && html.contains("10.6.6.6"), html);

    AdminFixture.onEdt(f::onYAction);
    TextResultViewer log = AdminFixture.await(TextResultViewer.class);
    saveAs(log::saveOutput, new File(dir, "log"));
    assertTrue(Files.readString(new File(dir, "log.txt").toPath()).contains("AU Version changed"));

    AdminFixture.onEdt(ManagerFrame::onAaAction);
    HelpFrame help = AdminFixture.await(HelpFrame.class);
    assertTrue(AdminFixture.find(help, JTextArea.class, null).getText().contains("restart discovery"));
    AdminFixture.onEdt(() -> {
      report.dispose();
      log.dispose();
      help.dispose();
      f.onWindowClosing();
    });
  }
}
