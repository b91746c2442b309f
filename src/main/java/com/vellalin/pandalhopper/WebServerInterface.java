/*
 * Wraps the app's HTTP calls to one server, whose address comes from PROTOCOL and SERVER_NAME and
 * can be overridden with system properties. Each public call starts its own background thread.
 * Every call except the pandal list refresh returns a jdeferred promise that is resolved or
 * rejected from that thread, so callbacks run off the caller's thread. Replies are parsed and
 * written into the PandalDB singleton before the promise settles, so a listener that reads
 * PandalDB on resolve sees the new data. The pandal list reply goes through unpack before parsing,
 * while photo and place replies are read as plain JSON.
 */
package com.vellalin.pandalhopper;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

public class WebServerInterface
{
    /**
     * Both properties are read once, when the class is initialised. PROTOCOL already ends in
     * "://", so every URL is built by plain concatenation of PROTOCOL, SERVER_NAME and a path that
     * starts with "/".
     */
    public static final String PROTOCOL = System.getProperty("pandalhopper.protocol", "https://");
    public static final String SERVER_NAME = System.getProperty("pandalhopper.server", "api-host.example");

    /**
     * These names are the query and form keys the server receives, shared by the GET URLs and the
     * multipart bodies, so renaming a value changes what goes over the wire.
     */
    static final String POST_ACCESS_TOKEN = "tok";
    static final String POST_APP_VERSION = "app_version";
    static final String POST_NAME = "name";
    static final String POST_IMAGE = "imageFile";
    static final String POST_LATITUDE = "lat";
    static final String POST_LONGITUDE = "lng";
    static final String POST_PANDAL_ID = "place_id";
    static final String POST_EVENT = "event";
    static final String POST_TIMESTAMP = "timestamp";
    static final String POST_RATING = "rating";

    /**
     * Sent as the event parameter on the pandal list fetch and on addPandal.
     */
    public static final String EVENT_NAME = "durgapuja";

    /**
     * A static int that stays 0 until it is set. Every request in this class sends it under
     * POST_APP_VERSION, so it should be assigned before the first call.
     */
    public static int versionCode;

    // The first 130 characters hold 65 (plain, substituted) character pairs;
    // the rest is substituted Base64 text.
    public static String unpack(String raw)
    {
        // An input shorter than 130 characters throws StringIndexOutOfBoundsException.
        // updatePandalsFromServer catches this and passes null to PandalDB.
        String key = raw.substring(0, 130);
        String packed = raw.substring(130);

        // Maps each substituted character back to its plain one. If a substituted character
        // appears in two pairs, the later pair overwrites the earlier one.
        HashMap<Character, Character> decoder = new HashMap<>();
        for (int i=0; i<65; i++)
            decoder.put(key.charAt(2 * i + 1), key.charAt(2 * i));

        StringBuilder sb = new StringBuilder();
        // A character that is missing from the map yields a null Character, which StringBuilder
        // appends as the four letters "null".
        for (int i = 0; i < packed.length(); i++)
            sb.append(decoder.get(packed.charAt(i)));

        // Base64.decode throws IllegalArgumentException on malformed input. The decoded bytes
        // become a String in the platform default charset.
        return new String(Base64.decode(sb.toString(), Base64.DEFAULT));
    }

    /**
     * Fire-and-forget: nothing is returned. The only outcome is the call to
     * PandalDB.setFromJsonString, which receives the unpacked text on success and null on any
     * failure.
     */
    public static void updatePandalsFromServer(final String token)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection urlConnection;
                StringBuilder sb = new StringBuilder(PROTOCOL)
                        .append(SERVER_NAME)
                        .append("/api/getData")
                        .append("?")
                        .append(POST_EVENT)
                        .append("=")
                        .append(EVENT_NAME);

                // A null token sends a bare "logout" flag in place of the tok parameter.
                if (token == null) sb.append("&logout");
                else sb.append("&")
                        .append(POST_ACCESS_TOKEN)
                        .append("=")
                        .append(token);

