/*
 * Opens the camera to scan a QR code and returns the first scanned text to the caller as the
 * "scan_result" extra with RESULT_OK, then closes. The camera runs only between onResume and
 * onPause, with a pulsing bar animated while it runs; if it cannot start, a non-cancelable dialog
 * offers retry or cancel, and cancel finishes without setting a result, leaving the default
 * RESULT_CANCELED.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selbetia.passconnect.R;
import com.selbetia.toolkit.views.iM3BarcodeScannerView;

public class ScanActivity extends BaseActivity {

  iM3BarcodeScannerView scannerView;
  ImageView barcodeRedBar;
  Animation redBarAnimation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.scan_activity);

    setTitle(R.string.title_scan_barcode);

    scannerView = (iM3BarcodeScannerView)findViewById(R.id.camera_view);
    // Only QR codes are looked for, matching the QR images this app draws for passes.
    scannerView.setBarcodeTypes(iM3BarcodeScannerView.BarcodeType.QR_CODE);
    scannerView.setOnBarcodeScannedListener(new iM3BarcodeScannerView.OnBarcodeScannedListener() {
      @Override
      public void onBarcodeScanned(iM3BarcodeScannerView.BarcodeType type, String contents) {
        // Stop the bar before finishing; the camera itself is stopped in onPause, which runs as
        // the activity finishes.
        barcodeRedBar.clearAnimation();
        Intent intent = new Intent();
        intent.putExtra("scan_result", contents);
        setResult(RESULT_OK, intent);
        finish();
      }
    });

    barcodeRedBar = (ImageView)findViewById(R.id.img_barcode_red_bar);
    // Loaded once and restarted on each resume or successful retry.
    redBarAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_in);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // show an error if the camera could not be started
    if (!scannerView.startCamera())
      showCameraError();
    else
      barcodeRedBar.startAnimation(redBarAnimation);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Releases the camera whenever the screen leaves the foreground; onResume starts it again.
    scannerView.stopCamera();
    barcodeRedBar.clearAnimation();
  }

  /**
   * Retry repeats onResume's start attempt and reopens this dialog on each failure, so it loops
   * until the camera starts or the user cancels.
   */
  final void showCameraError() {
    new AlertDialog.Builder(this)
            .setTitle(R.string.scan_camera_error_title)
            .setMessage(R.string.scan_camera_error_message)
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (!scannerView.startCamera())
                  showCameraError();
                else
                  barcodeRedBar.startAnimation(redBarAnimation);
              }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            })
            .setCancelable(false)
            .show();
  }
}
