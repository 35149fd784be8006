package com.bradano;

import com.bradano.core.LicenceManager;
import com.bradano.core.MonitorUtils;
import com.install4j.api.launcher.ApplicationLauncher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delegates to Install4J in its embedded guise to perform application updates.
 */
public class UpdateChecker {
    private static final Logger log = LoggerFactory.getLogger(UpdateChecker.class);

    /**
     * Launches the Install4j updater for either the release channel (beta=false) or the
     * beta channel (beta=true). Does nothing if the application is not an installed instance.
     * 
     * @param settings LicenceManager instance
     * @param beta Whether to use the beta channel
     * @param updateEvenIfLatest Whether to ask the updater to update even if there is no newer version.
     */
    public static void checkForUpdate(LicenceManager settings, boolean beta, boolean updateEvenIfLatest) {
        try {
            // A null install4j.appDir property is treated as a non-installed instance, so only the
            // warning below is logged and no updater starts.
            if (System.getProperty("install4j.appDir") != null) {
                String param = "-q";
                String proxyType;
                
                // Pass any proxy configured in the Monitor settings on to the updater.
                if ((proxyType = settings.getWebinfParam("x!h_proxyType", null)) != null && proxyType.toUpperCase().matches("[H45]")) {
                    String proxyHost = settings.getWebinfParam("x!host",null);
                    String proxyPort = settings.getWebinfParam("x!port",null);

                    // Host and port must both be non-empty. Proxy credentials are only added
                    // alongside them.
                    if (proxyHost != null && proxyHost.length() > 0 && proxyPort != null && proxyPort.length() > 0) {
                        param += " -DproxySet=true -DproxyHost="+proxyHost+" -DproxyPort="+proxyPort;

                        String username = settings.getWebinfParam("x!puser",null);
                        String password = settings.getWebinfParam("x!ppass",null);
                        if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                            param += " -DproxyAuth=true -DproxyAuthUser="+username+" -DproxyAuthPassword="+password;
                        }
                    }
                }

                if (updateEvenIfLatest)
                    param += " -VupdateEvenIfLatest=true";
                // The joined arguments are split again on single spaces, so each value must
                // contain no space to remain one argument. For example, "-q
                // -VupdateEvenIfLatest=true" becomes two arguments.
                String[] params = param.split(" ");

                MonitorUtils.logMessage(settings, "AU", "Checking for available updates" + (beta ? " using the BETA channel." : "."));
                ApplicationLauncher.launchApplicationInProcess(beta ? "beta-upd" : "release-upd", params, new UpdaterCallback(settings),
                        ApplicationLauncher.WindowMode.FRAME, null);
            } else {
                log.warn("checkForAndApplyUpdate invoked for a non-installed application instance, ignoring.");
            }
        } catch (Exception e) {
            log.error("Error launching application update check",e);
        }
    }
}
