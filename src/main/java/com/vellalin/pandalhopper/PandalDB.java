/*
 * Keeps the pandal list, this user's own ratings and the user record in memory, as one shared
 * instance that must be made with createInstance before getInstance returns it. State arrives as
 * Gson-parsed JSON, either as a whole snapshot or as single pandals, photos and photo lists. Every
 * change sets a dirty flag, and writeToCache writes a file in the app cache directory only while
 * that flag is set. init loads that file or, failing that, the bundled raw resource. Listeners
 * held by identity hear of single-pandal or whole-set changes while the instance lock is still
 * held.
 */
package com.vellalin.pandalhopper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

// Stores and manages state of pandal database
public class PandalDB {
    /**
     * Keyed by each pandal's id; a snapshot load builds a new map rather than merging into this
     * one.
     */
    private HashMap<Integer, Pandal> mPandalFromId;
    private HashMap<Integer, Rating> mRatingFromPandalId;
    private User mUser;
    /**
     * Cleared only after a successful cache read or write, or after init's fallback load.
     */
    private boolean mDirty = false;  // flag to write cache after changes
    private Context mContext;

    /**
     * Gson fills these fields from the snapshot's "user" object; JSON keys must match the field
     * names.
     */
    public class User {
        boolean admin;
        String name;
        String uuid;
    }

    /**
     * Shape of both the cache file and the snapshot JSON; an array absent from the input stays
     * null.
     */
    private class SavedState {
        Pandal[] pandals;
        Rating[] ratings;
        User user;
    }

    /**
     * Null before createInstance and after destroyInstance, and getInstance then returns null.
     */
    private static PandalDB mInstance;

    private PandalDB (Context context) {
        mContext = context;
        mPandalFromId = new HashMap<>();
        mRatingFromPandalId = new HashMap<>();
    }

    public synchronized User getUser() { return mUser; }

    public static PandalDB getInstance() {
        return mInstance;
    }
    /**
     * Replaces any earlier instance, dropping its data and its listeners.
     */
    public static void createInstance(Context context) { mInstance = new PandalDB(context); }
    public static void destroyInstance() { mInstance = null; }

    // Set state from a JSON string
    public synchronized void setFromJsonString(String string) {
        // An empty string changes no data here yet still counts as a change for the cache.
        setFromJsonStringInternal(string);

        if (string != null)
            mDirty = true;
    }

    /**
     * Leaves the dirty flag to callers. A JsonParseException thrown by fromJson comes before any
     * field is assigned, so a bad string leaves the old state in place.
     */
    private void setFromJsonStringInternal(String string) {

        if (string != null && !string.isEmpty()) {
            Gson gson = new Gson();
            SavedState savedState = gson.fromJson(string, SavedState.class);

            // Replaced even when the snapshot has no user, which leaves it null.
            mUser = savedState.user;

            // Move photo list from existing pandals to incoming list
            HashMap<Integer, Pandal> prev_pandal_map = mPandalFromId;
            // Pandals missing from the snapshot are dropped, because this map starts empty.
            mPandalFromId = new HashMap<>();

            if (savedState.pandals != null)
                for (int i = 0; i < savedState.pandals.length; i++) {
                    Pandal pandal = savedState.pandals[i];

                    // If the photos are missing, take them from the existing pandal.
                    if(pandal.photos == null) {
                        // Example: pandal 7 held 3 photos and arrives with photos null, so it
                        // keeps those 3; an incoming empty array is not null and so is kept as
                        // empty.
                        Pandal oldPandal = prev_pandal_map.get(pandal.id);

                        if (oldPandal != null && oldPandal.photos != null)
                            pandal.photos = oldPandal.photos;
                    }

                    // With duplicate ids in the array, the later entry wins.
                    mPandalFromId.put(pandal.id, pandal);
                }

            // Replace ratings
            mRatingFromPandalId = new HashMap<>();

            if (savedState.ratings != null)
                for (int i = 0; i < savedState.ratings.length; i++) {
                    Rating rating = savedState.ratings[i];
                    // One rating per pandal; a later duplicate replaces an earlier one.
                    mRatingFromPandalId.put(rating.pandal_id, rating);
                }
        }

        // Fires even for null or empty input.
        invokePandalsChanged();
    }

