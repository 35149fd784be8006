/*
 * Default LogSink that writes each status message at info level through LicenceServerChecker's
 * logger.
 */
package com.bradano.licence;

final class LoggingStatusListener implements LogSink {

        @Override
        public final void onStatus(String message) {
            LicenceServerChecker.log.info("Status = " + message);
        }
    
}
