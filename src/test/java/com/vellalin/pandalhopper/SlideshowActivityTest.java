/*
 * Checks the photo slideshow. For a pandal with no photos, a tap shows a toast and starts nothing.
 * Two uploaded photos are shown in turn, and left and right swipes wrap round at either end. Each
 * photo is kept in the cache directory, so a restarted slideshow still loads it after the server
 * is stopped.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SlideshowActivityTest extends AppTestBase {
    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up come 20 ms apart on one horizontal line; a 250-pixel move in 40 ms
        // passes the distance and speed thresholds of 100 in OnSwipeTouchListener.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    static void waitForToast(String text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void slideshowLoopsThroughThePhotosAndCachesThem() throws Exception {
        MainActivity launcher = launch("user-token", 0, 0).get();
        waitFor(() -> PandalDB.getInstance().getUser() != null);
        ActivityController<PandalActivity> screen = openPandal(launcher, "Kumartuli Park");
        // The tap is made only once the photo list for pandal 2 is loaded, and here that list is
        // empty.
        waitFor(() -> PandalDB.getInstance().getPhotos(2) != null);
        screen.get().findViewById(R.id.pandal_image).performClick();
        waitForToast("There are no photos for this pandal yet");
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        for (int width : new int[] {64, 32})
            WebServerInterface.addPhoto(screen.get(), 2, TestImageProvider.pick(width, 24), "user-token");
        waitFor(() -> PandalDB.getInstance().getPhotos(2).length == 2);
        screen.pause().stop().destroy();

        // A second screen is opened after the uploads, so it finds both photos.
        PandalActivity second = openPandal(launcher, "Kumartuli Park").get();
        // mPhotoPromise is static and stays null until a screen has asked for photos, so both
        // conditions are checked.
        waitFor(() -> PandalActivity.mPhotoPromise != null && PandalActivity.mPhotoPromise.isResolved());
        second.findViewById(R.id.pandal_image).performClick();
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        Intent intent = shadowOf(second).getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), intent.getComponent().getClassName());
        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        View image = slideshow.findViewById(R.id.pandal_slideshow_image);
        waitForToast("1 of 2");
        swipe(image, 300, 50);  // left
        waitForToast("2 of 2");
        swipe(image, 300, 50);  // left, round to the first
        waitForToast("1 of 2");
        swipe(image, 50, 300);  // right, round to the last
        waitForToast("2 of 2");
        swipe(image, 50, 300);
        waitForToast("1 of 2");

        // Both photos were downloaded once; with the photo host gone they come from the disk cache.
        for (PandalPhoto photo : PandalDB.getInstance().getPhotos(2))
            assertTrue(new File(slideshow.getCacheDir(), "v14i" + photo.id + ".jpg").exists());
        // With the server stopped, a new slideshow can only read the photos from those cache
        // files.
        server.stop();
        slideshow = Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
        swipe(slideshow.findViewById(R.id.pandal_slideshow_image), 300, 50);
        waitForToast("2 of 2");
        assertEquals(0, openFiles("v14i" + PandalDB.getInstance().getPhotos(2)[1].id + ".jpg"));  // read and closed
        // Restarted because the teardown after each test stops the server again.
        server.start();
    }
}
