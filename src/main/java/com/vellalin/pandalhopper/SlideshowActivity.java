/*
 * Shows one pandal's photos from PandalDB full screen, starting at the photo whose id arrives in
 * the intent. Each photo index gets its bitmap from a jdeferred promise made by BitmapCache when
 * first needed, and the start index reuses PandalActivity.mPhotoPromise. Swipes move forward or
 * back with wraparound. Each image shown starts a prefetch of the next one in the same direction,
 * and toasts report download state and position.
 */
package com.vellalin.pandalhopper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

public class SlideshowActivity extends Activity {

    /**
     * Intent extra keys; the first slide is given by photo id, not by index.
     */
    public static final String ARG_PANDAL_ID = "pandal_id";
    public static final String ARG_FIRST_SLIDE_ID = "first_slide_id";

    int pandalId = 0;

    PandalPhoto[] photos;
    /**
     * One lazily created bitmap promise per photo, at the same index as in photos; a rejected one
     * is replaced when asked for again.
     */
    Promise<Bitmap, Object, Object>[] promises;

    /**
     * Index of the image on screen; it moves only when a bitmap arrives, so swiping again while a
     * load is pending asks for the same index again.
     */
    int imageNumber;
    Toast toast;
    DeferredManager mDeferredManager;
    /**
     * The swipe hint appears once per activity instance.
     */
    boolean shownSwipeMsg = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bun = getIntent().getExtras();
        // Needs extras present; Bundle.getInt gives 0 for a missing key, so a missing slide id
        // starts at index 0.
        pandalId = bun.getInt(SlideshowActivity.ARG_PANDAL_ID);

        int firstSlideId = bun.getInt(SlideshowActivity.ARG_FIRST_SLIDE_ID);

        mDeferredManager = new AndroidDeferredManager();
        photos = PandalDB.getInstance().getPhotos(pandalId);
        int firstSlideNumber = 0;
        // An id that is not found leaves the start at index 0.
        if (firstSlideId > 0) {
            for (int i = 0; i < photos.length; i++) {
                if (photos[i].id==firstSlideId) {
                    firstSlideNumber = i;
                    break;
                }
            }
        }
        // Java cannot create a generic array, hence the raw Promise array.
        promises = new Promise[photos.length];
        // May be null, in which case getBitmapPromise starts a download for this index.
        promises[firstSlideNumber] = PandalActivity.mPhotoPromise;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_slideshow);
        // One before the start, so the nextBitmap call below lands on it: start 2 gives 1, and
        // nextBitmap then picks 2.
        imageNumber = firstSlideNumber - 1;
        nextBitmap();
        ImageView imageView = findViewById(R.id.pandal_slideshow_image);
        imageView.setOnTouchListener(new OnSwipeTouchListener(getApplicationContext()) {
            @Override
            public void onSwipeRight() {
                prevBitmap();
            }
            @Override
            public void onSwipeLeft() {
                nextBitmap();
            }
        });
    }

    private Promise<Bitmap, Object, Object> getBitmapPromise(int i) {
        // A download that failed is started again.
        if (promises[i] == null || promises[i].isRejected()) {
            promises[i] = BitmapCache.getBitmapForPandal(getApplicationContext(), photos[i]);
        }
        return promises[i];
    }

    private void nextBitmap() {
        // Example with 5 photos: imageNumber 4 shows 0 and prefetches 1.
        final int photo_index = (imageNumber + 1) % photos.length;
        final int next_photo_index = (photo_index + 1) % photos.length;
        loadBitmap(photo_index, next_photo_index);
    }

    private void prevBitmap() {
        // Adding photos.length keeps the operand non-negative, since Java's % keeps a negative
        // sign: imageNumber 0 of 5 shows 4 and prefetches 3.
        final int photo_index = (imageNumber + photos.length - 1) % photos.length;
        final int next_photo_index = (photo_index + photos.length - 1) % photos.length;
        loadBitmap(photo_index, next_photo_index);
    }

    private void loadBitmap(final int photo_index, final int next_photo_index) {
        Promise<Bitmap, Object, Object> promise = getBitmapPromise(photo_index);
        // A promise that is already settled goes straight to its callbacks without this toast.
        if (promise.isPending()) {
            setToast(getString(R.string.ss_downloading_photo));
        }
        // AndroidDeferredManager runs these callbacks on the UI thread, so they may touch views.
        mDeferredManager.when(promise).done(new DoneCallback<Bitmap>() {
            @Override
            public void onDone(Bitmap bitmap) {
                setImage(photo_index, bitmap);
                // The prefetch starts only after this image is shown, so it does not compete with
                // the download the user is waiting for.
                getBitmapPromise(next_photo_index); // prefetch
            }
        }).fail(new FailCallback<Object>() {
            @Override
            public void onFail(Object error) {
                // imageNumber is left unchanged, so the next swipe asks for this index again and
                // the rejected promise is replaced.
                setToast(getString(R.string.ss_download_error));
            }
        });
    }

    private void setImage(int photo_index, Bitmap bitmap) {
        imageNumber = photo_index;
        ImageView imageView = findViewById(R.id.pandal_slideshow_image);
        imageView.setImageBitmap(bitmap);
        // The counter shown is one-based.
        setToast(String.format(getString(R.string.ss_photo_x_of_n), imageNumber + 1, photos.length));

        // Also fires after wrapping round to the first photo, if the hint has not been shown yet.
        if (photo_index == 0 && !shownSwipeMsg) {
            Toast toast = Toast.makeText(getApplicationContext(),
                                         getString(R.string.ss_swipe_photos), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
            shownSwipeMsg = true;
        }
    }

    /**
     * One reused toast, so quick messages replace each other instead of queuing.
     */
    private void setToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }
}
