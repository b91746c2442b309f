/*
 * Shows one pandal, read from the local PandalDB, and lets the user rate it, open directions, view
 * or add photos, and move or delete it. onCreate reads the pandal id, access token and two
 * coordinate pairs from the launching intent's extras, fills the views from the locally cached
 * pandal and banner, then starts background promises through a jdeferred AndroidDeferredManager
 * whose callbacks update the views. mPhotosPromise holds the server's photo list and is waited on
 * again when the banner image is clicked. The user's rating choice is kept in memory while the
 * activity is open and is sent to the server only in onDestroy, and only if it differs from the
 * rating read at start.
 */
package com.vellalin.pandalhopper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;

public class PandalActivity extends AppCompatActivity {

    /**
     * Identifies the pandal in every PandalDB and WebServerInterface call; set once from the
     * intent extras in onCreate.
     */
    private int pandalId = 0;
    /**
     * A null or empty token is treated as logged out, which hides the rating controls in onCreate.
     */
    private String accessToken = null;
    /**
     * Map camera position passed in by the caller; used as the target of the move-to-map-center
     * menu action.
     */
    private double cameraLatitude;
    private double cameraLongitude;
    /**
     * Device position passed in by the caller; a pair of exactly 0,0 is treated as having no GPS
     * fix and disables move-to-here.
     */
    private double myLatitude;
    private double myLongitude;
    /**
     * Photo uploaded in this session, or null; its id becomes the first slide when the slideshow
     * is opened.
     */
    private PandalPhoto addedPhoto;
    static final int PICK_IMAGE = 1;
    /**
     * Rating loaded at start; onDestroy compares it with newRating to decide whether to send an
     * update.
     */
    private int oldRating;
    /**
     * Current choice from the radio buttons, starting equal to oldRating; may also hold
     * PandalDB.WISH_RATING or PandalDB.NULL_RATING.
     */
    private int newRating;
    private DeferredManager mDeferredManager;
    public static final String ARG_PANDAL_ID = "pandal_id";
    public static final String ARG_ACCESS_TOKEN = "access_token";
    public static final String ARG_CAMERA_LATITUDE = "camera_latitude";
    public static final String ARG_CAMERA_LONGITUDE = "camera_longitude";
    public static final String ARG_MY_LATITUDE = "my_latitude";
    public static final String ARG_MY_LONGITUDE = "my_longitude";
    public static final String ARG_FACEBOOK_USER_ID = "facebook_user_id";
    /**
     * Server request for the photo list, started in onCreate and replaced after each upload so the
     * slideshow check sees the new photo.
     */
    private Promise<PandalPhoto[],Object,Object> mPhotosPromise;
    /**
     * Static and public, so it is shared by every instance and visible to other classes; it holds
     * the most recent single-photo fetch and is cleared in onDestroy.
     */
    public static Promise<Bitmap,Object,Object> mPhotoPromise;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getExtras() is used without a null check, so the activity must be started with these
        // extras; a missing key yields 0 or null.
        pandalId = extras.getInt(ARG_PANDAL_ID);
        accessToken = extras.getString(ARG_ACCESS_TOKEN);
        cameraLatitude = extras.getDouble(ARG_CAMERA_LATITUDE);
        cameraLongitude = extras.getDouble(ARG_CAMERA_LONGITUDE);
        myLatitude = extras.getDouble(ARG_MY_LATITUDE);
        myLongitude = extras.getDouble(ARG_MY_LONGITUDE);
        oldRating = PandalDB.getInstance().getMyRating(pandalId);
        newRating = oldRating;
        // The pandal is dereferenced below without a check, so pandalId must exist in PandalDB.
        Pandal pandal = PandalDB.getInstance().getPandal(pandalId);
        setContentView(R.layout.activity_pandal);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.ic_launcher);
            actionBar.setDisplayUseLogoEnabled(true);
        }
        LinearLayout layout = this.findViewById(R.id.pandal_root_layout);
        ViewCompat.setOnApplyWindowInsetsListener(layout, new
                    OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                            // Pads each side by 10 px plus the system bar inset, so content clears
                            // the status and navigation bars; for example, a top inset of 63 gives
                            // a top padding of 73.
                            v.setPadding(10 + insets.getInsets(WindowInsetsCompat.Type.systemBars()).left,
                                    10 + insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                                    10 + insets.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                                    10 + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                            // Returning the insets unconsumed lets child views see them as well.
                            return insets;
                        }
                    });

        TextView pandalNameTextView = findViewById(R.id.pandal_name_text_view);
        pandalNameTextView.setText(pandal.name);
        TextView pandalIdTextView = findViewById(R.id.pandal_id_text_view);
        pandalIdTextView.setText(String.format(getString(R.string.pa_pandal_id), pandal.id));
        updateAverageRatingDisplay(pandal.average_rating);
        // Shows the note image only when the stored rating is the wish marker.
        updateNoteImage(newRating);
        if((accessToken == null) || (accessToken.length() == 0))
        {
            // not logged in so hide all the rating feedback stuff
            View wishlistRootLayout = findViewById(R.id.pandal_wishlist_linear_layout);
            wishlistRootLayout.setVisibility(View.GONE);
            TextView yourRatingTextView = findViewById(R.id.pandal_your_rating_text_view);
            yourRatingTextView.setVisibility(View.GONE);
            RadioGroup ratingsGroup = findViewById(R.id.pandal_radio_group2);
            ratingsGroup.setVisibility(View.GONE);
        }
        else
        {
            // logged in so hide the login message and add the user's rating to the ui
            TextView loginMessageTextView = findViewById(R.id.pandal_login_message);
            loginMessageTextView.setVisibility(View.GONE);
            // Loads the user's stored rating a second time and checks the matching radio button.
            updateMyRatingDisplay(PandalDB.getInstance().getMyRating(pandalId));
        }
        PandalDB.User user = PandalDB.getInstance().getUser();
        if((user == null) || (!user.admin))
        {
            // The pandal id line is shown only to admins; the upload status in onActivityResult
            // reuses this view and makes it visible again.
            pandalIdTextView.setVisibility(View.GONE);
        }
        mDeferredManager = new AndroidDeferredManager();

        // first, try and display whatever is locally cached
        final Bitmap bm = BitmapCache.getBannerForPandal(this, pandalId);
        if(bm != null) {
            final ImageView imageView = this.findViewById(R.id.pandal_image);
            imageView.setImageBitmap(bm);
        }
        // First pass uses the photo list stored with the pandal; the server list below triggers a
        // second pass, and whichever banner load finishes last sets the image.
        processPhotos(pandal, pandal.photos);

        // now, in the background, fetch the list of photos from the server and then the actual photos as well
        mPhotosPromise = WebServerInterface.getPhotos(pandalId, accessToken);
        // The callback runs on the UI thread, as AndroidDeferredManager dispatches callbacks
        // there; the pandal is reloaded so any change to it since onCreate is seen.
        mDeferredManager.when(mPhotosPromise).done(new DoneCallback<PandalPhoto[]>() {
            @Override
            public void onDone(PandalPhoto[] photos) {
                Pandal pandal = PandalDB.getInstance().getPandal(pandalId);
                processPhotos(pandal, photos);
            }
        });
    }

    /**
     * Finds the banner photo by uuid and loads its bitmap into the header, then prefetches the
     * first photo into mPhotoPromise; null or empty lists do nothing.
     */
    private void processPhotos(Pandal pandal, PandalPhoto[] photos)
    {
        if(photos != null && photos.length > 0){
            for(int i=0;i<photos.length;i++){
                // banner_photo_uuid is called on directly, so it must not be null; every photo
                // whose uuid matches starts its own bitmap load.
                if(pandal.banner_photo_uuid.equals(photos[i].uuid)) {
                    // whenever we find the banner photo within the current list of photos, we immediately
                    // trigger a callback to show this banner within the top area of the activity
                    mDeferredManager.when(BitmapCache.getBitmapForPandal(getApplicationContext(), photos[i])).done(new DoneCallback<Bitmap>() {
                        @Override
                        public void onDone(Bitmap bitmap) {
                            ImageView imageView = findViewById(R.id.pandal_image);
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
            // also, in the background, fetch the first slide
            mPhotoPromise = BitmapCache.getBitmapForPandal(getApplicationContext(), photos[0]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so a finished activity's fetch is not kept after it closes.
        mPhotoPromise = null;
        // The rating is sent only here, so several radio clicks produce at most one request; the
        // result of the request is not observed.
        if(newRating != oldRating) {
            WebServerInterface.setRating(pandalId, newRating, accessToken);
        }
    }

    /**
     * Rounds the average to the nearest whole number and shows that many stars out of five; for
     * example 3.5 rounds to 4 and shows stars one to four, while 2.49 rounds to 2. Values of 0 or
     * less show none and values of 5 or more show all five.
     */
    private void updateAverageRatingDisplay(double rating)
    {
        int roundedRating = (int)Math.round(rating);
        final View star1 = findViewById(R.id.pandal_star1);
        star1.setVisibility(roundedRating > 0 ? View.VISIBLE : View.GONE);
        final View star2 = findViewById(R.id.pandal_star2);
        star2.setVisibility(roundedRating > 1 ? View.VISIBLE : View.GONE);
        final View star3 = findViewById(R.id.pandal_star3);
        star3.setVisibility(roundedRating > 2 ? View.VISIBLE : View.GONE);
        final View star4 = findViewById(R.id.pandal_star4);
        star4.setVisibility(roundedRating > 3 ? View.VISIBLE : View.GONE);
        final View star5 = findViewById(R.id.pandal_star5);
        star5.setVisibility(roundedRating > 4 ? View.VISIBLE : View.GONE);
    }

    private void updateMyRatingDisplay(int myRating)
    {
        // Both groups are cleared first so a choice left from before cannot stay checked next to
        // the new one.
        RadioGroup ratingFieldGroup1 = findViewById(R.id.pandal_radio_group1);
        ratingFieldGroup1.clearCheck();
        RadioGroup ratingFieldGroup2 = findViewById(R.id.pandal_radio_group2);
        ratingFieldGroup2.clearCheck();
        switch(myRating)
        {
            case PandalDB.NULL_RATING:
                final RadioButton radioNone = findViewById(R.id.radio_none);
                radioNone.setChecked(true);
                break;
            case PandalDB.WISH_RATING:
                final RadioButton radioWish = findViewById(R.id.radio_wish);
                radioWish.setChecked(true);
                break;
            case 1:
                final RadioButton radio1 = findViewById(R.id.radio_1);
                radio1.setChecked(true);
                break;
            case 2:
                final RadioButton radio2 = findViewById(R.id.radio_2);
                radio2.setChecked(true);
                break;
            case 3:
                final RadioButton radio3 = findViewById(R.id.radio_3);
                radio3.setChecked(true);
                break;
            case 4:
                final RadioButton radio4 = findViewById(R.id.radio_4);
                radio4.setChecked(true);
                break;
            case 5:
                final RadioButton radio5 = findViewById(R.id.radio_5);
                radio5.setChecked(true);
                break;
            // Any other value leaves every button unchecked.
            default:
                break;
        }
    }

    private void updateNoteImage(int rating)
    {
        if(rating == PandalDB.WISH_RATING){
            final ImageView noteImage = findViewById(R.id.note_image_view);
            noteImage.setVisibility(View.VISIBLE);
        }
        else{
            final ImageView noteImage = findViewById(R.id.note_image_view);
            // INVISIBLE rather than GONE keeps the image's space, so the layout does not shift
            // when the wish choice is toggled.
            noteImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Radio click handler; it changes only newRating and the display, and nothing is sent to the
     * server until onDestroy.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Unchecking also fires this handler, so only the button that became checked updates the
        // rating.
        if (checked)
        {
            switch(view.getId())
            {
                case R.id.radio_1:
                    newRating = 1;
                    break;
                case R.id.radio_2:
                    newRating = 2;
                    break;
                case R.id.radio_3:
                    newRating = 3;
                    break;
                case R.id.radio_4:
                    newRating = 4;
                    break;
                case R.id.radio_5:
                    newRating = 5;
                    break;
                case R.id.radio_wish:
                    newRating = PandalDB.WISH_RATING;
                    break;
                case R.id.radio_none:
                    newRating = PandalDB.NULL_RATING;
                    break;
            }
            // The choices are split across two RadioGroups, so the group not holding the new
            // choice is cleared by hand to keep a single checked button across both.
            if((newRating == PandalDB.NULL_RATING) || (newRating == PandalDB.WISH_RATING)){
                RadioGroup ratingFieldGroup = findViewById(R.id.pandal_radio_group2);
                ratingFieldGroup.clearCheck();
            }
            else{
                RadioGroup ratingFieldGroup = findViewById(R.id.pandal_radio_group1);
                ratingFieldGroup.clearCheck();
            }
            updateNoteImage(newRating);
        }
    }

    public void onDirectionsButtonClicked(View view) {
        Pandal pandal = PandalDB.getInstance().getPandal(pandalId);
        double lat = pandal.latitude;
        double lon = pandal.longitude;
        // Builds a Google Maps directions URL with the pandal's coordinates as the destination,
        // such as destination=22.5,88.3; ACTION_VIEW opens it in whichever app handles the link.
        String url = "https://www.google.com/maps/dir/?api=1&destination="+lat+","+lon;
        Uri gmmIntentUri = Uri.parse(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(browserIntent);
    }

    public void onPandalImageClicked(View view) {
        final PandalActivity activity = this;
        // Waits for the current photo list; if it has already resolved, the callback runs without
        // another request.
        mDeferredManager.when(mPhotosPromise).done(new DoneCallback<PandalPhoto[]>() {
            @Override
            public void onDone(PandalPhoto[] result) {
                // An empty list shows a message instead of opening an empty slideshow.
                if(result.length == 0){
                    Toast.makeText(getApplicationContext(), "There are no photos for this pandal yet", Toast.LENGTH_LONG).show();
                }
                else{
                    Intent intent = new Intent(activity, SlideshowActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt(ARG_PANDAL_ID, pandalId);
                    // A photo uploaded in this session is shown first; otherwise slide id 0 is
                    // passed.
                    int slideId = (addedPhoto == null) ? 0 : addedPhoto.id;
                    bundle.putInt(SlideshowActivity.ARG_FIRST_SLIDE_ID, slideId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }).fail(new FailCallback<Object>() {
            @Override
            public void onFail(Object result) {
                Toast.makeText(getApplicationContext(), "Failed to fetch photos. Check your internet connection.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Asks for confirmation before moving; the dialog shows the distance between the new and
     * current positions.
     */
    private void movePandal(final double latitude, final double longitude)
    {
        Pandal pandal = PandalDB.getInstance().getPandal(pandalId);
        float distance[] = new float[1];
        // distanceBetween writes the distance in metres to distance[0]; the cast below drops the
        // fraction, so 123.7 m is shown as 123.
        Location.distanceBetween(latitude, longitude, pandal.latitude, pandal.longitude, distance);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.move_pandal_warning_title)
                .setMessage(String.format(getString(R.string.move_pandal_warning_text), (int)distance[0]))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The server request starts only after OK; the local pandal's coordinates
                        // are not changed here.
                        mDeferredManager.when(WebServerInterface.movePandal(pandalId, latitude, longitude, accessToken)).done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {
                                Toast.makeText(getApplicationContext(), "pandal moved", Toast.LENGTH_LONG).show();
                            }
                        }).fail(new FailCallback<Object>() {
                            @Override
                            public void onFail(Object result) {
                                Toast.makeText(getApplicationContext(), "Failed to move pandal. Check your internet connection.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void deletePandal()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_pandal_warning_title)
                .setMessage(getString(R.string.delete_pandal_warning_text))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        mDeferredManager.when(WebServerInterface.deletePandal(pandalId, accessToken)).done(new DoneCallback<Object>() {
                            @Override
                            public void onDone(Object result) {
                                Toast.makeText(getApplicationContext(), "pandal deleted", Toast.LENGTH_LONG).show();
                                // Closes the activity once the server confirms, since the pandal
                                // no longer exists there.
                                finish();
                            }
                        }).fail(new FailCallback<Object>() {
                            @Override
                            public void onFail(Object result) {
                                Toast.makeText(getApplicationContext(), "Failed to delete pandal. Check your internet connection.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Menu items are enabled by role: a logged-in user may move or delete a private pandal, an
     * admin may move but not delete a public one, and moving to the device's position also needs a
     * GPS fix.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.pandal, menu);
        boolean canTryToMovePandal = false;
        boolean canTryToDeletePandal = false;
        Pandal pandal = PandalDB.getInstance().getPandal(pandalId);
        PandalDB.User user = PandalDB.getInstance().getUser();
        // "Logged in" here means PandalDB has a user, not that accessToken is set.
        if((user != null) && (!pandal.is_public))
        {
            // logged in and private pandal
            canTryToMovePandal = true;
            canTryToDeletePandal = true;
        }
        else
        {
            if((user != null) && pandal.is_public && user.admin)
            {
                // admin on a public pandal
                canTryToMovePandal = true;
            }
        }
        // A position of exactly 0,0 counts as no fix; a nonzero value in either coordinate counts
        // as a fix.
        boolean iHaveGpsLocation = ((myLatitude == 0) && (myLongitude == 0)) ? false : true;
        menu.findItem(R.id.action_move_pandal_to_here).setEnabled(canTryToMovePandal && iHaveGpsLocation);
        menu.findItem(R.id.action_move_pandal_to_map_center).setEnabled(canTryToMovePandal);
        menu.findItem(R.id.action_delete_pandal).setEnabled(canTryToDeletePandal);
        // Adding photos needs only a logged-in user, whatever the pandal's visibility.
        menu.findItem(R.id.action_add_photo).setEnabled(user != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch(id)
        {
            case R.id.action_add_photo :
                addPhoto();
                return true;
            // The move actions pass the coordinates received in the intent, which are not
            // refreshed while the activity is open.
            case R.id.action_move_pandal_to_here :
                movePandal(myLatitude, myLongitude);
                return true;
            case R.id.action_move_pandal_to_map_center :
                movePandal(cameraLatitude, cameraLongitude);
                return true;
            case R.id.action_delete_pandal :
                deletePandal();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the system document picker for JPEG files on the device; the chosen file comes back to
     * onActivityResult under PICK_IMAGE.
     */
    public void addPhoto()
    {
        Intent intent = new Intent();
        intent.setType("image/jpeg");  // TODO allow other image types
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    /**
     * Called after a successful upload: records the photo for the slideshow, makes it the banner
     * if the pandal had none, and refreshes the photo list.
     */
    private void onPhotoAdded(PandalPhoto newPhoto)
    {
        addedPhoto = newPhoto;
        Pandal pandal = PandalDB.getInstance().getPandal(pandalId);
        // A banner uuid of "0" means no banner is set; the new uuid is written onto the Pandal
        // object returned by PandalDB.
        if("0".equals(pandal.banner_photo_uuid)){
            pandal.banner_photo_uuid = newPhoto.uuid;
        }
        // The list is fetched again so the slideshow check in onPandalImageClicked includes the
        // new photo.
        mPhotosPromise = WebServerInterface.getPhotos(pandalId, accessToken);

        mPhotoPromise = BitmapCache.getBitmapForPandal(getApplicationContext(), addedPhoto);

        // A local copy is used because the static mPhotoPromise may be replaced or cleared before
        // the callback runs.
        final Promise<Bitmap, Object, Object> photoPromise = mPhotoPromise;
        mDeferredManager.when(photoPromise).done(new DoneCallback<Bitmap>() {
            @Override
            public void onDone(Bitmap bitmap) {
                ImageView imageView = findViewById(R.id.pandal_image);
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only successful results of the image pick are handled; cancelled picks or other request
        // codes fall through to the superclass.
        if ((resultCode == RESULT_OK) && (requestCode == PICK_IMAGE))
        {
            if((data != null)&&(data.getData() != null))
            {
                Uri uri = data.getData();
                // The pandal id view doubles as the upload status line and is made visible even
                // for non-admins.
                TextView photoStatusTextView = findViewById(R.id.pandal_id_text_view);
                photoStatusTextView.setText(String.format(getString(R.string.photo_upload_percent_done), 0));
                photoStatusTextView.setVisibility(View.VISIBLE);
                mDeferredManager.when(WebServerInterface.addPhoto(this, pandalId, uri, accessToken))
                        .done(new DoneCallback<PandalPhoto>() {
                            @Override
                            public void onDone(PandalPhoto newPhoto) {
                                TextView photoStatusTextView = findViewById(R.id.pandal_id_text_view);
                                photoStatusTextView.setText(String.format(getString(R.string.photo_upload_percent_done), 100));
                                // 100 percent is shown only here, after the server returns the new
                                // photo record.
                                onPhotoAdded(newPhoto);
                            }
                        }).fail(new FailCallback<Object>() {
                            @Override
                            public void onFail(Object result) {
                                TextView photoStatusTextView = findViewById(R.id.pandal_id_text_view);
                                // On failure the status line shows the failure text, and no photo
                                // state is changed.
                                photoStatusTextView.setText(R.string.photo_upload_failed);
                            }
                        }).progress(new ProgressCallback<Integer>() {
                            @Override
                            public void onProgress(Integer progress) {
                                // Progress is capped at 99 so the line never reads 100 percent
                                // before the upload is confirmed; for example, a report of 100 is
                                // shown as 99.
                                int clippedProgress = Math.min(99, progress);
                                TextView photoStatusTextView = findViewById(R.id.pandal_id_text_view);
                                photoStatusTextView.setText(String.format(getString(R.string.photo_upload_percent_done), clippedProgress));
                            }
                        });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
