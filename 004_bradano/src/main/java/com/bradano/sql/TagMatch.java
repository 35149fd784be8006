/*
 * Pairs text with an index: findTag takes it as a search string with a start offset, and returns
 * one holding the tag's inner text and the index past its closing tag.
 */
package com.bradano.sql;

final class TagMatch {
    String text = null;
    int end = 0;

    TagMatch(){}

    TagMatch(String text_, int end_){
        text = text_;
        end = end_;
    }

    final char initialLetter() {
        if (text==null||text.length()<=0){
            return ' ';
        }
        return text.substring(0,1).toUpperCase().charAt(0);
    }

    @Override
    public final String toString() {
        return text;
    }

}
