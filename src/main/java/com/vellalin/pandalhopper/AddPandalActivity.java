/*
 * Screen that collects a name and a location choice for a new pandal and sends them to the web
 * server. onCreate reads an access token and two coordinate pairs (map camera and user) from the
 * intent extras, then registers itself as the name field's text watcher. After each edit,
 * updateDoneButton enables Done only when the trimmed name is non-empty. onDone picks coordinates
 * from the checked radio button and starts the add request. It closes the screen at once, and the
 * outcome is reported later by a toast.
 */
package com.vellalin.pandalhopper;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

public class AddPandalActivity extends AppCompatActivity implements TextWatcher {
    public static final String ARG_ACCESS_TOKEN = "access_token";
    public static final String ARG_CAMERA_LATITUDE = "camera_latitude";
    public static final String ARG_CAMERA_LONGITUDE = "camera_longitude";
    public static final String ARG_MY_LATITUDE = "my_latitude";
    public static final String ARG_MY_LONGITUDE = "my_longitude";
    private DeferredManager mDeferredManager;
    private String accessToken = null;
    private double cameraLatitude;
    private double cameraLongitude;
    private double myLatitude;
    private double myLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply these extras; a missing double reads as 0, which the (0, 0) check
        // below then treats as an unknown location.
        Bundle bundle = getIntent().getExtras();

        accessToken = bundle.getString(ARG_ACCESS_TOKEN);
        cameraLatitude = bundle.getDouble(ARG_CAMERA_LATITUDE);
        cameraLongitude = bundle.getDouble(ARG_CAMERA_LONGITUDE);
        myLatitude = bundle.getDouble(ARG_MY_LATITUDE);
        myLongitude = bundle.getDouble(ARG_MY_LONGITUDE);

        setContentView(R.layout.activity_add_pandal);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.ic_launcher);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        final LinearLayout addPandalRootLayout = findViewById(R.id.add_pandal_root_layout);
        // Pads the root layout by the system-bar insets plus 10 px on each side, so content stays
        // clear of the bars; e.g. a 63 px status bar gives a top padding of 73. The insets are
        // returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(addPandalRootLayout, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                // Apply the insets paddings to the view.
                int margin = 10;
                view.setPadding(
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).left + margin,
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).top + margin,
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).right + margin,
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom + margin);

                // Return insets.
                return insets;
            }
        });

        // A user location of exactly (0, 0) counts as unknown: the "here" option is disabled and
        // map center is preselected, so onDone falls back to the camera coordinates.
        if (myLatitude == 0 && myLongitude == 0) {
            RadioButton atMyLocationButton = findViewById(R.id.add_pandal_here_radio_button);
            atMyLocationButton.setEnabled(false);

            RadioButton atMapCenterButton = findViewById(R.id.add_pandal_at_map_center_radio_button);
            atMapCenterButton.setChecked(true);

        }
        EditText editText = findViewById(R.id.add_pandal_name_edit_text);
        editText.addTextChangedListener(this);

        // onDone attaches its callbacks through this manager, so it must exist before the Done
        // button can be pressed.
        mDeferredManager = new AndroidDeferredManager();
    }

    public void onCancel(View v) {
        finish();
    }

    public void onDone(View v) {
        RadioButton atMapCenterButton = findViewById(R.id.add_pandal_at_map_center_radio_button);
        // Whenever the map-center button is not checked, the user's own coordinates are sent
        // instead.
        boolean atMapCenter = atMapCenterButton.isChecked();

        EditText pandalNameView = findViewById(R.id.add_pandal_name_edit_text);
        // Trimmed the same way as in updateDoneButton, which uses this value to decide whether
        // Done is enabled.
        String name = pandalNameView.getText().toString().trim();

        double latitude, longitude;

        if (atMapCenter) {
            latitude = cameraLatitude;
            longitude = cameraLongitude;
        } else {
            latitude = myLatitude;
            longitude = myLongitude;
        }

        Promise<Object, Object, Object> addPandalPromise =
                WebServerInterface.addPandal(accessToken, name, latitude, longitude);

        // The toasts use the application context because the activity finishes right after this
        // call, before either callback runs.
        mDeferredManager.when(addPandalPromise)
                .done(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object object) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Pandal added (if you don't see it check the Show setting at the bottom of the screen)", Toast.LENGTH_LONG);
                        toast.show();
                    }
                })
                .fail(new FailCallback<Object>() {
                    @Override
                    public void onFail(Object object) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Failed to add pandal. Check your internet connection.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

        // Finishes without waiting for the request, so the only feedback the user gets is the
        // toast from the done or fail callback.
        finish();
    }

    private void updateDoneButton() {
        EditText editText = findViewById(R.id.add_pandal_name_edit_text);
        String name = editText.getText().toString().trim();

        Button addPandalDoneButton = findViewById(R.id.add_pandal_done_button);

        // A name of only spaces, e.g. "   ", trims to "" and leaves the button disabled.
        if (name.length() > 0) {
            addPandalDoneButton.setEnabled(true);
        } else {
            addPandalDoneButton.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // This is the only watcher callback that does work, and it runs after every edit,
        // including pastes and deletions.
        updateDoneButton();
    }
}
