package com.test.escposprinter.connect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the paired Bluetooth devices for the picker. Each label is "BlueTooth ", the device's name
 * and its address, which makes it unique, and is the key of that device in getMDevices().
 */
public class BluetoothClass {

    private static final HashMap<String, BluetoothDevice> mDevices = new HashMap<>();

    /**
     * Returns null where there is no adapter, and where it is off, after asking the user to turn it
     * on with request code 10 (see MainActivity.onActivityResult). Else rebuilds the device map and
     * returns its labels.
     */
    public ArrayList<String> GetBlueToothDevices(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        if (!adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 10);
            return null;
        }
        mDevices.clear();
        ArrayList<String> devices_name = new ArrayList<>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = "BlueTooth " + device.getName() + " " + device.getAddress();
            mDevices.put(name, device);
            devices_name.add(name);
        }
        return devices_name;
    }

    public static HashMap<String, BluetoothDevice> getMDevices() {
        return mDevices;
    }
}
