/*
 * Shows a non-cancelable progress dialog whose content flips without end between two image views
 * while cycling through a set of drawables. The first constructor call reads the image resource
 * ids into a static array that every later instance reuses. onCreate turns those ids into frames,
 * mirroring a lone image to get a second frame, and builds a FlipAnimation that repeats
 * indefinitely. onStart runs the animation on the dialog layout and onStop cancels it. Each repeat
 * loads the next frame into one of the two views, picked by the parity of the frame index.
 */
package com.selbetia.passconnect.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.selbetia.passconnect.R;

@SuppressWarnings("unused")
public class PMProgressDialog extends ProgressDialog {

    /**
     * Shared by all instances and filled only once, so a later context reuses the ids read through
     * the first context's resources.
     */
    private static int[] imageIds = null;

    ImageView firstImage;
    ImageView secondImage;
    Drawable[] frames;
    int frameIndex;

    private FlipAnimation flipAnimation;

    public PMProgressDialog(Context context) {
        super(context, R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize);

        if (imageIds == null) {
            TypedArray imgs = context.getResources().obtainTypedArray(R.array.progress_dialog_images);
            imageIds = new int[imgs.length()];
            for (int i = 0; i < imgs.length(); i++) {
                imageIds[i] = imgs.getResourceId(i, 0);
            }

            imgs.recycle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm_progress_dialog);
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.bg_pm_progress_dialog));

        // With two or more ids, each id becomes one frame in array order.
        if (imageIds.length > 1) {
            frames = new Drawable[imageIds.length];
            for (int i = 0; i < imageIds.length; i++) {
                frames[i] = getContext().getResources().getDrawable(imageIds[i]);
            }
        }
        else {
            frames = new Drawable[2];
            frames[0] = getContext().getResources().getDrawable(imageIds[0]);

            // With a single image, the second frame is a horizontally mirrored copy of it
            BitmapDrawable reversedImage = new BitmapDrawable(getContext().getResources(),
                    ((BitmapDrawable) frames[0]).getBitmap().copy(Bitmap.Config.ARGB_8888, true));
            frames[1] = reversedImage;

            int width = reversedImage.getBitmap().getWidth();
            int height = reversedImage.getBitmap().getHeight();

            // One row at a time is read into this buffer, reversed in place and written back.
            // Pixel x is swapped with width-x-1 for x below width/2, so a width of 5 swaps 0↔4 and
            // 1↔3 and leaves 2 in place.
            int[] pixels = new int[width];
            Bitmap bitmap = reversedImage.getBitmap();
            for (int y = 0; y < height; y++) {
                reversedImage.getBitmap().getPixels(pixels, 0, width, 0, y, width, 1);
                for (int x = 0; x < width / 2; x++) {
                    int temp = pixels[x];
                    pixels[x] = pixels[width - x - 1];
                    pixels[width - x - 1] = temp;
                }
                bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
            }
        }

        firstImage = findViewById(R.id.img_progress_dialog_1);
        secondImage = findViewById(R.id.img_progress_dialog_2);

        flipAnimation = new FlipAnimation(firstImage, secondImage);
        flipAnimation.setDuration(1000);
        flipAnimation.setInterpolator(new OvershootInterpolator());
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {
                // The index wraps modulo the frame count. With 3 frames it runs 1, 2, 0, 1, and so
                // on. Even indices go to firstImage and odd ones to secondImage, so with an odd
                // count the indices 2 and 0 both land on firstImage in a row.
                frameIndex = (frameIndex + 1) % frames.length;

                if (frameIndex % 2 == 0 ) {
                    firstImage.setImageDrawable(frames[frameIndex]);
                }
                else {
                    secondImage.setImageDrawable(frames[frameIndex]);
                }
            }
        });
        // INFINITE repeats mean the animation never ends by itself, and onAnimationRepeat keeps
        // advancing frames until onStop cancels it.
        flipAnimation.setRepeatCount(Animation.INFINITE);
        flipAnimation.setRepeatMode(Animation.RESTART);
    }

    @Override
    public void onStart() {
        super.onStart();

        View v = findViewById(R.id.layout_progress_dialog);
        // The animation runs on the containing layout, so both image views move together, and it
        // restarts each time the dialog starts.
        v.startAnimation(flipAnimation);
    }

    @Override
    protected void onStop() {
        super.onStop();
        flipAnimation.cancel();
    }

    /**
     * The dialog is set non-cancelable, so back does not close it, and the caller must dismiss the
     * returned dialog itself.
     */
    public static PMProgressDialog showProgress(Context context) {
        PMProgressDialog dialog = new PMProgressDialog(context);
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }

}
