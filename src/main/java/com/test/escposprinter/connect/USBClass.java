package com.test.escposprinter.connect;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the attached USB devices for the picker. Each label is "USB " and the device's name, unique
 * to it, and is the key of that device in getMdevices().
 */
public class USBClass {

    private static final HashMap<String, UsbDevice> mdevices = new HashMap<>();
    private UsbManager mManager = null;

    /**
     * Rebuilds the device map and returns its labels, or null where there is no UsbManager. A device
     * without permission is listed and the permission is asked for, as openDevice needs it.
     */
    public ArrayList<String> GetUSBDevices(Context context) {
        mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mManager == null) {
            return null;
        }
        mdevices.clear();
        ArrayList<String> devices_name = new ArrayList<>();
        for (UsbDevice device : mManager.getDeviceList().values()) {
            if (!mManager.hasPermission(device)) {
                mManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                        new Intent("com.test.escposprinter.USB_PERMISSION"), 0));
            }
            String name = "USB " + device.getDeviceName();
            mdevices.put(name, device);
            devices_name.add(name);
        }
        return devices_name;
    }

    public static HashMap<String, UsbDevice> getMdevices() {
        return mdevices;
    }

    public UsbManager getmManager() {
        return mManager;
    }
}
