/*
 * Builds an animated ColorMatrix from the fraction alone, ignoring the start and end values: alpha
 * fades in, a darkening offset fades out and colors regain saturation. Each call refills one
 * shared array and returns the same ColorMatrix instance.
 */
package com.jalrator.barolo.util.helper;

import android.animation.TypeEvaluator;
import android.graphics.ColorMatrix;

public class AlphaSatColorMatrixEvaluator implements TypeEvaluator {

    float[] matrixValues = new float[20];
    public ColorMatrix colorMatrix = new ColorMatrix();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {

        // Set alpha range from 0 to 1
        float alpha = Math.min(fraction * 3f, 2f) / 2f;
        matrixValues[18] = alpha;

        // Brightness from 100 to 0
        float brightness = Math.round((1f - Math.min(fraction * 3f, 2.5f) / 2.5f) * 100);
        matrixValues[4] = matrixValues[9] = matrixValues[14] = -brightness;

        // Decrease Saturation
        float s = 1-Math.max(0.2f, fraction);
        float sr = (0.213f) * s;
        float sg = (0.715f) * s;
        float sb = (0.072f) * s;

        // Each row sums to s plus fraction, which is 1 once fraction reaches 0.2, and at fraction
        // 1 the matrix becomes identity.
        matrixValues[0] = sr + fraction;
        matrixValues[1] = sg;
        matrixValues[2] = sb;

        matrixValues[5] = sr;
        matrixValues[6] = sg + fraction;
        matrixValues[7] = sb;

        matrixValues[10] = sr;
        matrixValues[11] = sg;
        matrixValues[12] = sb + fraction;

        colorMatrix.set(matrixValues);
        return colorMatrix;
    }
}
