/*
 * Measures AspectImageView and ScalingImageView under Robolectric and reads back the image matrix
 * each one sets. The checks cover a height taken from an aspect attribute or from the image, a
 * cover fit, and a fit-and-centre.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** The views set an image matrix, which counts with scale type MATRIX, as in the layouts. */
    static float[] scaleAndShift(ImageView view, int width, int height) {
        view.setScaleType(ImageView.ScaleType.MATRIX);
        // The matrix is read after a layout at the given size, so it reflects that frame.
        view.layout(0, 0, width, height);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // In the 3x3 values, indexes 0 and 4 are the x and y scales and indexes 2 and 5 are the x
        // and y shifts.
        return new float[] {values[0], values[4], values[2], values[5]};
    }

    @Test
    public void aspectImageViewTakesItsHeightFromTheRatioOrTheImage() {
        AspectImageView fromRatio = new AspectImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "2.0").build());
        // A height spec of 0 is UNSPECIFIED with size 0, so only the view's own rule sets the
        // height: width 300 over ratio 2 gives 150.
        fromRatio.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        assertEquals(150, fromRatio.getMeasuredHeight());

        // The image covers the frame: a 100x100 image in 200x100 is doubled and moved up by 50.
        fromRatio.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertArrayEquals(new float[] {2, 2, 0, -50}, scaleAndShift(fromRatio, 200, 100), 1e-4f);

        AspectImageView fromImage = new AspectImageView(context);
        fromImage.setImageBitmap(Bitmap.createBitmap(100, 25, Bitmap.Config.ARGB_8888));
        fromImage.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        // With no ratio set, the image's 100:25 shape decides: 300 * 25 / 100 = 75.
        assertEquals(75, fromImage.getMeasuredHeight());

        AspectImageView stillLoading = new AspectImageView(context);  // no ratio and no image yet
        stillLoading.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        // With neither a ratio nor an image, the view claims no height.
        assertEquals(0, stillLoading.getMeasuredHeight());
    }

    @Test
    public void scalingImageViewFitsTheWholeImageAndCentresIt() {
        ScalingImageView view = new ScalingImageView(context);
        view.setImageBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
        // Fitting 1000x500 into 500x500 takes the smaller scale, 0.5, which gives a 500x250 image
        // centred with (500 - 250) / 2 = 125 above it and no horizontal shift.
        assertArrayEquals(new float[] {0.5f, 0.5f, 0, 125}, scaleAndShift(view, 500, 500), 1e-4f);
    }
}
