/*
 * Fits the drawable inside the view with its aspect ratio kept and centers it, by building an
 * image matrix each time the frame is set and before the frame goes to the superclass.
 */
package com.vellalin.pandalhopper;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

// Scales the image to fit inside the view and centers it
public class ScalingImageView extends AppCompatImageView {

    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalingImageView(Context context) {
        super(context);
    }

    /**
     * Reused on every layout to avoid allocating a matrix each time.
     */
    private Matrix tempMatrix = new Matrix();

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // With no drawable, the existing matrix is left as it is.
        if (getDrawable() != null) {
            int dw = getDrawable().getIntrinsicWidth();
            int dh = getDrawable().getIntrinsicHeight();

            float widthScale = (r - l) / (float)dw;
            float heightScale = (b - t) / (float)dh;
            // Example: a 1000x500 view and a 2000x2000 image give scales 0.5 and 0.25, so 0.25;
            // the image becomes 500x500 and is moved by (1000-500)/2 = 250 across and 0 down.
            float scale = Math.min(widthScale, heightScale);

            tempMatrix.setScale(scale, scale);
            tempMatrix.postTranslate((r - l - dw * scale) * 0.5f,
                                     (b - t - dh * scale) * 0.5f);

            setImageMatrix(tempMatrix);
        }

        return super.setFrame( l, t, r, b );
    }
}
