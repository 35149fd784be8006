/*
 * The outcomes JamcApiClient.getStatus reports, with UNKNOWN as the initial fallback.
 */
package com.bradano.jamc;

public enum JamcStatus
{
    OK,
    NOT_REGISTERED,
    ERROR,
    ABSENT_OR_OFFLINE,
    INVALID_REGISTRATION_KEY,
    CONNECTIVITY_ERROR,
    OTHER,
    UNKNOWN
}
