/*
 * Stand-in for the ESC/POS printer library, which the registries here don't serve: see README.md.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosEncodingException extends Exception {
    public EscPosEncodingException(String message) {
        super(message);
    }
}
