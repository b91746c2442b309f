/*
 * Runs the launcher against the test server. The four built-in pandals show first and the refresh
 * adds a fifth. A new PandalDB then restores all five and the user from the cache file. A
 * signed-out launch afterwards drops the user and the pandal only that user saw.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class MainActivityTest extends AppTestBase {
    static final List<String> BUILT_IN = Arrays.asList("Bagbazar Sarbojanin", "Kumartuli Park", "Md Ali Park", "Santosh Mitra Square");

    @Test
    public void startRefreshesAndKeepsTheCache() throws Exception {
        final ActivityController<MainActivity> controller;
        synchronized (server) {  // holds the stand-in's answer until the first list is seen
            controller = launch("user-token", 0, 0);
            assertEquals(new TreeSet<>(BUILT_IN), new TreeSet<>(listed(controller.get())));
        }
        waitFor(() -> listed(controller.get()).contains("Our Para Puja"));
        assertEquals(5, listed(controller.get()).size());
        assertEquals("Ordinary User", PandalDB.getInstance().getUser().name);
        // Pausing the launcher writes the cache that the new instance below reads.
        controller.pause().stop().destroy();

        // The singleton is replaced without a launch or a refresh, so its five pandals and user
        // can only come from the cache written on pause.
        PandalDB.createInstance(RuntimeEnvironment.getApplication());
        PandalDB.getInstance().init();
        assertEquals(5, PandalDB.getInstance().getPandals().length);
        assertEquals(0, openFiles("pandaldb.json"));  // read and closed
        assertEquals("Ordinary User", PandalDB.getInstance().getUser().name);

        // The cached instance stays in place; only the signed-out refresh can clear the user and
        // the private pandal.
        final ActivityController<MainActivity> signedOut = launch(null, 0, 0);
        waitFor(() -> PandalDB.getInstance().getUser() == null);
        assertEquals(new TreeSet<>(BUILT_IN), new TreeSet<>(listed(signedOut.get())));
        assertFalse(listed(signedOut.get()).contains("Our Para Puja"));
    }
}
