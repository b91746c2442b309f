/*
 * Checks the add-pandal screen started from the launcher menu. At position 0, 0 the here option
 * and Done start disabled, and a blank name keeps Done off. Done with a padded name finishes the
 * screen and adds a private pandal whose name has its spaces trimmed, placed at the map centre.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddPandalActivityTest extends AppTestBase {
    @Test
    public void doneAddsANamedPandalAtTheMapCentreWithoutAFix() throws Exception {
        // Position 0, 0 is what the screen treats as having no GPS position, so its here option
        // stays disabled.
        MainActivity launcher = launch("user-token", 0, 0).get();
        waitFor(() -> PandalDB.getInstance().getUser() != null);
        shadowOf(launcher).clickMenuItem(R.id.action_add_pandal);
        AddPandalActivity screen = Robolectric.buildActivity(AddPandalActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertFalse(screen.findViewById(R.id.add_pandal_here_radio_button).isEnabled());
        assertFalse(screen.findViewById(R.id.add_pandal_done_button).isEnabled());

        EditText name = screen.findViewById(R.id.add_pandal_name_edit_text);
        name.setText("   ");
        assertFalse(screen.findViewById(R.id.add_pandal_done_button).isEnabled());
        name.setText("  New Pandal ");
        assertTrue(screen.findViewById(R.id.add_pandal_done_button).performClick());
        assertTrue(screen.isFinishing());

        // The add reaches PandalDB asynchronously, so the test waits on the launcher's list; the
        // list index then picks the same pandal from getPandals, because the launcher fills both
        // in one order.
        waitFor(() -> listed(launcher).contains("New Pandal"));
        Pandal added = PandalDB.getInstance().getPandals()[listed(launcher).indexOf("New Pandal")];
        assertFalse(added.is_public);
        assertEquals(MAP_LATITUDE, added.latitude, 0);
        assertEquals(MAP_LONGITUDE, added.longitude, 0);
    }
}