    // Used to read one item
    public synchronized void addPandalFromJsonString(String string) {
        if (string != null) {
            Gson gson = new Gson();
            Pandal pandal = gson.fromJson(string, Pandal.class);

            // Replaces any stored pandal with the same id outright, photos included.
            mPandalFromId.put(pandal.id, pandal);
            mDirty = true;

            invokePandalChanged(pandal.id);
        }
    }

    /**
     * Puts the new photo at the front of its pandal's array and returns it, or returns null for
     * null input; listeners are not told. Expects the photo's pandal to be loaded already.
     */
    public synchronized PandalPhoto addPhotoFromJsonString(String string) {
        PandalPhoto photo = null;

        if (string != null) {
            Gson gson = new Gson();
            photo = gson.fromJson(string, PandalPhoto.class);

            Pandal pandal = mPandalFromId.get(photo.pandal_id);
            // Example: photos [A, B] plus new C give [C, A, B].
            List<PandalPhoto> photoList = new ArrayList<>();
            photoList.add(photo);
            if (pandal.photos != null)
                photoList.addAll(Arrays.asList(pandal.photos));
            pandal.photos = photoList.toArray(new PandalPhoto[photoList.size()]);

            mDirty = true;
        }

        return photo;
    }


    // Class only for updating list of photos
    class PhotosFromServer {
        /**
         * Gson target for an object whose "photos" key holds the full list.
         */
        PandalPhoto[] photos;
    }

    /**
     * Replaces the stored pandal's photos outright, with null when the JSON has no "photos" key;
     * listeners are not told.
     */
    public synchronized void setPhotosFromJsonString(int pandal_id, String string) {
        if (string != null) {
            Gson gson = new Gson();
            PhotosFromServer photosFromServer = gson.fromJson(string, PhotosFromServer.class);

            Pandal pandal = mPandalFromId.get(pandal_id);
            pandal.photos = photosFromServer.photos;

            mDirty = true;
        }
    }


    // Initialization.
    // Tries to read cache.  If that fails, reads built-in JSON file.
    public synchronized void init() {
        if(!readFromCache()) {
            // The raw text is trimmed and passed through WebServerInterface.unpack before parsing,
            // as a snapshot.
            setFromJsonStringInternal(WebServerInterface.unpack(Utils.readStream(mContext.getResources().openRawResource(R.raw.data)).trim()));
            // Keeps the flag clear so the bundled data is not copied into the cache until
            // something changes.
            mDirty = false;
        }
    }

    // Access data
    public synchronized Pandal[] getPandals() {
        // Order follows HashMap iteration and is not fixed; the array is new but holds the stored
        // objects.
        Pandal[] pandals = new Pandal[mPandalFromId.size()];
        return mPandalFromId.values().toArray(pandals);
    }

    public synchronized Pandal getPandal(int id) {
        return mPandalFromId.get(id);
    }

    public synchronized  PandalPhoto[] getPhotos(int id) {
        // Returns the stored array, which may be null; expects a pandal with this id to exist.
        return getPandal(id).photos;
    }

    /**
     * NULL_RATING when this user has not rated the pandal.
     */
    public synchronized  int getMyRating(int pandal_id) {
        // A stored WISH_RATING (0) is returned like any score.
        if (mRatingFromPandalId.containsKey(pandal_id))
            return mRatingFromPandalId.get(pandal_id).rating;
        else
            return NULL_RATING;
    }

    // Disk cache
    private static String CACHE_FILENAME = "pandaldb.json";

