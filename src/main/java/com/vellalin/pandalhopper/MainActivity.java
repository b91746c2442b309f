/*
 * Lists every pandal in the shared PandalDB by name and starts the pandal and add-pandal screens,
 * passing on the launch extras. onCreate reads the token and both positions from its intent. It
 * makes and inits the PandalDB singleton only when none exists, registers as its listener, fills
 * the list, and then asks the server for a refresh under the token. The list is rebuilt whenever
 * the database reports a change. onPause writes the cache and onDestroy unregisters the listener.
 */
package com.vellalin.pandalhopper;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: lists the pandals and opens the other screens. Sign-in, the device's position and the
 * map centre are not rebuilt here: the launching intent hands in the access token and both
 * positions under the ARG_ names the other screens use. Without a token the app runs signed out.
 */
public class MainActivity extends AppCompatActivity implements PandalDB.Listener {
    /**
     * Null when launched without a token; it is passed unchanged to the refresh and to both
     * screens started from here.
     */
    private String accessToken = null;
    private double cameraLatitude;
    private double cameraLongitude;
    private double myLatitude;
    private double myLongitude;
    private Pandal[] pandals;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        accessToken = intent.getStringExtra(PandalActivity.ARG_ACCESS_TOKEN);
        // A missing extra reads as 0, so a launch without positions puts both points at latitude
        // 0, longitude 0.
        cameraLatitude = intent.getDoubleExtra(PandalActivity.ARG_CAMERA_LATITUDE, 0);
        cameraLongitude = intent.getDoubleExtra(PandalActivity.ARG_CAMERA_LONGITUDE, 0);
        myLatitude = intent.getDoubleExtra(PandalActivity.ARG_MY_LATITUDE, 0);
        myLongitude = intent.getDoubleExtra(PandalActivity.ARG_MY_LONGITUDE, 0);

        // The singleton outlives this activity, so a later launch reuses the loaded data instead
        // of building it again; init runs only on an instance made here.
        if (PandalDB.getInstance() == null) {
            PandalDB.createInstance(getApplicationContext());
            PandalDB.getInstance().init();
        }
        // Set before the refresh at the end of onCreate, so that call already sees it.
        WebServerInterface.versionCode = BuildConfig.VERSION_CODE;

        setContentView(R.layout.activity_main);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.main_pandal_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = intentWithPositions(PandalActivity.class);
                // The row position indexes pandals directly; this holds only because showPandals
                // fills the adapter from that same array in the same order.
                intent.putExtra(PandalActivity.ARG_PANDAL_ID, pandals[position].id);
                startActivity(intent);
            }
        });

        // Registered before the first fill and before the refresh starts, so a change that lands
        // in between still redraws the list.
        PandalDB.getInstance().addListener(this);
        showPandals();
        WebServerInterface.updatePandalsFromServer(accessToken);
    }

    /**
     * Packs the token and both coordinate pairs under the same ARG_ keys this activity read them
     * from, so the started screen gets the same launch state.
     */
    private Intent intentWithPositions(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra(PandalActivity.ARG_ACCESS_TOKEN, accessToken);
        intent.putExtra(PandalActivity.ARG_CAMERA_LATITUDE, cameraLatitude);
        intent.putExtra(PandalActivity.ARG_CAMERA_LONGITUDE, cameraLongitude);
        intent.putExtra(PandalActivity.ARG_MY_LATITUDE, myLatitude);
        intent.putExtra(PandalActivity.ARG_MY_LONGITUDE, myLongitude);
        return intent;
    }

    private void showPandals() {
        // The array is replaced before the adapter is refilled; the two must change together or a
        // tap would pick the wrong pandal.
        pandals = PandalDB.getInstance().getPandals();
        mAdapter.clear();
        for (Pandal pandal : pandals)
            mAdapter.add(pandal.name);
    }

    // PandalDB calls its listeners on background threads, so the list is redrawn on the UI thread.
    @Override
    public void pandalChanged(int pandal_id) {
        // A change to one pandal is handled like a change to all: the whole list is rebuilt.
        pandalsChanged();
    }

    @Override
    public void pandalsChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPandals();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_pandal) {
            startActivity(intentWithPositions(AddPandalActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause; PandalDBTest shows the write is skipped when nothing changed since
        // the last one.
        PandalDB.getInstance().writeToCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered so the longer-lived PandalDB stops holding and calling a destroyed
        // activity.
        PandalDB.getInstance().removeListener(this);
    }
}
