/*
 * Resets this installation onto a freshly issued licence. A licence is fetched from the licence
 * server using the submitted form values, and its XMPP account is test-logged-in. The current DB
 * backups and licence files are then moved into a timestamped archive folder, and the original
 * licence server URL, provider code and licence are cached from the DB. Finally the new values are
 * written, and the alert, toner monitor and store-and-forward tables are cleared; if a write
 * fails, the cached values are written back. Progress and errors go both to the PagedMessage and
 * to the log.
 */
package com.bradano.f.reset;

import com.bradano.command.DatabaseUpgrader;
import com.bradano.command2.PagedMessage;
import com.bradano.command2.XmppRelay;
import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.bradano.http.HttpSettings;
import com.bradano.e.licence.Licence;
import com.bradano.e.licence.LicenceChecker;
import com.bradano.e.licence.LicenceException;
import com.bradano.e.licence.LicenceRequest;
import com.bradano.e.licence.LicenceServerResponse;
import com.bradano.e.licence.LicenceStatus;
import com.bradano.e.licence.LicenceType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.proxy.ProxyInfo.ProxyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalReset {
	private static final Logger log = LoggerFactory.getLogger(PortalReset.class);

	/**
	 * Original licence server URL, provider code and licence, filled by cacheOriginalSettings and
	 * read by the rollback methods, so they only hold meaningful values after caching has run on
	 * this instance.
	 */
	private String licenceServerUrl;
	private String providerCode;
	private Licence licence;


	/**
	 * Form keys used are "ls" (optional licence server host), "lk" (licence key) and "lpc"
	 * (provider code). Every path returns true, so success or failure is reported only through
	 * msg; testOnly stops after the licence and XMPP checks, before any file or DB change.
	 */
	public final boolean reset(LicenceManager lm, PagedMessage msg, Map map, boolean testOnly)
	{
		// Extract the licence from the form, and check that we can contact the XMPP relay
		Licence licence = obtainLicence(lm, msg, map);
		if (!(licence != null))
		{
			msg.appendLine("Reset failed, unable to obtain licence");
			return true;
		}

		boolean xmppOk = testXmppConnection(lm, msg, licence);
		if (!xmppOk)
		{
			msg.appendLine("Reset failed, unable to establish an XMPP connection");
			return true;
		}

		if (testOnly)
		{
			msg.appendLine("Portal reset connectivity tests successfully completed");
			return true;
		}

		// Create a directory for the archive
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm");
		// The folder name has minute resolution, so a second reset within the same minute finds
		// the folder already present and fails at the mkdir check below.
		StringBuilder archiveDirName = new StringBuilder();
		archiveDirName.append(LicenceManager.homeDir).append(LicenceManager.fileSeparator);
		archiveDirName.append("archive - ").append(format.format(new Date()));
		PagedMessage page2;
		(page2 = msg).appendLine("Creating archive directory " + archiveDirName.toString());
        File file;
		// The folder is created only if it does not already exist; an existing folder sends
		// control to the failure branch and the monitor is not restarted.
		if (!(file = new File(archiveDirName.toString())).exists() && file.mkdir())
		{
			File archiveDir = file;
			// Both archive steps always run, even if the first one fails
			boolean backupsArchived = archiveDbBackups(lm, msg, archiveDir);
			boolean licenceArchived = archiveLicenceFile(lm, msg, archiveDir);
			// Returning here skips the DB updates and the monitor restart, although files moved
			// before the failure stay in the archive folder.
			if (!backupsArchived || !licenceArchived)
			{
				return true;
			}

			// Update DB settings
			Statement ps;
			if ((ps = lm.getStatement()) != null) {
				// Caching must succeed before any update, because the rollback methods write these
				// cached fields back.
				if (cacheOriginalSettings(ps)) {
					boolean r1 = true;

					// With no "ls" key the URL update is skipped, r1 stays true, and
					// rollbackLicenceServer later does nothing because it receives null.
					if (map.containsKey("ls")) {
						r1 = updateLicenceServerUrl(msg, (String) map.get("ls"), ps);
					}

					if (r1) {
						if (updateProviderCode(msg, (String) map.get("lpc"), ps)) {
							if (saveLicence(msg, licence, ps)) {
								clearAlertTable(msg, ps);
								clearTonerMonitorTable(msg, ps);
								clearStoreAndForwardTable(msg, ps);
							} else {
								// Rollback runs in the reverse order of the updates: licence, then
								// provider code, then licence server.
								rollbackLicence(msg, ps);
								rollbackProviderCode(msg, ps);
								rollbackLicenceServer(msg, (String) map.get("ls"), ps);
							}
						} else {
							msg.appendLine("Reset failed, unable to update provider code in DB");
							rollbackLicenceServer(msg, (String) map.get("ls"), ps);
						}
					} else {
						msg.appendLine("Reset failed, unable to update licence server in DB");
					}
				} else {
					msg.appendLine("Reset failed, unable to cache original settings");
				}
			}
			else {
				msg.appendLine("Reset failed, unable to get a DB connection");
			}

			// Restart the monitor
            msg.append("Restarting monitor");
            // Restart happens after DB work whether that work succeeded or not, as long as
            // archiving succeeded.
            msg.flush();
            MonitorUtils.restartDca(lm);
		}
		else
        {
            msg.appendLine("Reset failed, unable to create archive directory");
        }

		return true;
	}

	/**
	 * Writes back the licence cached by cacheOriginalSettings, not the newly obtained one, reusing
	 * the same saveToDatabase path as saveLicence.
	 */
	private void rollbackLicence(PagedMessage msg, Statement ps) {
		msg.appendLine("Attempting to rollback licence");
		try {
			licence.saveToDatabase(ps);
			msg.appendLine("Licence rollback completed.");
		} catch (Exception e) {
			log.error("Unable to rollback licence", e);
			msg.appendLine("Unable to rollback licence " + e.getMessage());
		}
	}

	private void rollbackProviderCode(PagedMessage msg, Statement ps) {
		msg.appendLine("Attempting provider code rollback");
		if (updateProviderCode(msg, providerCode, ps))
        {
            msg.appendLine("Provider code rollback completed");
        }
		else
        {
            msg.appendLine("Provider code rollback failed");
        }
	}

	/**
	 * newUrl is the value from the form; when it equals the cached URL the DB already holds the
	 * original, so no write is needed.
	 */
	private void rollbackLicenceServer(PagedMessage msg, String newUrl, Statement ps) {
		// Only roll back when a new licence server was supplied and differs from the original
		if (newUrl != null && !newUrl.equals(licenceServerUrl)) {
			msg.appendLine("Attempting licence server rollback");
			if (updateLicenceServerUrl(msg, licenceServerUrl, ps))
            {
                msg.appendLine("Licence server rollback completed");
            }
			else
            {
                msg.appendLine("Licence server rollback failed");
            }
		}
	}

	/**
	 * Any exception from saveToDatabase becomes a false result, which makes reset run all three
	 * rollbacks.
	 */
	private static boolean saveLicence(PagedMessage msg, Licence licence, Statement ps) {
		try {
			licence.saveToDatabase(ps);
			msg.appendLine("New licence saved to DB");
			return true;
		} catch (Exception e) {
			log.error("Unable to save new licence", e);
			msg.appendLine("Unable to save new licence " + e.getMessage());
			return false;
		}
	}

	/**
	 * The three clear methods report failures but return nothing, so a failed delete does not stop
	 * the others or trigger rollback.
	 */
	private static void clearStoreAndForwardTable(PagedMessage msg, Statement ps) {
		msg.appendLine("Clearing store and forward table");
		try {
			String sql = "DELETE FROM SANDF";
			ps.executeUpdate(sql);
		} catch (Exception e) {
			log.error("Failed to clear store and forward table", e);
			msg.appendLine("Error clearing store and forward table " + e.getMessage());
		}
	}

	private static void clearTonerMonitorTable(PagedMessage msg, Statement ps) {
		msg.appendLine("Clearing toner monitor table");
		try {
			String sql = "DELETE FROM TONER_MONITOR";
			ps.executeUpdate(sql);
		} catch (Exception e) {
			log.error("Failed to clear toner monitor table", e);
			msg.appendLine("Error clearing toner monitor table " + e.getMessage());
		}
	}

	private static void clearAlertTable(PagedMessage msg, Statement ps) {
		msg.appendLine("Clearing alert table");
		try {
			String sql = "DELETE FROM ALERTS";
			ps.executeUpdate(sql);
		} catch (Exception e) {
			log.error("Failed to clear alert table", e);
			msg.appendLine("Error clearing alert table " + e.getMessage());
		}
	}

	/**
	 * The UPDATE has no WHERE clause, so every row of WEB_ACCESS receives the new URL; the
	 * prepared statement comes from the connection behind ps and is closed by try-with-resources.
	 */
	private static boolean updateLicenceServerUrl(PagedMessage msg, String licenceServerUrl, Statement ps) {
		msg.appendLine("Updating licence server URL");
		String sql = "UPDATE WEB_ACCESS SET URL = ?";
		try (PreparedStatement update = ps.getConnection().prepareStatement(sql)) {
			update.setString(1, licenceServerUrl);
			update.executeUpdate();
			return true;
		} catch (Exception e) {
			log.error("Failed to update licence server URL in DB {}", licenceServerUrl, e);
			msg.appendLine("Error updating licence server " + e.getMessage());
			return false;
		}
	}

	/**
	 * Like the URL update, this sets CUSTOMER on every row of CUST_CODE; it is also reused by
	 * rollbackProviderCode with the cached code.
	 */
	private static boolean updateProviderCode(PagedMessage msg, String providerCode, Statement ps) {
		msg.appendLine("Updating provider code");
		String sql = "UPDATE CUST_CODE SET CUSTOMER = ?";
		try (PreparedStatement update = ps.getConnection().prepareStatement(sql)) {
			update.setString(1, providerCode);
			update.executeUpdate();
			return true;
		} catch (Exception e) {
			log.error("Failed to update provider code in DB {}", providerCode, e);
			msg.appendLine("Error updating provider code " + e.getMessage());
			return false;
		}
	}

	/**
	 * Only the first row of each query is read; if a table has no rows the matching field keeps
	 * its previous value (null on a new instance) and caching still reports success. Any SQL
	 * failure returns false before later fields are read.
	 */
	private boolean cacheOriginalSettings(Statement ps) {
		// Cache licence server
		try (ResultSet rs = ps.executeQuery("SELECT url FROM web_access")) {
			if (rs.next()) {
				licenceServerUrl = rs.getString("url");
			}
		} catch (SQLException e) {
			log.error("Unable to cache original licence server", e);
			return false;
		}

		// Cache provider code
		try (ResultSet rs = ps.executeQuery("SELECT customer FROM cust_code")) {
			if (rs.next()) {
				providerCode = rs.getString("customer");
			}
		} catch (SQLException e) {
			log.error("Unable to cache original provider code", e);
			return false;
		}

		// Cache licence
		try {
			licence = Licence.loadFromDatabase(ps);
			return true;
		} catch (SQLException | LicenceException e) {
			log.error("Unable to cache original licence", e);
			return false;
		}
	}

	/**
	 * Returns null when the server answers anything other than UPDATE or throws a
	 * LicenceException; other exceptions are not caught here and propagate to reset.
	 */
	private static Licence obtainLicence(LicenceManager lm, PagedMessage msg, Map map) {
		Licence licence = null;
		try {
			HttpSettings settings;
			// A supplied "ls" value replaces the default licence server host; the same value is
			// later written to the DB.
			if (map.containsKey("ls")) {
                HttpSettings proxyConfig;
                (proxyConfig = new HttpSettings()).setHost((String) map.get("ls"));
                settings = proxyConfig;
			}
			else{
                HttpSettings proxyConfig2;
                (proxyConfig2 = new HttpSettings()).setHost(LicenceManager.licenceServerHost);
                settings = proxyConfig2;
            }
			settings.setUsername("evaluser");
			settings.setPassword("<licence-server-password>");
			settings.setProxy(lm.getProxyConfig());
			LicenceRequest lr = new LicenceRequest();
			lr.setKeyAndType((String) map.get("lk"), LicenceType.TYPE_ONE);
			lr.setProvider((String) map.get("lpc"));
			lr.setEmail(lm.getWebinfParam("admin", null));
			lr.setVersion(DatabaseUpgrader.getCurrentVersion().toString());
			log.info("Checking licence {} / {} on {}", lr.getKey(), lr.getVersion(), settings.getHost());
			msg.appendLine((CharSequence) ("Checking licence " + lr.getKey() + " / " + lr.getVersion() + " on " + settings.getHost()));
			LicenceServerResponse lsr = LicenceChecker.checkLicence(settings, lr);
			// Only an UPDATE response yields a licence, which is then stamped with the submitted
			// key "lk".
			if (lsr.getResponseType() == LicenceStatus.UPDATE)
			{
				licence = lsr.getResponseDetails();
				licence.setActivationKey((String) map.get("lk"));
				msg.appendLine((CharSequence) "Licence response is UPDATE, as expected");
			}
			else
			{
				msg.appendLine((CharSequence) ("Unexpected licence response type " + lsr.getResponseType()));
			}
		}
		catch (LicenceException ex) {
			log.error("Licence exception thrown on portal reset", ex);
			msg.appendLine((CharSequence) ("Licence exception thrown " + ex.getMessage()));
		}
		return licence;
	}

	/**
	 * Tries each configured port in turn against the licence's alternate IM server, using the
	 * proxy if one is configured. The loop stops at the first authenticated login, so true means
	 * at least one port worked.
	 */
	private boolean testXmppConnection(LicenceManager lm, PagedMessage msg, Licence licence) {
        ProxyInfo proxyInfo = null;
		proxyInfo = buildProxyInfo(lm, msg);
		boolean success = false;
		List<Integer> xmppPorts = null;
        // Ports come from the "x_im_port" parameter, falling back to "5222,443", which would try
        // 5222 first and then 443.
        xmppPorts = XmppRelay.parsePorts(lm.getWebinfParam("x_im_port", "5222,443"));

        for (Integer port : xmppPorts)
		{
			msg.appendLine("Checking XMPP connection to " + licence.getAltImServer() + " on port " + port);
			String host = licence.getAltImServer();
			Integer port2 = port;
			String host2 = host;
			ProxyInfo proxyInfo2 = proxyInfo;
			ConnectionConfiguration connConfig = null;
			if (proxyInfo2 == null)
			{
                ConnectionConfiguration conn;
                (conn = new ConnectionConfiguration(host2, port2.intValue())).setSendPresence(false);
                connConfig = conn;
			}
			else
			{
				ConnectionConfiguration conn2;
				(conn2 = new ConnectionConfiguration(host2, port2.intValue(), proxyInfo2)).setSendPresence(false);
				connConfig = conn2;
			}
			connConfig.setSASLAuthenticationEnabled(true);
			connConfig.setSelfSignedCertificateEnabled(false);
			connConfig.setExpiredCertificatesCheckEnabled(true);
			connConfig.setVerifyChainEnabled(true);
			connConfig.setVerifyRootCAEnabled(true);
			XMPPConnection xmppConnection = new XMPPConnection(connConfig);
			try
			{
				xmppConnection.connect();
				// If connect returns without being connected, nothing is reported and the loop
				// moves to the next port.
				if (xmppConnection.isConnected())
				{
					msg.appendLine("XMPP connection established, attempting to login...");
					String errorMessage = "";
					try
					{
						// Login errors are captured rather than thrown, so the isAuthenticated
						// check decides the outcome and the message can include the cause.
						xmppConnection.login(licence.getAccountName(), licence.getXmppPassword(), "ConnTest");
					}
					catch (Exception ex)
					{
						errorMessage = ex.getMessage();
					}
					if (xmppConnection.isAuthenticated())
					{
						msg.appendLine("Successful login to XMPP Server");
						success = true;
						xmppConnection.disconnect();
						break;
					}
					msg.appendLine("Unable to login to XMPP server, error was " + errorMessage);
					xmppConnection.disconnect();
				}
			}
			catch (Exception ex2)
			{
				log.error("Unable to test XMPP server connection server {} on port {}", licence.getAltImServer(), port, ex2);
				msg.appendLine("Unable to test XMPP connection, exception was " + ex2.getMessage());
				// Disconnect errors during cleanup are ignored so that the next port is still
				// tried.
				try
				{
					xmppConnection.disconnect();
				}
				catch
                (Exception ex)
				{
				}
			}
		}
		return success;
	}

	/**
	 * Returns null when no proxy type is configured or when building the proxy throws;
	 * testXmppConnection then connects directly.
	 */
	private static ProxyInfo buildProxyInfo(LicenceManager lm, PagedMessage msg) {
		String proxyHost;
        ProxyInfo proxyInfo = null;
		try
		{
			if (lm.getWebinfParam("x!x_proxyType", null) != null)
			{
				ProxyType type = null;
				char char1;
                // Only the first character of the upper-cased type is matched; an unmatched
                // character leaves type null. An empty string throws inside the try, so it ends
                // with a null result.
                switch (char1 = lm.getWebinfParam("x!x_proxyType", null).toUpperCase().charAt(0))
				{
					case 72: {
						type = ProxyType.HTTP;
						break;
					}
					case 52: {
						type = ProxyType.SOCKS4;
						break;
					}
					case 53: {
						type = ProxyType.SOCKS5;
						break;
					}
				}
				proxyHost = lm.getWebinfParam("x!xhost", null);
				int proxyPort = lm.getWebinfInt("x!xport", 0);
				String proxyUser2 = lm.getWebinfParam("x!xpuser", null);
				String proxyPass2 = lm.getWebinfParam("x!xppass", null);
				// A blank user name clears the password too, so credentials are dropped as a pair;
				// a blank password alone clears only the password.
				if (proxyUser2 != null && proxyUser2.trim().length() == 0)
				{
					proxyUser2 = null;
					proxyPass2 = null;
				}
				if (proxyPass2 != null && proxyPass2.trim().length() == 0)
				{
					proxyPass2 = null;
				}
				proxyInfo = new ProxyInfo(type, proxyHost, proxyPort, proxyUser2, proxyPass2);
			}
		}
		catch (Exception ex)
		{
			log.error("Error configuring XMPP proxy settings", ex);
			msg.appendLine("Exception configuring XMPP proxy settings " + ex.getMessage());
		}
		return proxyInfo;
	}

	/**
	 * Moves, rather than copies, every entry in the backup folder into the archive. The first
	 * IOException stops the loop and returns false, leaving entries moved up to that point in the
	 * archive.
	 */
	private static boolean archiveDbBackups(LicenceManager lm, PagedMessage msg, File archiveDir) {
		try {
			msg.appendLine("Archiving DB backups");
			File backupsDir = LicenceManager.getBackupDir();
			if (backupsDir.exists() && backupsDir.isDirectory()) {
				File[] files;
				if ((files = backupsDir.listFiles()) != null) {
					for (int i = 0; i < files.length; ++i) {
						File f1 = files[i];
						File f3 = new File(archiveDir, f1.getName());
						// Files.move without options throws if the target name already exists in
						// the archive folder.
						Files.move(f1.toPath(), f3.toPath());
					}
				}
			}
		} catch (IOException e) {
			log.error("Error archiving DB backups", e);
			msg.appendLine("Error whilst archiving DB backups " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Same move-all logic as archiveDbBackups, but for the licence folder; because both write into
	 * one archive folder, a file name already placed there by the backups step makes this move
	 * fail.
	 */
	private static boolean archiveLicenceFile(LicenceManager lm, PagedMessage msg, File archiveDir) {
		try {
			msg.appendLine("Archiving licence file");
			File licDir = LicenceManager.getLicenceDir();
			if (licDir.exists() && licDir.isDirectory()) {
				File[] files;
				if ((files = licDir.listFiles()) != null) {
					for (int i = 0; i < files.length; ++i) {
						File f1 = files[i];
						File f3 = new File(archiveDir, f1.getName());
						Files.move(f1.toPath(), f3.toPath());
					}
				}
			}
		} catch (IOException e) {
			log.error("Error archiving licence file", e);
			msg.appendLine("Error archiving licence file " + e.getMessage());
			return false;
		}
		return true;
	}
}
