package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;

import org.jdeferred.Promise;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WebServerInterfaceTest extends AppTestBase {
    PandalDB db;

    @Before
    public void createPandalDB() {
        PandalDB.createInstance(RuntimeEnvironment.getApplication());
        db = PandalDB.getInstance();
        db.init();
    }

    @Test
    public void disabledRatingsRejectAndLeaveTheLocalRating() throws Exception {
        db.setPandalRating(3, 4f, 4);
        server.ratingsEnabled = false;
        Promise<Object, Object, Object> promise = WebServerInterface.setRating(3, 2, "user-token");
        waitFor(promise::isRejected);
        assertEquals(4, db.getMyRating(3));
        assertEquals(4.0, db.getPandal(3).average_rating, 1e-9);
    }
}
