/*
 * Stand-in for the ESC/POS printer library, which the registries here don't serve: see README.md.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
