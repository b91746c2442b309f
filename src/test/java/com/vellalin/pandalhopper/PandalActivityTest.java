/*
 * Checks the pandal screen opened from the launcher list. It covers what the screen shows to an
 * admin and to a signed-out user, including the rounded star count, the id line, the login
 * message, the rating choices and the banner. It checks that a rating picked on the screen reaches
 * the database and the server once the screen is torn down. It also checks that Directions starts
 * a view intent for a maps route to the pandal's coordinates.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

public class PandalActivityTest extends AppTestBase {
    static int visibility(PandalActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    static View withText(PandalActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches, and the test fails with an index error when
        // none does.
        return views.get(0);
    }

    @Test
    public void pandalScreenShowsNameStarsIdAndBanner() throws Exception {
        MainActivity launcher = launch("admin-token", 0, 0).get();
        // The screen is opened only after the refresh has set the user, since what it shows
        // depends on who is signed in.
        waitFor(() -> PandalDB.getInstance().getUser() != null);
        PandalActivity admin = openPandal(launcher, "Bagbazar Sarbojanin").get();
        assertEquals("Bagbazar Sarbojanin", ((TextView) admin.findViewById(R.id.pandal_name_text_view)).getText().toString());
        assertEquals(View.VISIBLE, visibility(admin, R.id.pandal_star5));  // 4.5 rounds to 5
        assertEquals("Pandal id: 1", ((TextView) admin.findViewById(R.id.pandal_id_text_view)).getText().toString());
        assertEquals(View.VISIBLE, visibility(admin, R.id.pandal_id_text_view));
        assertEquals(View.GONE, visibility(admin, R.id.pandal_login_message));
        assertEquals(View.VISIBLE, visibility(admin, R.id.pandal_radio_group2));
        assertNotNull(((ImageView) admin.findViewById(R.id.pandal_image)).getDrawable());  // ban1

        PandalDB.destroyInstance();  // a fresh start signed out
        PandalActivity signedOut = openPandal(launch(null, 0, 0).get(), "Santosh Mitra Square").get();
        assertEquals(View.VISIBLE, visibility(signedOut, R.id.pandal_star3));  // 2.5 rounds to 3
        assertEquals(View.GONE, visibility(signedOut, R.id.pandal_star4));
        assertEquals(View.GONE, visibility(signedOut, R.id.pandal_id_text_view));
        assertEquals(View.VISIBLE, visibility(signedOut, R.id.pandal_login_message));
        assertEquals(View.GONE, visibility(signedOut, R.id.pandal_radio_group2));
        assertEquals(View.GONE, visibility(signedOut, R.id.pandal_wishlist_linear_layout));
        assertEquals(null, ((ImageView) signedOut.findViewById(R.id.pandal_image)).getDrawable());
    }

    @Test
    public void ratingIsSentWhenTheScreenIsLeft() throws Exception {
        MainActivity launcher = launch("user-token", 0, 0).get();
        waitFor(() -> PandalDB.getInstance().getUser() != null);
        ActivityController<PandalActivity> screen = openPandal(launcher, "Kumartuli Park");
        assertEquals(View.GONE, visibility(screen.get(), R.id.pandal_id_text_view));
        // The rating is only picked here; the wait below comes after destroy because leaving the
        // screen is what sends it.
        screen.get().findViewById(R.id.radio_1).performClick();
        screen.pause().stop().destroy();
        waitFor(() -> PandalDB.getInstance().getMyRating(2) == 1);
        assertEquals(2.0, PandalDB.getInstance().getPandal(2).average_rating, 1e-9);  // (3 + 1) / 2

        screen = openPandal(launcher, "Kumartuli Park");
        // On reopening, the screen checks the rating stored for this user.
        assertTrue(((android.widget.RadioButton) screen.get().findViewById(R.id.radio_1)).isChecked());
        screen.get().findViewById(R.id.radio_wish).performClick();
        assertEquals(View.VISIBLE, visibility(screen.get(), R.id.note_image_view));
        screen.pause().stop().destroy();
        waitFor(() -> PandalDB.getInstance().getMyRating(2) == PandalDB.WISH_RATING);
        // With the wish in place of the 1, the average returns to the other rating of 3 alone, so
        // a wish is not counted as a rating.
        assertEquals(3.0, PandalDB.getInstance().getPandal(2).average_rating, 1e-9);

        // The server's record for this user holds rating 0 for pandal 2 once the wish is sent.
        assertTrue(serverData("user-1").contains("{\"pandal_id\":2,\"rating\":0}"));
    }

    @Test
    public void directionsOpenTheMapsAddress() {
        PandalActivity screen = openPandal(launch(null, 0, 0).get(), "Md Ali Park").get();
        withText(screen, "Directions").performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=22.5797,88.361", intent.getDataString());
    }
}
