/*
 * Drives a test screen for ESC/POS receipt printers. The user picks a link type (USB, Bluetooth or
 * network) from a spinner, then chooses a device or types an address into one shared text field,
 * then presses one of four print actions. The spinner listener sets connectMode, and every print
 * handler branches on it. For USB and Bluetooth, the field's text is the key used to fetch a
 * device from a static map. An EscPosPrinter is then built with sizing taken from two more
 * spinners, one of four private helpers sends a fixed formatted receipt, and the printer is
 * disconnected. The network branch only checks the typed ip:port text and reports the result by
 * toast.
 */
package com.test.escposprinter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.test.escposprinter.connect.BluetoothClass;
import com.test.escposprinter.connect.USBClass;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Printing runs synchronously inside the click handlers, so each print happens on the thread that
 * delivers the click. Between clicks, state is kept in the view fields, connectMode and the two
 * device helpers.
 */
public class MainActivity extends AppCompatActivity {

    private Spinner connectWay_spr, printerDpi_spr, printerWidth_spr;
    private EditText connectWay_edt;
    private TextView network_tv;
    /**
     * Tag values for the three link types. Only their distinctness matters: they are compared
     * against connectMode and never sent anywhere.
     */
    private int USB_MODE = 1001, NETWORK_MODE = 1002, BLUETOOTH_MODE = 1003;
    /**
     * -1 means no link type has been chosen. While it holds, every click handler matches no branch
     * and does nothing.
     */
    private int connectMode = -1;
    /**
     * Created once in onCreate and reused for every device listing. The USB print paths also read
     * the USB manager from this instance through getmManager.
     */
    private USBClass usbClass = null;
    private BluetoothClass bluetoothClass = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must follow setContentView, because findViewById only finds views of a layout already
        // set. Calling it earlier would leave every view field null.
        initUI();

