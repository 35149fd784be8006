package com.bradano.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class AlertTest {

    /** Hex bytes that lose their colons part way are decoded up to there, and the call returns. */
    @Test
    void hexDecodingStopsWhereTheSeparatorsEnd() {
        assertEquals("KM", assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> Alert.normalizeMac("01:15:4B:4D:2D343030")));
    }
}
