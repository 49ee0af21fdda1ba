/*
 * Turns text into a black-and-white barcode Bitmap with ZXing and keeps the result in a
 * process-wide map keyed by every input. On a cache miss, the writer builds a module matrix. The
 * white border around the set modules is cropped off, and each module is enlarged by a
 * whole-number factor taken from the requested width. The pixels are then copied into an RGB_565
 * bitmap. All callers share the one static cache, so repeated requests with equal arguments get
 * back the same Bitmap object.
 */
package com.selbetia.passconnect.common.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class BarcodeHelper {

    /**
     * Cache key holding all five encode arguments. Two requests hit the same entry only when
     * format, content, charset, width and height all match.
     */
    private static class Barcode {
        public final BarcodeFormat format;
        public final String content;
        public final String charset;
        public final int width;
        public final int height;

        public Barcode(BarcodeFormat format, String content, String charset, int width, int height) {
            this.format = format;
            this.content = content;
            this.charset = charset;
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object o) {
            if ((o == null) || !(o instanceof Barcode)) {
                return false;
            }

            if (this == o) return true;

            Barcode b = (Barcode)o;

            // BarcodeFormat is an enum, so identity comparison is enough for it. Content and
            // charset use string equality.
            return ((b.width == width) && (b.height == height) && (b.format == format) && b.content.equals(content) && b.charset.equals(charset));
        }

        @Override
        public int hashCode() {
            // Combines the same five fields that equals compares, with a multiplier of 31 and 0
            // for null fields, so equal keys hash alike.
            int result = (format != null) ? format.hashCode() : 0;
            result = 31 * result + ((content != null) ? content.hashCode() : 0);
            result = 31 * result + ((charset != null) ? charset.hashCode() : 0);
            result = 31 * result + width;
            result = 31 * result + height;
            return result;
        }
    }

    /**
     * Entries are only ever added here, so each cached Bitmap stays reachable through this map for
     * the life of the class.
     */
    private static final Map<Barcode, Bitmap> bitmapCache = new HashMap<Barcode, Bitmap>();

    private BarcodeHelper() {

    }

    /**
     * Returns the cached bitmap when there is one. Otherwise it encodes, crops and scales as
     * below, then caches the result. Returns null when ZXing rejects the input.
     */
    public static Bitmap encode(BarcodeFormat barcodeFormat, String contents, String charset, int width, int height) {
        Barcode barcode = new Barcode(barcodeFormat, contents, charset, width, height);
        Bitmap bitmap = bitmapCache.get(barcode);
        if (bitmap == null) {
            Writer writer = new MultiFormatWriter();
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // The charset hint tells ZXing how to turn the content into bytes. Margin 1 asks for a
            // narrow quiet zone, which the cropping below strips along with any other white edge.
            hints.put(EncodeHintType.CHARACTER_SET, charset);
            hints.put(EncodeHintType.MARGIN, 1);
            try {
                // The matrix can include white padding around the symbol, so the symbol's real
                // bounds are found by scanning.
                BitMatrix bitMatrix = writer.encode(contents, barcodeFormat, width, height, hints);
                int unscaledWidth = bitMatrix.getWidth();
                int unscaledHeight = bitMatrix.getHeight();

                // Top edge: advance row by row until a row holds at least one set module; top ends
                // as the index of that first row.
                int top = 0;
                boolean finished = false;
                while (!finished) {
                    for (int x = 0; x < unscaledWidth; x++) {
                        if (bitMatrix.get(x, top)) {
                            finished = true;
                            break;
                        }
                    }
                    if (!finished) {
                        top++;
                    }
                }

                // bottom is exclusive. It starts at the matrix height and shrinks while row
                // bottom-1 is all white.
                int bottom = unscaledHeight;
                finished = false;
                while (!finished) {
                    for (int x = unscaledWidth - 1; x >= 0; x--) {
                        if (bitMatrix.get(x, bottom - 1)) {
                            finished = true;
                            break;
                        }
                    }
                    if (!finished) {
                        bottom--;
                    }
                }

                // The left and right scans repeat this over columns, left inclusive and right
                // exclusive, giving a crop box of [left,right) by [top,bottom).
                int left = 0;
                finished = false;
                while (!finished) {
                    for (int y = 0; y < unscaledHeight; y++) {
                        if (bitMatrix.get(left, y)) {
                            finished = true;
                            break;
                        }
                    }
                    if (!finished) {
                        left++;
                    }
                }

                int right = unscaledWidth;
                finished = false;
                while (!finished) {
                    for (int y = unscaledHeight - 1; y >= 0; y--) {
                        if (bitMatrix.get(right - 1, y)) {
                            finished = true;
                            break;
                        }
                    }
                    if (!finished) {
                        right--;
                    }
                }

                int unscaledBarcodeWidth = right - left;
                int unscaledBarcodeHeight = bottom - top;
                // The scale comes from width only, rounded down, with a minimum of 1. Example: a
                // symbol 25 modules wide at width 200 gives scale 8 and a 200-pixel bitmap. Width
                // 210 still gives 8 (200 px). Width 20 gives scale 1, so the bitmap is 25 px,
                // wider than asked. The height follows the symbol's own aspect, not the height
                // argument.
                int scale = Math.max(width / unscaledBarcodeWidth, 1);
                int scaledBarcodeWidth = unscaledBarcodeWidth * scale;
                int scaledBarcodeHeight = unscaledBarcodeHeight * scale;
                int[] pixels = new int[scaledBarcodeWidth * scaledBarcodeHeight];
                int offset = 0;
                // Writes pixels in row-major order. Each source row is emitted scale times, and
                // within it each module scale times. So offset advances exactly scaledBarcodeWidth
                // per output row and fills the array with no gaps.
                for (int y = top; y < bottom; y++) {
                    for (int i = 0; i < scale; i++) {
                        for (int x = left; x < right; x++) {
                            for (int j = 0; j < scale; j++) {
                                pixels[offset++] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                            }
                        }
                    }
                }
                // RGB_565 has no alpha channel, which is enough for pure black and white.
                bitmap = Bitmap.createBitmap(scaledBarcodeWidth, scaledBarcodeHeight, Bitmap.Config.RGB_565);
                bitmap.setPixels(pixels, 0, scaledBarcodeWidth, 0, 0, scaledBarcodeWidth, scaledBarcodeHeight);
                // Only successful encodes are cached, so an input that fails is encoded again on
                // every call.
                bitmapCache.put(barcode, bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
                bitmap = null;
            }
        }
        return bitmap;
    }
}
