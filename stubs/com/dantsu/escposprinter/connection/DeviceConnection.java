/*
 * Stand-in for the ESC/POS printer library, which the registries here don't serve: see README.md.
 */
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/**
 * A link to a printer. The app makes a new printer, and so a new link, for each print.
 */
public abstract class DeviceConnection {

    public abstract void connect() throws EscPosConnectionException;

    public abstract void send(byte[] bytes) throws EscPosConnectionException;

    public abstract void disconnect();
}
