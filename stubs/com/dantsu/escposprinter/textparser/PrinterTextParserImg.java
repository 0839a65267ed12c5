/*
 * Stand-in for the ESC/POS printer library, which the registries here don't serve: see README.md.
 */
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosPrinter;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

public class PrinterTextParserImg {

    /**
     * Returns the drawable, on white, scaled down to the printer's width where it is wider, as the
     * hexadecimal text of its ESC/POS monochrome raster image, for an <img> tag.
     */
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Drawable drawable) {
        int width = Math.min(drawable.getIntrinsicWidth(), printer.getPrinterWidthPx());
        int height = drawable.getIntrinsicHeight() * width / drawable.getIntrinsicWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        byte[] bytes = new RasterBitImageWrapper().getBytes(new EscPosImage(new BitmapImage(bitmap), new BitonalThreshold()));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static class BitmapImage implements CoffeeImage {
        private final Bitmap bitmap;

        BitmapImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getHeight() {
            return bitmap.getHeight();
        }

        public CoffeeImage getSubimage(int x, int y, int w, int h) {
            return new BitmapImage(Bitmap.createBitmap(bitmap, x, y, w, h));
        }

        public int getRGB(int x, int y) {
            return bitmap.getPixel(x, y);
        }
    }
}
