package com.jalrator.barolo.backup.msim;

/**
 * MSIMParserException is an exception that is thrown when the parser is unable to
 * parse its input.
 */

public class MSIMParserException extends Exception {

    /**
     * The message is passed unchanged to Exception and is what getMessage returns.
     */
    public MSIMParserException(String msg) {
        super(msg);
    }
}