    /**
     * Returns true only when the cache file exists, could be opened and parsed. State is then taken
     * from the file and the dirty flag is cleared.
     */
    public synchronized boolean  readFromCache() {
        String directory = mContext.getCacheDir().getPath();
        String fullPath = directory + "/" + CACHE_FILENAME;
        File file = new File(fullPath);

        boolean ret = false;
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                setFromJsonStringInternal(Utils.readStream(is));

                mDirty = false;
                ret = true;
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public synchronized void writeToCache() {
        // Does nothing while the data is unchanged.
        if (mDirty)
            try {
                String directory = mContext.getCacheDir().getPath();
                String fullPath = directory + "/" + CACHE_FILENAME;
                File file = new File(fullPath);
                OutputStream os = new FileOutputStream(file);
                SavedState state = new SavedState();

                // Empty maps leave the arrays null, and Gson omits null fields; on reading, a
                // missing array yields an empty map, so the round trip holds.
                if (mPandalFromId.size() > 0)
                    state.pandals = mPandalFromId.values().toArray(new Pandal[mPandalFromId.size()]);

                if (mRatingFromPandalId.size() > 0)
                    state.ratings = mRatingFromPandalId.values().toArray(new Rating[mRatingFromPandalId.size()]);

                state.user = mUser;

                String out = new Gson().toJson(state);

                try {
                    // Written in the platform default charset, which is also what readStream uses
                    // when the file is read back.
                    os.write(out.getBytes());
                } finally {
                    os.close();
                }
                // Cleared only after a full write, so an exception leaves the flag set and the
                // next call tries again.
                mDirty = false;
            } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Stores the average on the pandal, then applies myRating to four cases: stored plus
     * NULL_RATING removes it; stored plus a score updates it in place; none plus a score adds a
     * new Rating; none plus NULL_RATING changes nothing. Always marks dirty and notifies.
     */
    public synchronized void  setPandalRating(int pandal_id, float avgRating, int myRating) {
        Pandal pandal = mPandalFromId.get(pandal_id);
        pandal.average_rating = avgRating;

        if (mRatingFromPandalId.containsKey(pandal_id)) {
            if (myRating == NULL_RATING)
                mRatingFromPandalId.remove(pandal_id);
            else
                mRatingFromPandalId.get(pandal_id).rating = myRating;
        }
        else if (myRating != NULL_RATING){
            Rating rating = new Rating();
            rating.pandal_id = pandal_id;
            rating.rating = myRating;

            mRatingFromPandalId.put(pandal_id, rating);
        }

        mDirty = true;
        invokePandalChanged(pandal_id);
    }

    public synchronized void setPandalCoords(int pandal_id, double latitude, double longitude) {
        Pandal pandal = getPandal(pandal_id);
        pandal.latitude = latitude;
        pandal.longitude = longitude;
        mDirty = true;

        invokePandalChanged(pandal_id);
    }

    /**
     * An unknown id still marks dirty and notifies listeners.
     */
    public synchronized void deletePandal(int pandal_id) {
        mPandalFromId.remove(pandal_id);
        mRatingFromPandalId.remove(pandal_id);

        mDirty = true;
        invokePandalChanged(pandal_id);
    }

    // Alerting listeners of change
    public interface Listener {
        void pandalChanged(int pandal_id);
        void pandalsChanged();
    }
    /**
     * Membership is by identity, so distinct listeners that are equal are all kept, and adding the
     * same object twice stores it once.
     */
    private Set<Listener> listeners = Collections.newSetFromMap(new IdentityHashMap<Listener, Boolean>());

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }
    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void invokePandalsChanged() {
        for (Listener listener : listeners)
            listener.pandalsChanged();
    }

    private void invokePandalChanged(int pandal_id) {
        for (Listener listener : listeners)
            listener.pandalChanged(pandal_id);
    }

    // Rating values
    public static final int NULL_RATING = -1;
    /**
     * WISH_RATING is stored like a score but lies below the 1 to 5 range.
     */
    public static final int WISH_RATING = 0;
    public static final int LOWEST_RATING = 1;
    public static final int HIGHEST_RATING = 5;
}
