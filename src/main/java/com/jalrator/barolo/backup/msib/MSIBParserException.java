/*
 * Exception carrying only a message, used to report restore failures.
 */
package com.jalrator.barolo.backup.msib;

public class MSIBParserException extends Exception {

    public MSIBParserException(String detailMessage) {
        super(detailMessage);
    }
}
