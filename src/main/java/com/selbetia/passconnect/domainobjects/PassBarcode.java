/*
 * Holds one barcode entry of a pass parsed from JSON and renders it to a Bitmap through
 * BarcodeHelper. The JSON format string is mapped to a Format constant, which supplies the ZXing
 * format. render keeps the last bitmap and its size, so repeated calls at the same size skip
 * encoding.
 */
package com.selbetia.passconnect.domainobjects;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.common.utils.BarcodeHelper;

import org.json.JSONObject;

public class PassBarcode {

    /**
     * Maps each pass-format string to its ZXing format. enabled is true for Aztec and QR and false
     * for PDF417.
     */
    public enum Format {
        AZTEC("PKBarcodeFormatAztec", BarcodeFormat.AZTEC, true),
        PDF417("PKBarcodeFormatPDF417", BarcodeFormat.PDF_417, false),
        QR("PKBarcodeFormatQR", BarcodeFormat.QR_CODE, true);

        private final String name;
        private final BarcodeFormat barcodeFormat;
        private final boolean enabled;

        Format(String name, BarcodeFormat barcodeFormat, boolean enabled) {
            this.name = name;
            this.barcodeFormat = barcodeFormat;
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }

        public BarcodeFormat getBarcodeFormat() {
            return barcodeFormat;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private Bitmap bitmap = null;
    private int width = 0;
    private int height = 0;

    private String altText;
    private Format format;
    private String message;
    private String messageEncoding;

    public PassBarcode(JSONObject data) {
        parseJson(data);
    }

    private void parseJson(JSONObject data) {
        // optString returns an empty string for missing keys, so these fields are non-null after
        // parsing. An unknown or missing format leaves format null.
        setAltText(data.optString("altText"));
        setFormatByName(data.optString("format"));
        setMessage(data.optString("message"));
        setMessageEncoding(data.optString("messageEncoding"));
    }

    public String getAltText() {
        return altText;
    }

    public void setAltText(String altText) {
        this.altText = altText;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * Sets the format whose name matches exactly. With no match, the previous value is kept.
     */
    public void setFormatByName(String name) {
        for (Format format : Format.values()) {
            if (name.equals(format.getName())) {
                setFormat(format);
            }
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageEncoding() {
        return messageEncoding;
    }

    public void setMessageEncoding(String messageEncoding) {
        this.messageEncoding = messageEncoding;
    }

    public Bitmap render(int width, int height) {
        // Encodes again only when nothing is cached or the size has changed. A null result from
        // encode leaves bitmap null, so the next call tries again.
        if ((bitmap == null) || (this.width != width) || (this.height != height)) {
            this.width = width;
            this.height = height;

            Format format = getFormat();
            // Without a recognised format, QR is used.
            if (format == null) {
                format = Format.QR;
            }
            bitmap = BarcodeHelper.encode(format.getBarcodeFormat(), getMessage(), getMessageEncoding(), width, height);
        }
        return bitmap;
    }
}
