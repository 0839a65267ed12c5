/*
 * Stand-in for the ESC/POS printer library, which the registries here don't serve: see README.md.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection extends DeviceConnection {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void connect() throws EscPosConnectionException {
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException e) {
            if (socket != null) {
                disconnect();
            }
            throw new EscPosConnectionException("Unable to connect to the Bluetooth device: " + e.getMessage());
        }
    }

    @Override
    public void send(byte[] bytes) throws EscPosConnectionException {
        try {
            // Writes the whole print in one call; the library's DeviceConnection instead gathers
            // bytes through write() and sends them with send().
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send to the Bluetooth device: " + e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            // The socket is let go either way.
        }
    }
}
