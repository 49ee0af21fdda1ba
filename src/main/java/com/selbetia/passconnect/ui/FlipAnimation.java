package com.selbetia.passconnect.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view it runs on about its vertical axis, like a card, between two faces: the face
 * shown at the start of a cycle turns away, and halfway through the other face is shown in its
 * place and turns in. Each repeat flips back the other way.
 */
public class FlipAnimation extends Animation {

    private final View first;
    private final View second;
    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;
    private boolean flipped;

    public FlipAnimation(View first, View second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = 180 * interpolatedTime;
        if (interpolatedTime < 0.5f) {
            flipped = false;
        } else {
            // The second half shows the other face turning in from the far side.
            degrees -= 180;
            if (!flipped) {
                flipped = true;
                boolean firstShown = first.getVisibility() == View.VISIBLE;
                first.setVisibility(firstShown ? View.GONE : View.VISIBLE);
                second.setVisibility(firstShown ? View.VISIBLE : View.GONE);
            }
        }
        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
