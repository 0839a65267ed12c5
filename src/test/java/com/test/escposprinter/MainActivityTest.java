/*
 * Drives MainActivity under Robolectric and checks its screen, its network address check, its
 * device pickers and the ESC/POS bytes that each print button sends. The helpers attach USB
 * printers through the UsbManager shadow or pair Bluetooth devices through the adapter shadow.
 * They then open the picker by clicking the connection field and tap a row. USB output is caught
 * by RecordingUsbDeviceConnection, which starts a reader when an interface is claimed, and
 * Bluetooth output is read from the socket shadow's sink. Each reader runs on a daemon thread
 * until the partial cut arrives, so a test waits on its FutureTask for up to 10 seconds and then
 * searches the bytes for an expected command followed by its text. The expected commands are built
 * with escpos-coffee itself, so the checks follow its encoding rather than hand-written bytes.
 */
package com.test.escposprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst.Justification;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.github.anastaciocintra.escpos.barcode.QRCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Registers the recording shadow for every UsbDeviceConnection made while any test of this class
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingUsbDeviceConnection.class)
public class MainActivityTest {

    /** Starts reading what a USB connection is sent once it claims its interface, as a printer would. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * Replaced on each claim, so after a second print in one test it holds the reader of the
         * second connection, not the first.
         */
        static FutureTask<byte[]> received;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // The claim is done as the base shadow does it, and the reader starts before
            // returning, so it is reading before the app's bulk transfers begin; with no reader, a
            // print over 1024 bytes would block its writer.
            boolean claimed = super.claimInterface(usbInterface, force);
            received = receive(getOutgoingDataStream());
            return claimed;
        }
    }

    /**
     * The Serial Port Profile UUID, the same one BluetoothConnection connects with;
     * pickBluetoothPrinter asks the device for a socket with it.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Built in memory when the class loads; the readers stop when they see these bytes, and
     * assertContains requires every print to end with them.
     */
    private static final byte[] CUT = bytes(escpos -> escpos.cut(EscPos.CutMode.PART));

    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity, already
     * created, started and resumed.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    {
        // Runs after the field initializers above, so adapter is set; Bluetooth starts on, and the
        // test that needs it off turns it off itself.
        shadowOf(adapter).setEnabled(true);
    }

    // The screen and the network address check

    @Test
    public void startOpensTheScreenWithItsSpinners() {
        // These positions are the ones choose() is given: 0 is USB, 1 is BlueTooth, 2 is Network.
        assertEquals(Arrays.asList("USB", "BlueTooth", "Network"), items(R.id.connectWay_spr));
        // 203 must be first, as the QR code size below assumes the default DPI; every entry must
        // also parse as an int, or parseInt throws and the test fails.
        assertEquals("203", items(R.id.printerDpi_spr).get(0));
        for (String dpi : items(R.id.printerDpi_spr)) {
            Integer.parseInt(dpi);
        }
        assertEquals(Arrays.asList("58mm", "80mm"), items(R.id.printerWidth_spr));
        assertEquals("Please click here", field().getText().toString());
    }

    @Test
    public void connectionWaySetsTheFieldAndTheHint() {
        TextView hint = activity.findViewById(R.id.network_tv);
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(field().isFocusable());

        // Network mode: the prompt is cleared, the field becomes editable and the ip:port hint
        // appears.
        choose(R.id.connectWay_spr, 2);
        assertEquals("", field().getText().toString());
        assertTrue(field().isFocusable());
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(hint.getText().toString().contains("ip:port"));

        // Leaving Network mode for BlueTooth restores the prompt and hides the hint again.
        choose(R.id.connectWay_spr, 1);
        assertEquals("Please click here", field().getText().toString());
        assertFalse(field().isFocusable());
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test
    public void eachPrintButtonChecksTheNetworkAddress() {
        choose(R.id.connectWay_spr, 2);
        // Each button first gets a valid address, so a stale "Invalid format!" toast can't pass
        // the check; then it gets four bad ones: port 0, no port, an octet over 255 and a port
        // that is not a number.
        for (String text : new String[] {"Print Text", "Print Image", "Print BarCode", "Print QrCode"}) {
            field().setText("127.0.0.1:9100");
            tap(text);
            assertEquals(text, "The format is right!", ShadowToast.getTextOfLatestToast());
            for (String address : new String[] {"127.0.0.1:0", "127.0.0.1", "256.0.0.1:9100", "127.0.0.1:port"}) {
                field().setText(address);
                tap(text);
                assertEquals(text + " " + address, "Invalid format!", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    // The device pickers and the refusals

    @Test
    public void usbPickerListsTheAttachedDevicesAndPicksOne() {
        // Two distinct device paths give two rows with distinct labels.
        attachUsbPrinter("/dev/bus/usb/001/002");
        attachUsbPrinter("/dev/bus/usb/001/003");
        assertPicksTheSecondOfTwoRows("USB");
    }

    @Test
    public void bluetoothPickerListsThePairedDevicesAndPicksOne() {
        // Both devices are named "Printer", so their labels differ only in the address.
        pairBluetoothPrinter("00:11:22:33:44:55");
        pairBluetoothPrinter("00:11:22:33:44:66");
        choose(R.id.connectWay_spr, 1);
        assertPicksTheSecondOfTwoRows("BlueTooth");
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndOpensNoPicker() {
        // With the adapter off, the field click should start the enable request with code 10 and
        // show no picker.
        shadowOf(adapter).setEnabled(false);
        choose(R.id.connectWay_spr, 1);
        field().performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(10, request.requestCode);
        // Robolectric resets the dialog record between tests, so null here means this test showed
        // no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void printingWithoutAPickedOrAttachedDeviceIsRefused() {
        // USB mode with nothing picked.
        tap("Print Text");
        assertEquals("Usb Connect Failed!!!", ShadowToast.getTextOfLatestToast());

        // A device that was picked and then detached gives its own message, unlike one that was
        // never picked.
        UsbDevice device = pickUsbPrinter();
        shadowOf(usbManager).removeUsbDevice(device);
        field().performClick();
        tap("Print Text");
        assertEquals("Usb device null!!!", ShadowToast.getTextOfLatestToast());

        // BlueTooth mode with nothing paired or picked.
        choose(R.id.connectWay_spr, 1);
        tap("Print Text");
        assertEquals("Bluetooth Connect Failed!!!", ShadowToast.getTextOfLatestToast());
    }

    // Printing: the bytes that the printer receives

    @Test
    public void printTextOverUsbSendsTheStyledLinesAndTheCut() throws Exception {
        pickUsbPrinter();
        tap("Print Text");
        // get throws TimeoutException if the cut never arrives within 10 seconds, which fails the
        // test.
        byte[] sent = RecordingUsbDeviceConnection.received.get(10, TimeUnit.SECONDS);

        // Each check needs the style bytes directly followed by the line's text; "Left Test" uses
        // a plain Style because left is escpos-coffee's default justification.
        assertContains(sent, new Style().setJustification(Justification.Center).setUnderline(Style.Underline.OneDotThick)
                .setFontSize(Style.FontSize._2, Style.FontSize._2).getConfigBytes(), "Print Text");
        assertContains(sent, new Style().setJustification(Justification.Center).setBold(true).getConfigBytes(), "Welcome");
        assertContains(sent, new Style().setJustification(Justification.Right).getConfigBytes(), "Right Test");
        assertContains(sent, new Style().getConfigBytes(), "Left Test");
        assertContains(sent, new Style().setJustification(Justification.Center).getConfigBytes(), "Center Test");
    }

    @Test
    public void printImageOverBluetoothSendsTheWelcomeDrawableAsARasterImage() throws Exception {
        BluetoothSocket socket = pickBluetoothPrinter();
        // The reader is attached before the tap, because the print runs on the tap and the pipe
        // holds only 1024 bytes.
        FutureTask<byte[]> received = receive(shadowOf(socket).getOutputStreamSink());
        tap("Print Image");
        byte[] sent = received.get(10, TimeUnit.SECONDS);
        // The app closes the link after a print.
        assertFalse("disconnected", socket.isConnected());

        // welcome.png is a dark 120 x 60 rectangle: 15 bytes a row, all black, centred.
        byte[] raster = new byte[15 * 60];
        Arrays.fill(raster, (byte) 0xFF);
        // ESC a '1' centres; GS v '0' 0 prints a normal-mode raster; 15,0 and 60,0 are its bytes
        // per row and its row count, each low byte first (120 dots / 8 = 15). ISO-8859-1 maps each
        // byte to one char and back unchanged.
        assertContains(sent, new byte[] {27, 'a', '1', 29, 'v', '0', 0, 15, 0, 60, 0}, new String(raster, "ISO-8859-1"));
    }

    @Test
    public void aBluetoothPrinterThatDropsTheLinkOrIsOffShowsAFailure() throws Exception {
        BluetoothSocket socket = pickBluetoothPrinter();
        // A PipedOutputStream that is connected to nothing throws IOException on write, so sending
        // fails after the connect succeeded.
        shadowOf(socket).setOutputStream(new PipedOutputStream());
        tap("Print Text");
        assertEquals("Print Failed!!!", ShadowToast.getTextOfLatestToast());
        assertFalse("disconnected", socket.isConnected());

        // Once the socket is closed, the next print can't connect, which gives the connect failure
        // rather than the print failure.
        socket.close();
        tap("Print QrCode");
        assertEquals("Bluetooth Connect Failed!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printBarCodeSendsAnEan13WhoseHeightFollowsTheDpiAtBothWidths() throws Exception {
        pickUsbPrinter();
        tap("Print BarCode");
        // Both heights fit 10 mm through mmToPx: 10 × 203 / 25.4 = 79.9, rounded to 80; 10 × 300 /
        // 25.4 = 118.1, rounded to 118.
        assertContains(RecordingUsbDeviceConnection.received.get(10, TimeUnit.SECONDS), ean13(80), "");

        // The second DPI (300) and the second width (80mm); the width change must leave the
        // barcode bytes unchanged.
        choose(R.id.printerDpi_spr, 1);
        choose(R.id.printerWidth_spr, 1);
        assertEquals("300", ((Spinner) activity.findViewById(R.id.printerDpi_spr)).getSelectedItem());
        tap("Print BarCode");
        assertContains(RecordingUsbDeviceConnection.received.get(10, TimeUnit.SECONDS), ean13(118), "");
    }

    @Test
    public void printQrCodeSendsAQrCodeOf20mm() throws Exception {
        pickUsbPrinter();
        // mmToPx rounds 20 × 203 / 25.4 = 159.8 up to 160, and the integer division 160 / 21 = 7.6
        // drops the remainder, leaving 7.
        tap("Print QrCode");
        // 20 mm at 203 dpi is 160 dots; 1234567890 takes 21 modules: 7 dots each.
        assertContains(RecordingUsbDeviceConnection.received.get(10, TimeUnit.SECONDS),
                new QRCode().setSize(7).setJustification(Justification.Center).getBytes("1234567890"), "");
    }

    // Helpers

    private static byte[] ean13(int heightInDots) {
        // JAN13_B is escpos-coffee's EAN-13 system; module width 2, and getBytes gives the whole
        // command with the 13 digits.
        return new BarCode().setSystem(BarCode.BarCodeSystem.JAN13_B).setBarCodeSize(2, heightInDots)
                .setJustification(Justification.Center).getBytes("1234567890123");
    }

    private EditText field() {
        // The connection field; its parent is also the view that tap() searches for buttons.
        return activity.findViewById(R.id.connectWay_edt);
    }

    private List<String> items(int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    private void choose(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // The Spinner posts its selection callback to the main looper, so the looper is run before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String buttonText) {
        // The buttons must be siblings of the field, matched by exact text; else the test fails
        // with "No button".
        ViewGroup root = (ViewGroup) field().getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(buttonText)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("No button " + buttonText);
    }

    private ListView openPicker(String title) {
        field().performClick();
        // Lets the click's posted work run so the dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is "USB" or "BlueTooth", the mode's name, and each row label is expected to
        // contain it.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.titleName_tv)).getText().toString());
        return dialog.findViewById(R.id.device_list);
    }

    /** The rows are unique labels that contain the title; a tapped row's label goes in the field. */
    private void assertPicksTheSecondOfTwoRows(String title) {
        ListView list = openPicker(title);
        assertEquals(2, list.getCount());
        String second = (String) list.getItemAtPosition(1);
        assertNotEquals(list.getItemAtPosition(0), second);
        assertTrue(second.contains(title));

        // A row click should put its label in the field and close the dialog.
        shadowOf(list).performItemClick(1);
        assertEquals(second, field().getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private UsbDevice attachUsbPrinter(String name) {
        // Arguments are id, alternate setting, name, class, subclass and protocol; class printer,
        // subclass 1 and protocol 2 make it a bidirectional printer interface under the USB
        // printer class.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Bit 7 of an endpoint address gives its direction: 0x81 is bulk IN, 0x01 is bulk OUT, the
        // one UsbConnection writes to.
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // The path becomes the picker label after "USB ", so each attached device needs a
        // different one.
        UsbDevice device = new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Maker", "Printer", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The second argument grants permission, so GetUSBDevices asks for none and openDevice
        // returns a connection.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Attaches a printer and picks it in USB mode, the mode the screen starts in. */
    private UsbDevice pickUsbPrinter() {
        UsbDevice device = attachUsbPrinter("/dev/bus/usb/001/002");
        shadowOf(openPicker("USB")).performItemClick(0);
        return device;
    }

    /** Pairs a printer, picks it in BlueTooth mode and returns the socket that the app prints on. */
    private BluetoothSocket pickBluetoothPrinter() throws Exception {
        BluetoothDevice device = pairBluetoothPrinter("00:11:22:33:44:55");
        choose(R.id.connectWay_spr, 1);
        shadowOf(openPicker("BlueTooth")).performItemClick(0);
        return device.createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    private BluetoothDevice pairBluetoothPrinter(String address) {
        // Each call makes a new device, so two addresses give two bonded devices.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("Printer");
        // The bonded set is copied and extended, so a second pairing keeps the first;
        // LinkedHashSet keeps them in pairing order.
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Reads on a thread of its own, as the connection's pipe holds only 1024 bytes, up to the cut. */
    static FutureTask<byte[]> receive(InputStream in) {
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Stops when the bytes end with the cut or when the stream ends (read gives -1), and
            // returns whatever was read either way.
            while (!endsWith(out.toByteArray(), CUT)) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                out.write(b);
            }
            return out.toByteArray();
        });
        Thread thread = new Thread(task);
        // A daemon thread, so a reader still blocked after a test, as in the failing print,
        // doesn't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private static void assertContains(byte[] sent, byte[] command, String text) throws Exception {
        // The text goes in ISO-8859-1, one byte per char, so the array is exactly the command
        // length plus the text length; with "" only the command is searched for.
        byte[] expected = Arrays.copyOf(command, command.length + text.length());
        System.arraycopy(text.getBytes("ISO-8859-1"), 0, expected, command.length, text.length());
        assertTrue(Arrays.toString(command) + text, indexOf(sent, expected) >= 0);
        assertTrue("cut", endsWith(sent, CUT));
    }

    private static boolean endsWith(byte[] data, byte[] end) {
        // Checks the last end.length bytes; data shorter than end gives false.
        return data.length >= end.length && indexOf(Arrays.copyOfRange(data, data.length - end.length, data.length), end) == 0;
    }

    private static int indexOf(byte[] data, byte[] part) {
        // A plain search for the first match: an empty part gives 0, and a part longer than data
        // gives -1 without comparing.
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Lets bytes() take a lambda that throws checked exceptions.
     */
    private interface Command {
        void write(EscPos escpos) throws Exception;
    }

    /**
     * Encodes the commands in memory; a failure becomes an AssertionError, and for CUT it happens
     * when the class loads, so every test fails.
     */
    private static byte[] bytes(Command command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            command.write(new EscPos(out));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }
}
