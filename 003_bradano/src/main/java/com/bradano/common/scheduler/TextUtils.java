package com.bradano.common.scheduler;

/**
 * Small text helpers.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * @return true if the text is null, empty or only white space
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
