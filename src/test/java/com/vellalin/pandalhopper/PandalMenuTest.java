/*
 * Drives the pandal screen's options menu from a new launch each time. It checks which items are
 * enabled for each mix of sign-in, pandal, admin and device position. It then adds a photo through
 * the document picker while tracking upload progress, moves a pandal to the device position after
 * a distance prompt, and deletes a pandal.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PandalMenuTest extends AppTestBase {
    static final double MY_LATITUDE = 22.551;
    static final double MY_LONGITUDE = 88.35;
    MainActivity launcher;

    /** A fresh start of the launcher, then a tap on the pandal once the refresh is in. */
    PandalActivity open(String token, double myLatitude, double myLongitude, String name) throws Exception {
        // Destroying the singleton makes the launch below build a new one and refresh under this
        // token, rather than keep the previous test's data.
        PandalDB.destroyInstance();
        launcher = launch(token, myLatitude, myLongitude).get();
        // Only a signed-in launch is waited on, because a null token never sets a user and the
        // wait would time out.
        if (token != null)
            waitFor(() -> PandalDB.getInstance().getUser() != null);
        return openPandal(launcher, name).get();
    }

    /** Which of add photo, move here, move to map centre and delete are enabled, as 0s and 1s. */
    static String enabled(PandalActivity screen) {
        // A throwaway PopupMenu supplies an empty Menu, so onCreateOptionsMenu can be run and its
        // items inspected.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.pandal_image)).getMenu();
        screen.onCreateOptionsMenu(menu);
        StringBuilder out = new StringBuilder();
        // This order sets the order of the digits: "1011" means add photo on, move here off, move
        // to map centre on and delete on.
        for (int id : new int[] {R.id.action_add_photo, R.id.action_move_pandal_to_here, R.id.action_move_pandal_to_map_center, R.id.action_delete_pandal})
            out.append(menu.findItem(id).isEnabled() ? '1' : '0');
        return out.toString();
    }

    static AlertDialog confirm(PandalActivity screen, int menuItem) {
        shadowOf(screen).clickMenuItem(menuItem);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void menuFollowsSignInVisibilityAdminAndFix() throws Exception {
        // Signed in, Md Ali Park allows only adding a photo, whereas Our Para Puja, which
        // signed-out launches do not list, has every item on.
        assertEquals("1000", enabled(open("user-token", MY_LATITUDE, MY_LONGITUDE, "Md Ali Park")));
        assertEquals("1111", enabled(open("user-token", MY_LATITUDE, MY_LONGITUDE, "Our Para Puja")));
        // The same pandal at position 0, 0 loses only move here.
        assertEquals("1011", enabled(open("user-token", 0, 0, "Our Para Puja")));
        // An admin can move Md Ali Park but cannot delete it.
        assertEquals("1110", enabled(open("admin-token", MY_LATITUDE, MY_LONGITUDE, "Md Ali Park")));
        assertEquals("0000", enabled(open(null, MY_LATITUDE, MY_LONGITUDE, "Md Ali Park")));  // last: its refresh is not awaited
    }

    @Test
    public void pickedPhotoIsUploadedAndBecomesTheBanner() throws Exception {
        PandalActivity screen = open("user-token", 0, 0, "Md Ali Park");
        // The photo list of pandal 3 stays null until it is fetched, and the uploaded photo is
        // read from that list further down.
        waitFor(() -> PandalDB.getInstance().getPhotos(3) != null);
        shadowOf(screen).clickMenuItem(R.id.action_add_photo);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The started intent carries the document request under EXTRA_INTENT, the way a chooser
        // wraps its target.
        Intent asked = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        assertEquals("image/jpeg", asked.getType());

        final List<String> shown = new ArrayList<>();
        ((TextView) screen.findViewById(R.id.pandal_id_text_view)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestImageProvider.pick(48, 36)));
        waitFor(() -> shown.contains("Photo upload 100% done"));
        assertEquals("Photo upload 0% done", shown.get(0));
        // The report just before 100% must be a partial share from 1 to 99, so at least one middle
        // step was shown.
        assertTrue(shown.get(shown.size() - 2).matches("Photo upload [1-9][0-9]?% done"));
        assertEquals(0, openFiles("48x36.jpg"));  // the picked image is closed after the upload

        PandalPhoto photo = PandalDB.getInstance().getPhotos(3)[0];
        assertEquals(48, photo.slide_width);
        // The uploaded photo also becomes the pandal's banner.
        assertEquals(photo.uuid, PandalDB.getInstance().getPandal(3).banner_photo_uuid);
        // Waits for the screen's shared photo promise before the tap, and then for the started
        // activity, which may only follow the tap later.
        waitFor(() -> PandalActivity.mPhotoPromise.isResolved());
        screen.findViewById(R.id.pandal_image).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent slideshow = shadowOf(screen).getNextStartedActivity();
        // The slideshow starts at the new photo, and with a single photo its counter reads "1 of
        // 1".
        assertEquals(photo.id, slideshow.getIntExtra(SlideshowActivity.ARG_FIRST_SLIDE_ID, 0));
        Robolectric.buildActivity(SlideshowActivity.class, slideshow).setup();
        waitFor(() -> ShadowToast.showedToast("1 of 1"));
    }

    @Test
    public void moveToHereTakesTheServersCoordinates() throws Exception {
        PandalActivity screen = open("user-token", MY_LATITUDE, MY_LONGITUDE, "Our Para Puja");
        AlertDialog dialog = confirm(screen, R.id.action_move_pandal_to_here);
        // The prompt states in metres how far the move takes the pandal from its place to the
        // device position.
        assertEquals("This moves the pandal by 110 metres.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The local copy only changes after the server answers, hence the wait; the server's
        // record for the user also shows the new latitude.
        waitFor(() -> PandalDB.getInstance().getPandal(5).latitude == MY_LATITUDE);
        assertEquals(MY_LONGITUDE, PandalDB.getInstance().getPandal(5).longitude, 0);
        assertTrue(serverData("user-1").contains("\"latitude\":22.551,"));
    }

    @Test
    public void deleteRemovesThePandalAndClosesTheScreen() throws Exception {
        PandalActivity screen = open("user-token", 0, 0, "Our Para Puja");
        // Confirming the delete has to finish the screen, remove pandal 5 from PandalDB and from
        // the launcher's list, and remove it on the server.
        confirm(screen, R.id.action_delete_pandal).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertNull(PandalDB.getInstance().getPandal(5));
        assertFalse(listed(launcher).contains("Our Para Puja"));
        assertFalse(serverData("user-1").contains("Our Para Puja"));
    }
}
