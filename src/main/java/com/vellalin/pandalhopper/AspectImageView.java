/*
 * Image view whose measured height is derived from its measured width, and which center-crops its
 * image through an image matrix. onMeasure takes the ratio from the aspectRatio attribute, or from
 * the drawable's intrinsic size when that attribute is 0. setFrame builds the crop matrix only
 * when an explicit ratio is set.
 */
package com.vellalin.pandalhopper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view whose height follows its width. The ratio comes from the aspectRatio attribute,
 * or from the drawable when that is unset.
 */
public class AspectImageView extends AppCompatImageView {
    private float mAspectRatio;
    private Matrix tempMatrix = new Matrix();

    public AspectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    /**
     * This constructor skips attribute reading, so the ratio stays 0 and falls back to the
     * drawable's own proportions.
     */
    public AspectImageView(Context context) {
        super(context);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AspectImageView, 0, 0);
        try {
            mAspectRatio = a.getFloat(R.styleable.AspectImageView_aspectRatio, 0.0f);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a ratio or an image yet, the view measures as a plain image view.
        if (mAspectRatio == 0.0f && this.getDrawable() == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // With no attribute, an 800×600 drawable gives 1.333. The width spec's size is used as the
        // width whatever its mode.
        float aspectRatio = mAspectRatio != 0.0f ? mAspectRatio : (float) this.getDrawable().getIntrinsicWidth() / this.getDrawable().getIntrinsicHeight();
        // E.g. a width of 600 and a ratio of 1.5 give a height of 400.
        int height = Math.round(width / aspectRatio);
        this.setMeasuredDimension(width, height);
    }


    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        if (this.getDrawable() != null && mAspectRatio > 0.0f) {
            int intrinsicWidth = this.getDrawable().getIntrinsicWidth();
            int intrinsicHeight = this.getDrawable().getIntrinsicHeight();
            float effectiveWidth = r - l;
            float effectiveHeight = b - t;
            float widthFactor = effectiveWidth / intrinsicWidth;
            float heightFactor = effectiveHeight / intrinsicHeight;
            // Taking the larger factor makes the image cover the whole frame. A 600×400 frame with
            // an 800×600 image gives factors 0.75 and 0.667, so the image is scaled to 600×450 and
            // shifted up 25 px.
            float factor = Math.max(widthFactor, heightFactor);
            tempMatrix.setScale(factor, factor);
            tempMatrix.postTranslate((effectiveWidth - factor * intrinsicWidth) * 0.5f,
                                     (effectiveHeight - factor * intrinsicHeight) * 0.5f);
            this.setImageMatrix(tempMatrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
