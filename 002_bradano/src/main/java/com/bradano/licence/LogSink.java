package com.bradano.licence;

/**
 * Receives the progress messages of the licence server checks.
 */
public interface LogSink {

    void onStatus(String message);
}
