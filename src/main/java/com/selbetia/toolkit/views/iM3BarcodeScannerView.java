/*
 * startCamera opens the back camera and stopCamera releases it, while the surface callbacks track
 * whether the drawing surface exists. The preview starts only once both are ready, whichever comes
 * first, through the surfaceReady flag and the camera null check. Frames come one at a time
 * through a one-shot callback that is re-requested only when a frame holds no barcode, so a hit
 * stops the search.
 */
package com.selbetia.toolkit.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The back camera's preview, whose frames are searched for barcodes of the types asked for. The
 * first barcode found goes to the listener, and the search stops until the camera is started
 * again.
 */
@SuppressWarnings("deprecation")
public class iM3BarcodeScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader is shared by every frame, and its format hints come from setBarcodeTypes.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private OnBarcodeScannedListener listener;
    private Camera camera;
    private boolean surfaceReady;

    public iM3BarcodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // By default every BarcodeType constant is searched for, which is QR_CODE alone.
        setBarcodeTypes(BarcodeType.values());
    }

    public void setBarcodeTypes(BarcodeType... types) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Each BarcodeType name must also be a ZXing BarcodeFormat name, because valueOf throws
        // IllegalArgumentException otherwise; the lookup back in onPreviewFrame relies on the same
        // match.
        for (BarcodeType type : types) formats.add(BarcodeFormat.valueOf(type.name()));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public void setOnBarcodeScannedListener(OnBarcodeScannedListener listener) {
        this.listener = listener;
    }

    /** @return false if there is no back camera or it can't be opened. */
    public boolean startCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first back camera opened; if a camera is already open, none is
        // opened and the method returns true.
        for (int id = 0; camera == null && id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) continue;
            try {
                camera = Camera.open(id);
            } catch (RuntimeException e) {
                // Camera.open throws when the camera can't be had, for example when another app
                // holds it.
                return false;
            }
            // Turn the preview upright for the way the screen is turned.
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // For example, a sensor orientation of 90 with ROTATION_90 (value 1) gives (90 - 90 +
            // 360) % 360 = 0, and with ROTATION_0 it gives 90; adding 360 keeps the result from
            // going negative.
            camera.setDisplayOrientation((info.orientation - rotation * 90 + 360) % 360);
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only where the camera supports it; otherwise the camera's
            // default focus mode is kept.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // If the surface doesn't exist yet, surfaceCreated starts the preview later.
            if (surfaceReady) startPreview();
        }
        // This is false when no back-facing camera was found.
        return camera != null;
    }

    public void stopCamera() {
        if (camera != null) {
            // The preview is stopped before release, and camera is set to null so a later
            // startCamera can open a camera again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            // Only one frame is delivered per request, so frames are decoded one at a time and the
            // next one must be asked for.
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            // If the surface can't be attached, the camera is released, so surfaceCreated won't
            // try to start it again.
            stopCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // This covers a camera that was opened before the surface existed.
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera stays open while its surface is gone, and a new surface restarts the preview
        // through surfaceCreated.
        if (camera != null) camera.stopPreview();
    }

    /** Searches one preview frame (NV21, whose first plane is the luminance); frames are taken one at a time. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The luminance source covers the whole frame, reading its first width times height bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (NotFoundException e) {
            // The next frame is requested only when no barcode was found; after a hit it is not,
            // so the search stops until the camera is started again.
            camera.setOneShotPreviewCallback(this);
            return;
        } finally {
            // The reset runs whether or not decoding succeeded, so no state carries over to the
            // next frame.
            reader.reset();
        }
        // With no listener set, the result is dropped, but the search still stops.
        if (listener != null) listener.onBarcodeScanned(BarcodeType.valueOf(result.getBarcodeFormat().name()), result.getText());
    }

    public enum BarcodeType {
        QR_CODE
    }

    public interface OnBarcodeScannedListener {
        void onBarcodeScanned(BarcodeType type, String contents);
    }
}
