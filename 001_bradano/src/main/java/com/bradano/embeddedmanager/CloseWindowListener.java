/*
 * Window adapter that hands the window-closing event to its ManagerFrame's onWindowClosing method;
 * other window events do nothing.
 */
package com.bradano.embeddedmanager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CloseWindowListener extends WindowAdapter {
  private ManagerFrame _mf=null;

  CloseWindowListener(ManagerFrame mf) {
    _mf=mf;
  }

  final public void windowClosing(WindowEvent we) {
    _mf.onWindowClosing();
  }
}
