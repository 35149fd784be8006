/*
 * Install4j launcher callback: when a launched application exits with a non-zero code, it reports
 * status 2 for that application and column to its ManagerFrame and logs a warning with the launch
 * ID. A zero exit code and the shutdown notice do nothing.
 */
package com.bradano.embeddedmanager;

import com.install4j.api.launcher.ApplicationLauncher;

final class LauncherExitCallback implements ApplicationLauncher.Callback {
  private String strApp=null;
  private String strUpdateColumn=null;
  private String strLaunchID=null;
  private ManagerFrame _mf=null;

  LauncherExitCallback(ManagerFrame mf,String appName,String updateColumnName,String launchID) {
    _mf=mf;
    strApp=appName;
    strUpdateColumn=updateColumnName;
    strLaunchID=launchID;
  }

  public final void exited(int exitCode) {
    if (exitCode != 0) {
      _mf.updateAppStatus(strApp,strUpdateColumn,2);
      ManagerFrame.log.warn("I4j launcher {} exited with code {}",strLaunchID,exitCode);
    }
  }

  public final void prepareShutdown() { }
}
