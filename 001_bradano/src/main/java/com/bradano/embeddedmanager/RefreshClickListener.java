/*
 * Mouse listener that reloads its DeviceFrame's device table through refresh() on each click of
 * the component it is attached to.
 */
package com.bradano.embeddedmanager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class RefreshClickListener extends MouseAdapter {
  private DeviceFrame frame=null;

  RefreshClickListener(DeviceFrame frame) {
    this.frame=frame;
  }

  final public void mouseClicked(MouseEvent me) {
    frame.refresh();
  }
} //end RefreshClickListener
