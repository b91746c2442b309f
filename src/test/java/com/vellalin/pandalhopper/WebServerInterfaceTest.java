/*
 * Checks that WebServerInterface rejects its promises when the server's answer does not confirm a
 * change, and that PandalDB keeps its local data when that happens. Each test first builds a
 * PandalDB from the Robolectric application. It then drives the inherited server and waitFor:
 * flipping the server's ratingsEnabled flag, or swapping in a different HTTP server on the same
 * port for one step.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.jdeferred.Promise;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

public class WebServerInterfaceTest extends AppTestBase {
    PandalDB db;

    @Before
    public void createPandalDB() {
        // Runs before each test, so every test uses an instance made here from the test
        // application.
        PandalDB.createInstance(RuntimeEnvironment.getApplication());
        db = PandalDB.getInstance();
        db.init();
    }

    @Test
    public void ratingErrorsRejectAndLeaveTheLocalRating() throws Exception {
        // Sets pandal 3's local state to the values the later assertions expect to survive: my
        // rating 4 and an average of 4.0.
        db.setPandalRating(3, 4f, 4);
        server.ratingsEnabled = false;
        // The rating of 2 sent here must not replace the local 4 once the promise rejects.
        Promise<Object, Object, Object> promise = WebServerInterface.setRating(3, 2, "user-token");
        waitFor(promise::isRejected);
        assertEquals(4, db.getMyRating(3));
        server.ratingsEnabled = true;  // any other error text rejects too
        waitFor(WebServerInterface.setRating(3, 2, "no-such-token")::isRejected);
        assertEquals(4, db.getMyRating(3));
        assertEquals(4.0, db.getPandal(3).average_rating, 1e-9);
    }

    @Test
    public void deleteAndMoveRejectWhenTheServerReportsNoneOrAnotherPandal() throws Exception {
        // The stand-in deletes no public pandal and moves none for an ordinary user.
        waitFor(WebServerInterface.deletePandal(3, "user-token")::isRejected);
        waitFor(WebServerInterface.movePandal(3, 1, 2, "user-token")::isRejected);

        // The shared server must release its port before another server can bind the same one.
        server.stop();
        String address = System.getProperty("pandalhopper.server");
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(address.split(":")[1])), 0);
        other.createContext("/", exchange -> {
            // Every request gets a success-looking answer about pandal 4, not the requested 3,
            // with counts of 1. A rejection here therefore comes from the id mismatch rather than
            // from a zero count.
            byte[] body = "{\"place_id\": 4, \"num_places_deleted\": 1, \"num_places_moved\": 1, \"latitude\": 1, \"longitude\": 2}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            waitFor(WebServerInterface.deletePandal(3, "user-token")::isRejected);
            waitFor(WebServerInterface.movePandal(3, 1, 2, "user-token")::isRejected);
        } finally {
            other.stop(0);
            // Runs even if a wait above fails, so the shared server is listening again.
            server.start();
        }
        // Neither the refused nor the mismatched calls touched the local database: four pandals
        // remain, and pandals 3 and 4 keep their latitudes.
        assertEquals(4, db.getPandals().length);
        assertEquals(22.5797, db.getPandal(3).latitude, 0);
        assertEquals(22.5690, db.getPandal(4).latitude, 0);
    }
}
