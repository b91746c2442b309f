package com.vellalin.pandalhopper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vellalin.pandalhopper.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the stand-in server, and the app from its launcher as the host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final double MAP_LATITUDE = 22.58;
    static final double MAP_LONGITUDE = 88.36;
    StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        PandalDB.destroyInstance();
        server = new StandInServer().start();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** The launcher, with the stand-ins for sign-in (a token or null), the GPS fix and the map. */
    static ActivityController<MainActivity> launch(String token, double myLatitude, double myLongitude) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(PandalActivity.ARG_ACCESS_TOKEN, token)
                .putExtra(PandalActivity.ARG_MY_LATITUDE, myLatitude)
                .putExtra(PandalActivity.ARG_MY_LONGITUDE, myLongitude)
                .putExtra(PandalActivity.ARG_CAMERA_LATITUDE, MAP_LATITUDE)
                .putExtra(PandalActivity.ARG_CAMERA_LONGITUDE, MAP_LONGITUDE);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Taps the pandal in the launcher's list and starts the screen that the tap asked for. */
    static ActivityController<PandalActivity> openPandal(MainActivity launcher, String name) {
        ListView list = launcher.findViewById(R.id.main_pandal_list);
        shadowOf(list).performItemClick(listed(launcher).indexOf(name));
        return Robolectric.buildActivity(PandalActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /** What the stand-in's getData answers this user now. */
    String serverData(String userUuid) {
        return server.getData(new Gson().fromJson("{uuid: '" + userUuid + "'}", JsonObject.class));
    }

    /** How many of this process's open descriptors are on a file with this name (Linux lists them in /proc). */
    static int openFiles(String name) {
        int count = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().endsWith("/" + name))
                    count++;
            } catch (IOException closedMeanwhile) {
            }
        return count;
    }

    static List<String> listed(MainActivity launcher) {
        ListView list = launcher.findViewById(R.id.main_pandal_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add((String) list.getAdapter().getItem(i));
        return names;
    }
}
