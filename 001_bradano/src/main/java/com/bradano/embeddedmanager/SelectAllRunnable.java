/*
 * Selects all text of the given editor when run, so the selection can be queued behind pending
 * events.
 */
package com.bradano.embeddedmanager;

import java.awt.Component;

import javax.swing.text.JTextComponent;

final class SelectAllRunnable implements Runnable {
  private Component editor;

  SelectAllRunnable(SelectAllTable a_, Component e_) {
    super();
    editor=e_;
  }

  public final void run() {
    ((JTextComponent) editor).selectAll();
  }

}
