/*
 * Stand-in for the ESC/POS printer library, which the registries here don't serve: see README.md.
 * It parses the app's formatted text and hands the ESC/POS encoding to escpos-coffee.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst.Justification;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.BarCode;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {

    private static final Pattern LINE = Pattern.compile("\\[([LCR])\\](.*)");
    private static final Pattern TAG = Pattern.compile("<(/?)(\\w+)([^>]*)>");

    private final DeviceConnection connection;
    private final int printerDpi;
    private final float printerWidthMM;

    /**
     * Connects to the printer. The characters per line are those of the printer's font at its
     * width; the alignment tags leave the layout of a line to the printer, so they are not used.
     */
    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine) throws EscPosConnectionException {
        this.connection = connection;
        this.printerDpi = printerDpi;
        this.printerWidthMM = printerWidthMM;
        connection.connect();
    }

    public int mmToPx(float mm) {
        return Math.round(mm * printerDpi / 25.4f);
    }

    public int getPrinterWidthPx() {
        return mmToPx(printerWidthMM);
    }

    /**
     * Prints the lines of text, each starting with [L], [C] or [R], with the tags <b>, <u>,
     * <font size='big'>, <img>, <barcode type='ean13' height='mm'> and <qrcode size='mm'>, then
     * feeds and cuts.
     */
    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException,
            EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EscPos escpos = new EscPos(bytes);
        CharsetEncoder encoder = Charset.forName(escpos.getDefaultCharsetName()).newEncoder();
        try {
            for (String line : text.split("\n")) {
                Matcher lineMatcher = LINE.matcher(line);
                if (!lineMatcher.matches()) {
                    throw new EscPosParserException("A line must start with [L], [C] or [R]: " + line);
                }
                Justification justification = Justification.values()["LCR".indexOf(lineMatcher.group(1))];
                Style style = new Style().setJustification(justification);
                String content = lineMatcher.group(2);
                Matcher tag = TAG.matcher(content);
                int end = 0;
                while (tag.find()) {
                    writeText(escpos, encoder, style, content.substring(end, tag.start()));
                    String name = tag.group(2);
                    boolean open = tag.group(1).isEmpty();
                    end = tag.end();
                    if (name.equals("b")) {
                        style.setBold(open);
                    } else if (name.equals("u")) {
                        style.setUnderline(open ? Style.Underline.OneDotThick : Style.Underline.None_Default);
                    } else if (name.equals("font") && (!open || attribute(tag, "size").equals("big"))) {
                        Style.FontSize size = open ? Style.FontSize._2 : Style.FontSize._1;
                        style.setFontSize(size, size);
                    } else if (open && (name.equals("img") || name.equals("barcode") || name.equals("qrcode"))) {
                        int close = content.indexOf("</" + name + ">", end);
                        if (close < 0) {
                            throw new EscPosParserException("<" + name + "> is not closed.");
                        }
                        writeCode(escpos, name, tag, content.substring(end, close), justification);
                        end = close + name.length() + 3;
                        tag.region(end, content.length());
                    } else {
                        throw new EscPosParserException("Unknown tag: " + tag.group());
                    }
                }
                writeText(escpos, encoder, style, content.substring(end));
                escpos.write(style, "\n");
            }
            escpos.feed(1).cut(EscPos.CutMode.PART);
        } catch (IOException e) {
            throw new EscPosEncodingException(e.getMessage());
        }
        connection.send(bytes.toByteArray());
        return this;
    }

    /**
     * Closes the link to the printer.
     */
    public EscPosPrinter disconnectPrinter() {
        connection.disconnect();
        return this;
    }

    private static void writeText(EscPos escpos, CharsetEncoder encoder, Style style, String text)
            throws IOException, EscPosEncodingException {
        if (!encoder.canEncode(text)) {
            throw new EscPosEncodingException("The printer's charset can't encode: " + text);
        }
        if (!text.isEmpty()) {
            escpos.write(style, text);
        }
    }

    /**
     * Writes an image from PrinterTextParserImg, an EAN-13 barcode or a QR code, sizes in mm.
     */
    private void writeCode(EscPos escpos, String name, Matcher tag, String data, Justification justification)
            throws IOException, EscPosParserException, EscPosBarcodeException {
        try {
            if (name.equals("img")) {
                byte[] image = new byte[data.length() / 2];
                for (int i = 0; i < image.length; i++) {
                    image[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
                }
                // The raster starts with ESC a n, its justification.
                image[2] = (byte) justification.value;
                escpos.write(image, 0, image.length);
            } else if (name.equals("barcode")) {
                // Only ean13 is accepted here, where the library also prints other types such as
                // ean8, upca and 128.
                if (!attribute(tag, "type").equals("ean13")) {
                    throw new EscPosParserException("Unknown barcode type: " + tag.group());
                }
                escpos.write(new BarCode().setSystem(BarCode.BarCodeSystem.JAN13_B)
                        .setBarCodeSize(2, mmToPx(Float.parseFloat(attribute(tag, "height"))))
                        .setJustification(justification), data);
            } else {
                int modules = Encoder.encode(data, ErrorCorrectionLevel.M).getVersion().getDimensionForVersion();
                escpos.write(new QRCode().setSize(mmToPx(Float.parseFloat(attribute(tag, "size"))) / modules)
                        .setJustification(justification), data);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new EscPosParserException("Can't read " + tag.group() + ": " + e.getMessage());
        } catch (IllegalArgumentException | WriterException e) {
            throw new EscPosBarcodeException(e.getMessage());
        }
    }

    private static String attribute(Matcher tag, String name) throws EscPosParserException {
        Matcher value = Pattern.compile(name + "='([^']*)'").matcher(tag.group(3));
        if (!value.find()) {
            throw new EscPosParserException(tag.group() + " has no " + name + ".");
        }
        return value.group(1);
    }
}
