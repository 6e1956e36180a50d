package com.cyvenia.mintegrate.android.printer;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/**
 * A Bluetooth receipt printer reached through a {@link PrinterConnection}. Images are sent as
 * ESC/POS raster bit images (GS v 0), one dot per pixel, dark pixels printed.
 */
public abstract class Printer {

    /**
     * Each GS v 0 band holds at most 255 rows, so yH is always 0. For example, a 600-row image
     * goes out as bands of 255, 255 and 90 rows.
     */
    private static final int BAND_HEIGHT = 255;
    private static final int FEED_LINES = 4;

    protected final PrinterConnection connection;
    protected final BluetoothDevice device;

    protected Printer(PrinterConnection connection, BluetoothDevice device) {
        this.connection = connection;
        this.device = device;
    }

    /**
     * Opens a secure link with checkStatus false, so no status request follows message 10.
     */
    public void connect() {
        connection.connect(device, false);
    }

    public void disconnect() {
        connection.disconnect();
    }

    /**
     * Asks the printer for its status; the reply comes back as message 15. Printers with no
     * status request send nothing.
     */
    public void checkStatus() {
    }

    /**
     * Prints the bitmap; message 13 follows when it has been sent, 16 when it could not be.
     */
    public void printImage(Bitmap bitmap) {
        // The whole command is built in memory, then written on the calling thread.
        connection.print(toRasterCommand(bitmap));
    }

    protected byte[] toRasterCommand(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Width is rounded up to whole bytes. For example, 384 px gives 48 bytes, and 383 px also
        // gives 48 with one pad bit.
        int widthBytes = (width + 7) / 8;
        int[] row = new int[width];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // ESC @: initialise
        out.write(0x1B);
        out.write(0x40);
        for (int top = 0; top < height; top += BAND_HEIGHT) {
            int rows = Math.min(BAND_HEIGHT, height - top);
            // GS v 0 m xL xH yL yH
            out.write(0x1D);
            out.write(0x76);
            out.write(0x30);
            out.write(0);
            out.write(widthBytes & 0xFF);
            out.write((widthBytes >> 8) & 0xFF);
            out.write(rows & 0xFF);
            out.write((rows >> 8) & 0xFF);
            for (int y = top; y < top + rows; y++) {
                // Reads one row at a time, so only a width-sized buffer is held.
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int xByte = 0; xByte < widthBytes; xByte++) {
                    int bits = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xByte * 8 + bit;
                        // Pad bits past the right edge stay 0 and print blank.
                        if (x < width && isDark(row[x])) {
                            // The most significant bit is the leftmost dot.
                            bits |= 0x80 >> bit;
                        }
                    }
                    out.write(bits);
                }
            }
        }
        // ESC d n: print and feed n lines
        out.write(0x1B);
        out.write(0x64);
        out.write(FEED_LINES);
        return out.toByteArray();
    }

    private static boolean isDark(int pixel) {
        // A pixel under half opacity prints blank whatever its colour. Otherwise a transparent
        // pixel with zero RGB would print black.
        if (Color.alpha(pixel) < 128) {
            return false;
        }
        // Integer weighted luminance, 0 to 255. For example, pure red gives 76 and prints, pure
        // green gives 149 and does not.
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return luminance < 128;
    }
}
