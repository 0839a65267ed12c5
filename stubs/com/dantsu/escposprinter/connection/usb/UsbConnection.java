/*
 * Stand-in for the ESC/POS printer library, which the registries here don't serve: see README.md.
 */
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class UsbConnection extends DeviceConnection {

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public UsbConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    /**
     * Opens the device and claims the first interface that has a bulk OUT endpoint.
     */
    @Override
    public void connect() throws EscPosConnectionException {
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            throw new EscPosConnectionException("Unable to open the USB device.");
        }
        // Takes the first interface with a bulk OUT endpoint, whatever its class, where the
        // library looks first for an interface of the printer class.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT
                        && connection.claimInterface(usbInterface, true)) {
                    endpoint = usbEndpoint;
                    return;
                }
            }
        }
        connection.close();
        throw new EscPosConnectionException("The USB device has no bulk OUT endpoint.");
    }

    @Override
    public void send(byte[] bytes) throws EscPosConnectionException {
        for (int offset = 0; offset < bytes.length; ) {
            int sent = connection.bulkTransfer(endpoint, bytes, offset, bytes.length - offset, 5000);
            if (sent < 0) {
                throw new EscPosConnectionException("Unable to send to the USB device.");
            }
            offset += sent;
        }
    }

    @Override
    public void disconnect() {
        connection.close();
    }
}
