package com.bradano.embeddedmanager;

import com.bradano.licence.LogSink;

/**
 * Writes the licence server check messages of an unattended install to its log.
 */
final class LicenceRequest implements LogSink {

    @Override
    public final void onStatus(String message) {
        UnattendedInstaller.writeLog(message);
    }
}
