package com.bradano.licence;

/**
 * Checks on the text entered during installation.
 */
public final class StringValidator {

    private StringValidator() {
    }

    /**
     * A word is one or more letters or digits and nothing else, e.g. a licence provider code.
     *
     * @param value text to check
     * @return true if value is a word, false for null or empty text
     */
    public static boolean isWord(String value) {
        return value != null && value.matches("[A-Za-z0-9]+");
    }
}