        // Both helpers must exist before connectEdtClick or any print handler runs, since those
        // dereference them without a null check.
        usbClass = new USBClass();
        bluetoothClass = new BluetoothClass();

    }

    private void initUI() {
        connectWay_spr = findViewById(R.id.connectWay_spr);
        connectWay_edt = findViewById(R.id.connectWay_edt);
        network_tv = findViewById(R.id.network_tv);
        printerDpi_spr = findViewById(R.id.printerDpi_spr);
        printerWidth_spr = findViewById(R.id.printerWidth_spr);

        // Maps spinner position to link type: 0 is USB, 1 Bluetooth, 2 network. Any other position
        // leaves connectMode as it was. setMode is still called with that old value, which for -1
        // changes nothing.
        connectWay_spr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0){
                    connectMode = USB_MODE;
                }else if (1 == i){
                    connectMode = BLUETOOTH_MODE;
                }else if (2 == i){
                    connectMode = NETWORK_MODE;
                }
                setMode(connectMode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Reconfigures the shared text field for the link type. For USB and Bluetooth it becomes a
     * read-only grey prompt that only the device picker in connectEdtClick fills. For network it
     * becomes editable, is emptied for typed ip:port input, and network_tv is shown. Any other
     * mode value leaves the views untouched.
     */
    private void setMode(int mode) {
        if (mode == USB_MODE){
            // The prompt text contains neither "USB" nor "BlueTooth". So printing before a device
            // is picked falls into the Connect Failed branch of the print handlers.
            connectWay_edt.setTextColor(Color.parseColor("#DBDBDB"));
            connectWay_edt.setText("Please click here");
            connectWay_edt.setCursorVisible(false);
            // With focus, cursor and selection off, the field takes no typed input and acts only
            // as a tap target for the picker.
            connectWay_edt.setFocusable(false);
            connectWay_edt.setTextIsSelectable(false);
            network_tv.setVisibility(View.GONE);

        }else if (mode == NETWORK_MODE){
            connectWay_edt.setCursorVisible(true);
            connectWay_edt.setFocusable(true);
            connectWay_edt.setTextIsSelectable(true);
            connectWay_edt.setTextColor(Color.parseColor("#000000"));
            // Clearing matters here: otherwise the prompt text would remain and fail the ip:port
            // check, since it has no colon.
            connectWay_edt.setText("");
            network_tv.setVisibility(View.VISIBLE);

        }else if (mode == BLUETOOTH_MODE){
            // Same read-only prompt as USB. The two modes differ only in which picker and device
            // map are used later.
            connectWay_edt.setTextColor(Color.parseColor("#DBDBDB"));
            connectWay_edt.setText("Please click here");
            connectWay_edt.setCursorVisible(false);
            connectWay_edt.setFocusable(false);
            connectWay_edt.setTextIsSelectable(false);
            network_tv.setVisibility(View.GONE);

        }
    }

    private static final String IP_ADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    public static boolean isIpValid(String ip) {
        Pattern pattern = Pattern.compile(IP_ADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    /**
     * Has the public void(View) form Android uses for layout onClick handlers. In USB or Bluetooth
     * mode it asks the helper for display names and lists them in a dialog built from
     * select_device. The tapped name is written into the field, and the print handlers later use
     * that name as the device map key. In network mode, or before a mode is chosen, it does
     * nothing.
     */
    public void connectEdtClick(View view) {
        if (USB_MODE == connectMode){
            Toast.makeText(this, "usb_mode", Toast.LENGTH_SHORT).show();
            ArrayList<String> devices_name = usbClass.GetUSBDevices(this);
            // A null list stops here without a dialog. An empty but non-null list still opens a
            // dialog with no rows.
            if (devices_name == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Inflated with a null parent because the dialog supplies its own container through
            // setView.
            View alertDialogView = getLayoutInflater().inflate(R.layout.select_device, null);
            TextView titleName_tv = alertDialogView.findViewById(R.id.titleName_tv);
            titleName_tv.setText("USB");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, devices_name);
            ListView listView = alertDialogView.findViewById(R.id.device_list);
            listView.setAdapter(adapter);
            builder.setView(alertDialogView);
            // show() returns the dialog, so the item listener can dismiss it after a pick. Taps
            // can only arrive once the list is on screen, so attaching the listener after show is
            // in time.
            AlertDialog dialog = builder.show();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The row view can be cast to TextView because simple_list_item_1 rows are
                    // TextViews. The copied string must equal a key in the USB device map for
                    // printing to find the device.
                    String itemValue = ((TextView) view).getText().toString();
                    connectWay_edt.setText(itemValue);
                    dialog.dismiss();
                }
            });

        } else if (BLUETOOTH_MODE == connectMode) {

            Toast.makeText(this, "bluetooth_mode", Toast.LENGTH_SHORT).show();
            // Same steps as the USB branch, with names from the Bluetooth helper and a "BlueTooth"
            // dialog title.
            ArrayList<String> mDevices_name = bluetoothClass.GetBlueToothDevices(this);
            if (mDevices_name == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View alertDialogView = getLayoutInflater().inflate(R.layout.select_device, null);
            TextView titleName_tv = alertDialogView.findViewById(R.id.titleName_tv);
            titleName_tv.setText("BlueTooth");
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, mDevices_name);
            ListView listView = alertDialogView.findViewById(R.id.device_list);
            listView.setAdapter(adapter);
            builder.setView(alertDialogView);
            AlertDialog dialog = builder.show();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // This exact string becomes the lookup key into BluetoothClass.getMDevices()
                    // when printing.
                    String itemValue = ((TextView) view).getText().toString();

                    connectWay_edt.setText(itemValue);
                    dialog.dismiss();
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with RESULT_OK is acted on, and only by logging. Every other result
        // is passed to super and otherwise ignored.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK){
            Log.d("tagMM", "onActivityResult: enable bluetooth!!!!!!");
        }
    }

    /**
     * Prints the text sample over the link chosen by connectMode. USB and Bluetooth follow the
     * same steps: check that the field holds a picked name, look up the device, build a printer
     * sized by the spinners, print, then disconnect. A failed connection returns early with a
     * toast, so disconnectPrinter is only reached for a printer that was built.
     */
    public void printTextClick(View view) {
        if (connectMode == USB_MODE){
            String usbDevice = connectWay_edt.getText().toString();
            // The contains check is case-sensitive and rejects the grey prompt. It only checks for
            // a substring; the map lookup below needs the exact name.
            if (usbDevice.contains("USB")){
                // Static lookup by the exact field text. A name not present in the map yields null
                // and stops with a toast before any connection attempt.
                UsbDevice mUsbDevice = USBClass.getMdevices().get(usbDevice);
                if (mUsbDevice == null){
                    Toast.makeText(this, "Usb device null!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                EscPosPrinter printer = null;
                try {
                    // An item containing "58" gives 48 mm width and 32 characters per line; one
                    // containing "80" gives 76 mm and 48 characters, with "58" tested first. Any
                    // other item falls back to 203 DPI with the 58 mm sizing, ignoring the DPI
                    // spinner. The DPI item must be a plain integer string for Integer.parseInt.
                    // Construction can already fail to connect, hence the catch around it.
                    if (printerWidth_spr.getSelectedItem().toString().contains("58")){
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                48f, 32);
                    }else if (printerWidth_spr.getSelectedItem().toString().contains("80")){
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                76f, 48);
                    }else {
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                203, 48f, 32);
                    }
                } catch (EscPosConnectionException e) {
                    Toast.makeText(this, "Usb Connect Failed!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // escposPrintText toasts its own print errors and does not rethrow, so disconnect
                // runs even after a failed print.
                escposPrintText(printer);
                printer.disconnectPrinter();

            }else {
                Toast.makeText(this, "Usb Connect Failed!!!", Toast.LENGTH_SHORT).show();
            }
        } else if (connectMode == NETWORK_MODE) {
            String str = connectWay_edt.getText().toString();
            if (str.contains(":")){
                String[] parts = str.split(":");
                if (parts.length == 2){
                    String ip = parts[0];
                    String port = parts[1];
                    if (isIpValid(ip)){
                        int p;
                        try {
                            // A non-numeric port, or one too large for an int, becomes -1. It then
                            // falls into the same invalid branch as 0 or 70000.
                            p = Integer.parseInt(port);
                        } catch (NumberFormatException e) {
                            p = -1;
                        }
                        // Accepted ports run from 1 to 65535 inclusive.
                        if ( p>0 && p<65536){
                            Toast.makeText(this, "The format is right!", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                }

            }else {
                Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
            }

        } else if (connectMode == BLUETOOTH_MODE) {
            // contains is case-sensitive, so the text must hold "BlueTooth" in exactly that
            // casing. The grey prompt never does.
            String ble_device = connectWay_edt.getText().toString();
            if (ble_device.contains("BlueTooth")){
                // Exact-text lookup in the static Bluetooth device map. Null stops here with a
                // toast before any connection is tried.
                BluetoothDevice bluetoothDevice = BluetoothClass.getMDevices().get(ble_device);
                if (bluetoothDevice == null){
                    Toast.makeText(this, "Bluetooth device null!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                EscPosPrinter printer = null;
                try {
                    // Same width and DPI rules as the USB branch, applied over a
                    // BluetoothConnection to the looked-up device.
                    if (printerWidth_spr.getSelectedItem().toString().contains("58")){
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                48f, 32);
                    }else if (printerWidth_spr.getSelectedItem().toString().contains("80")){
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                76f, 48);
                    }else {
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                203, 48f, 32);
                    }
                } catch (EscPosConnectionException e) {
                    Toast.makeText(this, "Bluetooth Connect Failed!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                escposPrintText(printer);
                printer.disconnectPrinter();

            }else {
                Toast.makeText(this, "Bluetooth Connect Failed!!!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Same flow as printTextClick, with escposPrintImage as the payload. The network branch again
     * only checks the ip:port text.
     */
    public void printImageClick(View view) {
        if (connectMode == USB_MODE){
            String usbDevice = connectWay_edt.getText().toString();
            if (usbDevice.contains("USB")){
                UsbDevice mUsbDevice = USBClass.getMdevices().get(usbDevice);
                if (mUsbDevice == null){
                    Toast.makeText(this, "Usb device null!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                EscPosPrinter printer = null;
                try {
                    // The sizing picked here also affects the image, since escposPrintImage hands
                    // this printer to bitmapToHexadecimalString.
                    if (printerWidth_spr.getSelectedItem().toString().contains("58")){
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                48f, 32);
                    }else if (printerWidth_spr.getSelectedItem().toString().contains("80")){
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                76f, 48);
                    }else {
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                203, 48f, 32);
                    }
                } catch (EscPosConnectionException e) {
                    Toast.makeText(this, "Usb Connect Failed!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                escposPrintImage(printer);
                printer.disconnectPrinter();

            }else {
                Toast.makeText(this, "Usb Connect Failed!!!", Toast.LENGTH_SHORT).show();
            }
        } else if (connectMode == NETWORK_MODE) {
            String str = connectWay_edt.getText().toString();
            if (str.contains(":")){
                String[] parts = str.split(":");
                if (parts.length == 2){
                    String ip = parts[0];
                    String port = parts[1];
                    if (isIpValid(ip)){
                        int p;
                        try {
                            p = Integer.parseInt(port);
                        } catch (NumberFormatException e) {
                            p = -1;
                        }
                        if ( p>0 && p<65536){
                            Toast.makeText(this, "The format is right!", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                }

            }else {
                Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
            }

        } else if (connectMode == BLUETOOTH_MODE) {
            String ble_device = connectWay_edt.getText().toString();
            if (ble_device.contains("BlueTooth")){
                BluetoothDevice bluetoothDevice = BluetoothClass.getMDevices().get(ble_device);
                if (bluetoothDevice == null){
                    Toast.makeText(this, "Bluetooth device null!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                EscPosPrinter printer = null;
                try {
                    // The spinners are read again on every click, so a changed width or DPI takes
                    // effect on the next print.
                    if (printerWidth_spr.getSelectedItem().toString().contains("58")){
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                48f, 32);
                    }else if (printerWidth_spr.getSelectedItem().toString().contains("80")){
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                76f, 48);
                    }else {
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                203, 48f, 32);
                    }
                } catch (EscPosConnectionException e) {
                    Toast.makeText(this, "Bluetooth Connect Failed!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                escposPrintImage(printer);
                printer.disconnectPrinter();

            }else {
                Toast.makeText(this, "Bluetooth Connect Failed!!!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Same flow as the other print handlers. The payload is a fixed 13-digit value printed through
     * the EAN-13 tag in escposPrintBarCode, so its length matters if it is changed.
     */
    public void printBarCodeClick(View view) {
        if (connectMode == USB_MODE){
            String usbDevice = connectWay_edt.getText().toString();
            if (usbDevice.contains("USB")){
                UsbDevice mUsbDevice = USBClass.getMdevices().get(usbDevice);
                if (mUsbDevice == null){
                    Toast.makeText(this, "Usb device null!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                EscPosPrinter printer = null;
                try {
                    if (printerWidth_spr.getSelectedItem().toString().contains("58")){
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                48f, 32);
                    }else if (printerWidth_spr.getSelectedItem().toString().contains("80")){
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                76f, 48);
                    }else {
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                203, 48f, 32);
                    }
                } catch (EscPosConnectionException e) {
                    Toast.makeText(this, "Usb Connect Failed!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A value the library rejects surfaces as EscPosBarcodeException, which
                // escposPrintBarCode catches with a toast.
                escposPrintBarCode(printer,"1234567890123");
                printer.disconnectPrinter();

            }else {
                Toast.makeText(this, "Usb Connect Failed!!!", Toast.LENGTH_SHORT).show();
            }
        } else if (connectMode == NETWORK_MODE) {
            String str = connectWay_edt.getText().toString();
            if (str.contains(":")){
                String[] parts = str.split(":");
                if (parts.length == 2){
                    String ip = parts[0];
                    String port = parts[1];
                    if (isIpValid(ip)){
                        int p;
                        try {
                            p = Integer.parseInt(port);
                        } catch (NumberFormatException e) {
                            p = -1;
                        }
                        if ( p>0 && p<65536){
                            Toast.makeText(this, "The format is right!", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                }

            }else {
                Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
            }

        } else if (connectMode == BLUETOOTH_MODE) {
            String ble_device = connectWay_edt.getText().toString();
            if (ble_device.contains("BlueTooth")){
                BluetoothDevice bluetoothDevice = BluetoothClass.getMDevices().get(ble_device);
                if (bluetoothDevice == null){
                    Toast.makeText(this, "Bluetooth device null!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                EscPosPrinter printer = null;
                try {
                    if (printerWidth_spr.getSelectedItem().toString().contains("58")){
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                48f, 32);
                    }else if (printerWidth_spr.getSelectedItem().toString().contains("80")){
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                76f, 48);
                    }else {
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                203, 48f, 32);
                    }
                } catch (EscPosConnectionException e) {
                    Toast.makeText(this, "Bluetooth Connect Failed!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                escposPrintBarCode(printer,"1234567890123");
                printer.disconnectPrinter();

            }else {
                Toast.makeText(this, "Bluetooth Connect Failed!!!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * QR variant of the same flow. The fixed text "1234567890" goes to escposPrintQrCode.
     */
    public void printQrCodeClick(View view) {
        if (connectMode == USB_MODE){
            String usbDevice = connectWay_edt.getText().toString();
            if (usbDevice.contains("USB")){
                UsbDevice mUsbDevice = USBClass.getMdevices().get(usbDevice);
                if (mUsbDevice == null){
                    Toast.makeText(this, "Usb device null!!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                EscPosPrinter printer = null;
                try {
                    if (printerWidth_spr.getSelectedItem().toString().contains("58")){
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                48f, 32);
                    }else if (printerWidth_spr.getSelectedItem().toString().contains("80")){
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                76f, 48);
                    }else {
                        printer = new EscPosPrinter(new UsbConnection(usbClass.getmManager(), mUsbDevice),
                                203, 48f, 32);
                    }
                } catch (EscPosConnectionException e) {
                    Toast.makeText(this, "Usb Connect Failed!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                escposPrintQrCode(printer,"1234567890");
                printer.disconnectPrinter();

            }else {
                Toast.makeText(this, "Usb Connect Failed!!!", Toast.LENGTH_SHORT).show();
            }
        } else if (connectMode == NETWORK_MODE) {
            String str = connectWay_edt.getText().toString();
            if (str.contains(":")){
                // A leading colon, as in ":9100", gives an empty first part. That part fails
                // isIpValid and reaches the Invalid toast.
                String[] parts = str.split(":");
                if (parts.length == 2){
                    String ip = parts[0];
                    String port = parts[1];
                    if (isIpValid(ip)){
                        int p;
                        try {
                            p = Integer.parseInt(port);
                        } catch (NumberFormatException e) {
                            p = -1;
                        }
                        if ( p>0 && p<65536){
                            Toast.makeText(this, "The format is right!", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
                }

            }else {
                Toast.makeText(this, "Invalid format!", Toast.LENGTH_SHORT).show();
            }

        } else if (connectMode == BLUETOOTH_MODE) {
            String ble_device = connectWay_edt.getText().toString();
            if (ble_device.contains("BlueTooth")){
                BluetoothDevice bluetoothDevice = BluetoothClass.getMDevices().get(ble_device);
                if (bluetoothDevice == null){
                    Toast.makeText(this, "Bluetooth device null!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                EscPosPrinter printer = null;
                try {
                    if (printerWidth_spr.getSelectedItem().toString().contains("58")){
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                48f, 32);
                    }else if (printerWidth_spr.getSelectedItem().toString().contains("80")){
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                Integer.parseInt(printerDpi_spr.getSelectedItem().toString()),
                                76f, 48);
                    }else {
                        printer = new EscPosPrinter(new BluetoothConnection(bluetoothDevice),
                                203, 48f, 32);
                    }
                } catch (EscPosConnectionException e) {
                    Toast.makeText(this, "Bluetooth Connect Failed!!!", Toast.LENGTH_SHORT).show();
                    return;
                }

                escposPrintQrCode(printer,"1234567890");
                printer.disconnectPrinter();

            }else {
                Toast.makeText(this, "Bluetooth Connect Failed!!!", Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Sends a fixed receipt of a title, rule lines, and right, left and centre test lines, then
     * cuts. Each line starts with an alignment tag [L], [C] or [R]. The run of empty [L] lines
     * feeds seven blank lines before the cut.
     */
    private void escposPrintText(EscPosPrinter printer) {

        try {
            // Formatted text is parsed and printed on the calling thread; the cut follows the last
            // line.
            printer.printFormattedTextAndCut(
                    "[L]\n" +
                    "[C]<u><font size='big'>Print Text</font></u>\n" +
                    "[L]\n" +
                    "[C]================================\n" +
                    "[L]\n" +
                    "[C]<b>Welcome</b>\n" +
                    "[R]Right Test\n" +
                    "[L]Left Test\n" +
                    "[C]Center Test\n" +
                    "[C]================================\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n");
        } catch (EscPosConnectionException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosParserException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosEncodingException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosBarcodeException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Embeds the welcome drawable as an <img> tag. It is loaded at medium density, so its pixel
     * size does not follow the device's screen density. bitmapToHexadecimalString then converts
     * it, using this printer's sizing, into the hex text the tag expects.
     */
    private void escposPrintImage(EscPosPrinter printer) {

        try {
            // The image is converted while the string is built, so conversion finishes before
            // anything is sent to the printer.
            printer.printFormattedTextAndCut(
                    "[L]\n" +
                    "[C]<u><font size='big'>Print Image</font></u>\n" +
                    "[L]\n" +
                    "[C]================================\n" +
                    "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, getApplicationContext().getResources().getDrawableForDensity(R.drawable.welcome, DisplayMetrics.DENSITY_MEDIUM)) + "</img>\n" +
                    "[C]================================\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n");
        } catch (EscPosConnectionException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosParserException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosEncodingException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosBarcodeException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Prints the given value as an EAN-13 barcode with height attribute 10, centred between rule
     * lines. The value is inserted as-is between the tags.
     */
    private void escposPrintBarCode(EscPosPrinter printer, String barcode) {

        try {
            printer.printFormattedTextAndCut(
                    "[L]\n" +
                    "[C]<u><font size='big'>Print BarCode</font></u>\n" +
                    "[L]\n" +
                    "[C]================================\n" +
                    "[C]<barcode type='ean13' height='10'>" + barcode + "</barcode>\n" +
                    "[C]================================\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n");
        } catch (EscPosConnectionException e) {
            // Errors are toasted the same way as in escposPrintText, so the caller still
            // disconnects.
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosParserException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosEncodingException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosBarcodeException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Prints the given text as a QR symbol with size attribute 20, centred between rule lines. The
     * value is inserted as-is between the tags.
     */
    private void escposPrintQrCode(EscPosPrinter printer, String qrcode) {

        try {
            printer.printFormattedTextAndCut(
                    "[L]\n" +
                    "[C]<u><font size='big'>Print QrCode</font></u>\n" +
                    "[L]\n" +
                    "[C]================================\n" +
                    "[C]<qrcode size='20'>" + qrcode + "</qrcode>\n" +
                    "[C]================================\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n" +
                    "[L]\n");
        } catch (EscPosConnectionException e) {
            // Same single toast for all four print error types, without rethrowing.
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosParserException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosEncodingException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        } catch (EscPosBarcodeException e) {
            Toast.makeText(this, "Print Failed!!!", Toast.LENGTH_SHORT).show();
        }

    }
}
