/*
 * Exercises PandalDB directly, without activities or a server. The checks cover merging a refresh
 * into photo lists, adding a photo, clearing a rating, writing the cache only after a change, and
 * falling back to the built-in data when the cache file is cut short.
 */
package com.vellalin.pandalhopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PandalDBTest {
    PandalDB db;

    @Before
    public void create() {
        PandalDB.createInstance(RuntimeEnvironment.getApplication());
        db = PandalDB.getInstance();
    }

    @Test
    public void refreshKeepsThePhotosOfAnIncomingPandalWithoutAny() {
        db.setFromJsonString("{pandals: [{id: 1, photos: [{id: 7, pandal_id: 1}]}, {id: 2, photos: [{id: 8, pandal_id: 2}]}]}");
        // Pandal 1 comes back without a photos key and keeps photo 7, while pandal 2 comes back
        // with an empty list and loses photo 8: an absent list leaves the photos as they were and
        // an empty one clears them.
        db.setFromJsonString("{pandals: [{id: 1, name: 'renamed'}, {id: 2, photos: []}]}");
        assertEquals("renamed", db.getPandal(1).name);
        assertEquals(7, db.getPhotos(1)[0].id);
        assertEquals(0, db.getPhotos(2).length);
    }

    @Test
    public void aPhotoIsAddedToAPandalWithoutAPhotoList() {
        db.setFromJsonString("{pandals: [{id: 1}]}");
        // The pandal has no photos list yet, so the add has to create one.
        db.addPhotoFromJsonString("{id: 9, pandal_id: 1}");
        assertEquals(9, db.getPhotos(1)[0].id);
    }

    @Test
    public void nullRatingRemovesTheRating() {
        db.setFromJsonString("{pandals: [{id: 1}], ratings: [{pandal_id: 1, rating: 4}]}");
        // The arguments are pandal id, new average and own rating; NULL_RATING clears this user's
        // rating while the average is still taken over.
        db.setPandalRating(1, 3.5f, PandalDB.NULL_RATING);
        assertEquals(PandalDB.NULL_RATING, db.getMyRating(1));
        assertEquals(3.5, db.getPandal(1).average_rating, 1e-9);
    }

    @Test
    public void cacheIsWrittenOnlyWhenSomethingChanged() {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pandaldb.json");
        // A freshly initialised database counts as unchanged, so the first write leaves no file.
        db.init();
        db.writeToCache();
        assertFalse(cache.exists());

        db.setPandalRating(1, 5f, 5);
        db.writeToCache();
        // A successful delete shows the write after the rating change happened; the next write
        // finds nothing new and leaves the file absent.
        assertTrue(cache.delete());
        db.writeToCache();
        assertFalse(cache.exists());
    }

    @Test
    public void aTruncatedCacheGivesWayToTheBuiltInData() throws Exception {
        // The JSON stops in the middle of a key, so reading it fails and init loads the four
        // built-in pandals instead.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pandaldb.json").toPath(), "{\"pandals\": [{\"id\": 1, \"na".getBytes());
        db.init();
        assertEquals(4, db.getPandals().length);
    }
}
