/*
 * Tests that iM3BarcodeScannerView decodes camera preview frames built by hand and reports each
 * hit to its listener as "TYPE contents". The Robolectric camera is opened and given a 240 by 240
 * preview size. Each test builds a white NV21 frame of that size and hands it straight to
 * onPreviewFrame. One test draws a QR code into the frame and expects exactly one scan, and the
 * other leaves the frame blank and expects none.
 */
package com.selbetia.toolkit.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@SuppressWarnings("deprecation")
public class iM3BarcodeScannerViewTest {
    private static final int SIZE = 240;

    /**
     * Filled by the listener in setUp, in the order the view reports scans, so the tests can
     * compare the whole list.
     */
    private final List<String> scans = new ArrayList<>();
    private iM3BarcodeScannerView view;
    private Camera camera;

    @Before
    public void setUp() {
        view = new iM3BarcodeScannerView(RuntimeEnvironment.getApplication(), null);
        // Only QR codes are enabled, which is why the decoded type must be QR_CODE.
        view.setBarcodeTypes(iM3BarcodeScannerView.BarcodeType.QR_CODE);
        view.setOnBarcodeScannedListener(new iM3BarcodeScannerView.OnBarcodeScannedListener() {
            @Override
            public void onBarcodeScanned(iM3BarcodeScannerView.BarcodeType type, String contents) {
                scans.add(type + " " + contents);
            }
        });
        // The camera's preview size is set to SIZE by SIZE so it agrees with the 240 by 240 frames
        // built below.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
    }

    @Test
    public void previewFrameWithQrCodeIsDecoded() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("https://wallet.test/passes/42", BarcodeFormat.QR_CODE, SIZE, SIZE);
        byte[] frame = blankFrame();
        // Each set QR module blackens the luminance byte at y * SIZE + x, so pixel (3, 2) is index
        // 2 * 240 + 3 = 483, giving black modules on white.
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                if (code.get(x, y)) frame[y * SIZE + x] = 0;

        view.onPreviewFrame(frame, camera);

        assertEquals(Arrays.asList("QR_CODE https://wallet.test/passes/42"), scans);
    }

    @Test
    public void previewFrameWithoutCodeIsIgnored() {
        view.onPreviewFrame(blankFrame(), camera);

        assertTrue(scans.isEmpty());
    }

    /** A white NV21 frame: the luminance plane, then the chroma plane at neutral. */
    private static byte[] blankFrame() {
        // For SIZE 240 this is 86400 bytes, with 57600 bytes of luminance followed by 28800 bytes
        // of chroma.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        Arrays.fill(frame, 0, SIZE * SIZE, (byte) 255);
        Arrays.fill(frame, SIZE * SIZE, frame.length, (byte) 128);
        return frame;
    }
}
