package com.bradano.http;

/**
 * Valid HTTP schemes enumeration, for use with {@link HttpSettings}.
 *
 */
public enum HttpScheme {

    /**
     * Lower-case constant names so toString yields the URI scheme directly, as buildUri relies on.
     */
    http,
    https
}
