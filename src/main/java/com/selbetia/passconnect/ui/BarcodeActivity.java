package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.common.utils.BarcodeHelper;

/**
 * Class created to display a barcode that is sent as an intent.
 */
public class BarcodeActivity extends Activity
{
    /** Holds the message to be encoded in the barcode. */
    private String mBarcodeText;

    /**
     * Shows the intent's "barcode" extra as a QR code sized to the image view's inner area,
     * excluding padding. mBarcodeText is null when the intent has no such extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Encoding waits for a layout pass with a nonzero measured width, because the size is zero
        // before layout. The listener then removes itself so the bitmap is built only once.
        super.onCreate(savedInstanceState);

        // Apply the xml view.
        this.setContentView(R.layout.barcode_activity);

        // Read the barcode text from the intent if available.
        mBarcodeText = this.getIntent().getStringExtra("barcode");

        // Find the image view.
        final ImageView imageView = findViewById(R.id.img_barcode);

        // Define the layout listener so that we can pull the measured values.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            /**
             * Catches the layout notification and applies the BarcodeHelper to the view.
             */
            @Override
            public void onGlobalLayout()
            {

                // Check that the view has been rendered.
                if (imageView.getMeasuredWidth() != 0) {

                    // Remove the layout listener.
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Encode the barcode.
                    imageView.setImageBitmap(BarcodeHelper.encode(BarcodeFormat.QR_CODE, mBarcodeText, "iso-8859-1",
                            imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight(),
                            imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom()));
                }
            }
        });
    }
}