                sb.append("&")
                        .append(POST_APP_VERSION)
                        .append("=")
                        .append(versionCode);

                // openConnection does not contact the server, so this catch mainly sees a
                // malformed URL. Network failures surface at getInputStream in the next block.
                try
                {
                    URL url = new URL(sb.toString());
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    PandalDB.getInstance().setFromJsonString(null);
                    return;
                }

                try
                {
                    // getInputStream throws an IOException for HTTP error statuses, which lands in
                    // the catch below. The reply is trimmed before unpack so that a trailing
                    // newline is not looked up in the decoder.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    PandalDB.getInstance().setFromJsonString(unpack(Utils.readStream(in).trim()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    PandalDB.getInstance().setFromJsonString(null);
                }
                finally
                {
                    // Runs on both success and failure, so the connection is released either way.
                    urlConnection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Refreshes one pandal's photos from the network and resolves with PandalDB's photo array. On
     * any failure it falls back to the photos PandalDB already holds: it resolves with them if
     * there are any, and rejects only when getPhotos returns null. A null token is sent as an
     * empty tok value.
     */
    private static Promise<PandalPhoto[], Object, Object> updatePhotosFromServer(final int pandalId, final String token)
    {
        final Deferred<PandalPhoto[], Object, Object> deferred = new DeferredObject<PandalPhoto[], Object, Object>();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection urlConnection;

                StringBuilder sb = new StringBuilder(PROTOCOL)
                        .append(SERVER_NAME)
                        .append("/api/getPhotos")
                        .append("?")
                        .append(POST_PANDAL_ID)
                        .append("=")
                        .append(pandalId)
                        .append("&")
                        .append(POST_ACCESS_TOKEN)
                        .append("=")
                        .append(token == null ? "" : token)
                        .append("&")
                        .append(POST_APP_VERSION)
                        .append("=")
                        .append(versionCode);

                try
                {
                    URL url = new URL(sb.toString());
                    urlConnection = (HttpURLConnection) url.openConnection();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // Fallback for a URL failure, handled the same way as the read failures below.
                    final PandalPhoto[] result = PandalDB.getInstance().getPhotos(pandalId);
                    if (result == null) deferred.reject(null);
                    else deferred.resolve(result);
                    return;
                }

                try
                {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // Unlike the pandal list, this body is passed on raw: it is neither trimmed
                    // nor unpacked.
                    PandalDB.getInstance().setPhotosFromJsonString(pandalId, Utils.readStream(in));
                    deferred.resolve(PandalDB.getInstance().getPhotos(pandalId));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    final PandalPhoto[] result = PandalDB.getInstance().getPhotos(pandalId);
                    if (result == null) deferred.reject(null);
                    else deferred.resolve(result);
                }
                finally
                {
                    urlConnection.disconnect();
                }
            }
        }).start();

        return deferred.promise();
    }

    /**
     * Public entry point. It always goes to the network, and cached data is used only as the
     * fallback when the request fails.
     */
    public static Promise<PandalPhoto[], Object, Object> getPhotos(int pandalId, String accessToken)
    {
        return updatePhotosFromServer(pandalId, accessToken);
    }

    /**
     * This rejects on non-2xx, on parse errors and on any server reply with an "error" key, such
     * as "ratings disabled". Local ratings change only on a reply without one.
     */
    public static Promise<Object, Object, Object> setRating(final int pandalId, final int rating, final String accessToken)
    {
        final Deferred<Object, Object, Object> deferred = new DeferredObject<>();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(POST_ACCESS_TOKEN, accessToken)
                            .addFormDataPart(POST_RATING, String.valueOf(rating))
                            .addFormDataPart(POST_PANDAL_ID, String.valueOf(pandalId))
                            .addFormDataPart(POST_APP_VERSION, String.valueOf(versionCode))
                            .build();

                    Request request = new Request.Builder().url(PROTOCOL + SERVER_NAME + "/api/ratePlace").post(formBody).build();

                    // try-with-resources closes the response and its body on every path, including
                    // the early return below.
                    try (Response response = new OkHttpClient().newCall(request).execute())
                    {
                        // Throwing sends a non-2xx status to the shared catch, so it rejects just
                        // like a network error.
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        JSONObject json = new JSONObject(response.body().string());
                        if (json.has("error"))
                        {
                            // Any error text, such as "ratings disabled", rejects.
                            deferred.reject(null);
                            return;
                        }
                        // The local update uses the id the server echoes, not the pandalId
                        // argument. The reply's "new_rating" value is stored as the vote count. A
                        // missing key throws JSONException, which leads to rejection.
                        int id = json.getInt("pandal_id");
                        float averageRating = (float) json.getDouble("average_rating");
                        int numVotes = json.getInt("new_rating");

                        PandalDB.getInstance().setPandalRating(id, averageRating, numVotes);
                        deferred.resolve(null);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    deferred.reject(null);
                }
            }
        }).start();

        return deferred.promise();
    }

    /**
     * Resolves with null once PandalDB.addPandalFromJsonString has stored the reply, so callers
     * read the new pandal from PandalDB. A non-2xx status or an exception from that parse rejects.
     */
    public static Promise<Object, Object, Object> addPandal(final String accessToken, final String name, final double latitude, final double longitude)
    {
        final Deferred<Object, Object, Object> deferred = new DeferredObject<Object, Object, Object>();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(POST_ACCESS_TOKEN, accessToken)
                            .addFormDataPart(POST_NAME, name)
                            .addFormDataPart(POST_LATITUDE, String.valueOf(latitude))
                            .addFormDataPart(POST_LONGITUDE, String.valueOf(longitude))
                            .addFormDataPart(POST_APP_VERSION, String.valueOf(versionCode))
                            .addFormDataPart(POST_EVENT, EVENT_NAME)
                            .build();

                    Request request = new Request.Builder().url(PROTOCOL + SERVER_NAME + "/api/addPlace").post(formBody).build();

                    try (Response response = new OkHttpClient().newCall(request).execute())
                    {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        // Stored only after the success check above, so a failed request never
                        // touches PandalDB.
                        PandalDB.getInstance().addPandalFromJsonString(response.body().string());
                        deferred.resolve(null);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    deferred.reject(null);
                }
            }
        }).start();

        return deferred.promise();
    }

    /**
     * Counts as success only when the server reports at least one deleted place and echoes the
     * same id. For example, {"place_id":7,"num_places_deleted":0} rejects and leaves PandalDB
     * unchanged.
     */
    public static Promise<Object, Object, Object> deletePandal(final int pandalId, final String accessToken)
    {
        final Deferred<Object, Object, Object> deferred = new DeferredObject<Object, Object, Object>();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(POST_ACCESS_TOKEN, accessToken)
                            .addFormDataPart(POST_PANDAL_ID, String.valueOf(pandalId))
                            .addFormDataPart(POST_APP_VERSION, String.valueOf(versionCode))
                            .build();

                    Request request = new Request.Builder().url(PROTOCOL + SERVER_NAME + "/api/deletePlace").post(formBody).build();

                    try (Response response = new OkHttpClient().newCall(request).execute())
                    {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        JSONObject json = new JSONObject(response.body().string());
                        int id = json.getInt("place_id");
                        int numPlacesDeleted = json.getInt("num_places_deleted");

                        // The local delete runs only inside this branch, so PandalDB changes only
                        // after the server confirms.
                        if (numPlacesDeleted > 0 && pandalId == id)
                        {
                            PandalDB.getInstance().deletePandal(id);
                            deferred.resolve(null);
                        }
                        else
                            deferred.reject(null);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    deferred.reject(null);
                }
            }
        }).start();

        return deferred.promise();
    }

    /**
     * Follows the same confirm-then-update rule as deletePandal, using num_places_moved and the
     * echoed place_id.
     */
    public static Promise<Object, Object, Object> movePandal(final int pandalId, final double latitude, final double longitude, final String accessToken)
    {
        final Deferred<Object, Object, Object> deferred = new DeferredObject<Object, Object, Object>();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(POST_ACCESS_TOKEN, accessToken)
                            .addFormDataPart(POST_PANDAL_ID, String.valueOf(pandalId))
                            .addFormDataPart(POST_LATITUDE, String.valueOf(latitude))
                            .addFormDataPart(POST_LONGITUDE, String.valueOf(longitude))
                            .addFormDataPart(POST_APP_VERSION, String.valueOf(versionCode))
                            .build();

                    Request request = new Request.Builder().url(PROTOCOL + SERVER_NAME + "/api/movePlace").post(formBody).build();

                    try (Response response = new OkHttpClient().newCall(request).execute())
                    {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                        JSONObject json = new JSONObject(response.body().string());
                        int id = json.getInt("place_id");
                        double responseLatitude = json.getDouble("latitude");
                        double responseLongitude = json.getDouble("longitude");
                        int numPlacesMoved = json.getInt("num_places_moved");
                        if (numPlacesMoved > 0 && pandalId == id)
                        {
                            // Stores the coordinates the server returned rather than the requested
                            // ones, so local data matches what the server saved.
                            PandalDB.getInstance().setPandalCoords(id, responseLatitude, responseLongitude);
                            deferred.resolve(null);
                        }
                        else
                            deferred.reject(null);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    deferred.reject(null);
                }
            }
        }).start();

        return deferred.promise();
    }

    /**
     * Bridges ProgressRequestBody callbacks into progress notifications on the addPhoto deferred.
     */
    private static class ProgressListener implements ProgressRequestBody.Listener
    {
        private Deferred<PandalPhoto, Object, Integer> mDeferred;
        public ProgressListener(Deferred<PandalPhoto, Object, Integer> deferred)
        {
            mDeferred = deferred;
        }

        @Override
        public void onProgress(int progress)
        {
            // Called on the upload thread while the body is written, so progress listeners also
            // run off the caller's thread. The value is passed on unchanged.
            mDeferred.notify(progress);
        }
    }

    /**
     * Uploads one image from a content Uri and resolves with the PandalPhoto that
     * PandalDB.addPhotoFromJsonString builds from the reply. Upload progress reaches the promise's
     * progress callbacks through ProgressListener.
     */
    public static Promise<PandalPhoto, Object, Integer> addPhoto(final Context context, final int pandalId, final Uri imageUri, final String accessToken)
    {
        final Deferred<PandalPhoto, Object, Integer> deferred = new DeferredObject<>();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(POST_ACCESS_TOKEN, accessToken)
                            .addFormDataPart(POST_PANDAL_ID, String.valueOf(pandalId))
                            .addFormDataPart(POST_APP_VERSION, String.valueOf(versionCode))
                            .addFormDataPart(POST_TIMESTAMP, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()))
                            .addFormDataPart(POST_IMAGE, "foo.jpg", new ContentUriRequestBody(context.getContentResolver(), imageUri))
                            .build();

                    // The whole multipart body is wrapped, so progress counts every part, not just
                    // the image bytes.
                    ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, new ProgressListener(deferred));

                    Request request = new Request.Builder().url(PROTOCOL + SERVER_NAME + "/api/addPhoto").post(progressRequestBody).build();

                    try (Response response = new OkHttpClient().newCall(request).execute())
                    {
                        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                        deferred.resolve(PandalDB.getInstance().addPhotoFromJsonString(response.body().string()));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    deferred.reject(null);
                }
            }
        }).start();

        return deferred;
    }

}
