/*
 * Stand-in for the API server and the photo host that WebServerInterface and BitmapCache name,
 * which can't be had here. It serves every call the app makes on 127.0.0.1, on the port of the
 * pandalhopper.server system property, keeps its state in memory, and starts from stubs/seed.json
 * (users by sign-in token, pandals, other users' ratings). Not part of the app.
 */
package com.vellalin.pandalhopper.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandInServer {
    /** While false, ratePlace answers {"error": "ratings disabled"}. */
    public volatile boolean ratingsEnabled = true;

    private final Map<String, JsonObject> users = new HashMap<>();
    private final TreeMap<Integer, JsonObject> pandals = new TreeMap<>();
    /** Ratings by pandal id, then by user uuid: 0 wishlist, 1..5 stars. */
    private final Map<Integer, Map<String, Integer>> ratings = new HashMap<>();
    /** Newest first. */
    private final List<JsonObject> photos = new ArrayList<>();
    private final Map<String, byte[]> photoBytes = new HashMap<>();
    private int nextPhotoId = 1;
    private HttpServer server;

    public StandInServer() throws IOException {
        JsonObject seed = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8), JsonObject.class);
        for (Map.Entry<String, JsonElement> user : seed.getAsJsonObject("users").entrySet())
            users.put(user.getKey(), user.getValue().getAsJsonObject());
        for (JsonElement pandal : seed.getAsJsonArray("pandals"))
            pandals.put(pandal.getAsJsonObject().get("id").getAsInt(), pandal.getAsJsonObject());
        for (JsonElement rating : seed.getAsJsonArray("ratings")) {
            JsonObject r = rating.getAsJsonObject();
            rate(r.get("pandal_id").getAsInt(), r.get("user").getAsString(), r.get("rating").getAsInt());
        }
    }

    /** Serves on the port that the pandalhopper.server property names. */
    public StandInServer start() throws IOException {
        String address = System.getProperty("pandalhopper.server");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(address.substring(address.lastIndexOf(':') + 1))), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if ("POST".equals(exchange.getRequestMethod()))
            readMultipart(exchange, fields, files);
        else if (exchange.getRequestURI().getRawQuery() != null)
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        JsonObject user = users.get(fields.get("tok"));

        if (path.startsWith("/photos/slides/") && path.endsWith(".jpg")) {
            byte[] bytes = photoBytes.get(path.substring("/photos/slides/".length(), path.length() - 4));
            if (bytes == null)
                send(exchange, 404, "text/plain", new byte[0]);
            else
                send(exchange, 200, "image/jpeg", bytes);
            return;
        }
        JsonObject answer = new JsonObject();
        switch (path) {
            case "/api/getData":
                send(exchange, 200, "text/plain", Packer.pack(getData(user)).getBytes(StandardCharsets.US_ASCII));
                return;
            case "/api/getPhotos": {
                JsonArray list = new JsonArray();
                for (JsonObject photo : photos)
                    if (photo.get("pandal_id").getAsString().equals(fields.get("place_id")))
                        list.add(photo);
                answer.add("photos", list);
                break;
            }
            case "/api/ratePlace": {
                int pandalId = Integer.parseInt(fields.get("place_id"));
                if (!ratingsEnabled) {
                    answer.addProperty("error", "ratings disabled");
                    break;
                }
                if (user == null || !pandals.containsKey(pandalId)) {
                    answer.addProperty("error", "not signed in or no such pandal");
                    break;
                }
                String uuid = user.get("uuid").getAsString();
                rate(pandalId, uuid, Integer.parseInt(fields.get("rating")));
                answer.addProperty("pandal_id", pandalId);
                answer.addProperty("average_rating", average(pandalId));
                answer.addProperty("new_rating", ratings.get(pandalId).getOrDefault(uuid, -1));
                break;
            }
            case "/api/addPlace": {
                if (user == null) {
                    send(exchange, 403, "text/plain", new byte[0]);
                    return;
                }
                JsonObject pandal = new JsonObject();
                int id = pandals.isEmpty() ? 1 : pandals.lastKey() + 1;
                pandal.addProperty("id", id);
                pandal.addProperty("uuid", UUID.randomUUID().toString());
                pandal.addProperty("is_public", false);
                pandal.addProperty("latitude", Double.parseDouble(fields.get("lat")));
                pandal.addProperty("longitude", Double.parseDouble(fields.get("lng")));
                pandal.addProperty("name", fields.get("name"));
                pandal.addProperty("banner_photo_year", 0);
                pandal.addProperty("banner_photo_uuid", "0");
                pandal.addProperty("owner", user.get("uuid").getAsString());
                pandals.put(id, pandal);
                answer = forApp(pandal);
                answer.add("photos", new JsonArray());
                break;
            }
            case "/api/deletePlace":
            case "/api/movePlace": {
                int pandalId = Integer.parseInt(fields.get("place_id"));
                JsonObject pandal = pandals.get(pandalId);
                boolean isPublic = pandal != null && pandal.get("is_public").getAsBoolean();
                boolean admin = user != null && user.get("admin").getAsBoolean();
                answer.addProperty("place_id", pandalId);
                if (path.equals("/api/deletePlace")) {
                    boolean allowed = user != null && pandal != null && !isPublic;
                    if (allowed)
                        pandals.remove(pandalId);
                    answer.addProperty("num_places_deleted", allowed ? 1 : 0);
                } else {
                    boolean allowed = user != null && pandal != null && (!isPublic || admin);
                    if (allowed) {
                        pandal.addProperty("latitude", Double.parseDouble(fields.get("lat")));
                        pandal.addProperty("longitude", Double.parseDouble(fields.get("lng")));
                    }
                    answer.add("latitude", pandal == null ? null : pandal.get("latitude"));
                    answer.add("longitude", pandal == null ? null : pandal.get("longitude"));
                    answer.addProperty("num_places_moved", allowed ? 1 : 0);
                }
                break;
            }
            case "/api/addPhoto": {
                JsonObject pandal = pandals.get(Integer.parseInt(fields.get("place_id")));
                byte[] bytes = files.get("imageFile");
                BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
                if (user == null || pandal == null || image == null) {
                    send(exchange, user == null ? 403 : 400, "text/plain", new byte[0]);
                    return;
                }
                JsonObject photo = new JsonObject();
                photo.addProperty("id", nextPhotoId++);
                photo.addProperty("pandal_id", pandal.get("id").getAsInt());
                photo.addProperty("uuid", UUID.randomUUID().toString());
                photo.addProperty("slide_width", image.getWidth());
                photo.addProperty("slide_height", image.getHeight());
                photos.add(0, photo);
                photoBytes.put(photo.get("uuid").getAsString(), bytes);
                if ("0".equals(pandal.get("banner_photo_uuid").getAsString()))
                    pandal.add("banner_photo_uuid", photo.get("uuid"));
                answer = photo;
                break;
            }
            default:
                send(exchange, 404, "text/plain", new byte[0]);
                return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The JSON that PandalDB.setFromJsonString reads: the user (none when signed out), the public
     * pandals and the user's own private ones, and this user's ratings.
     */
    public synchronized String getData(JsonObject user) {
        String uuid = user == null ? null : user.get("uuid").getAsString();
        JsonObject data = new JsonObject();
        if (user != null)
            data.add("user", user);
        JsonArray list = new JsonArray();
        JsonArray myRatings = new JsonArray();
        for (JsonObject pandal : pandals.values()) {
            int id = pandal.get("id").getAsInt();
            if (pandal.get("is_public").getAsBoolean() || (pandal.has("owner") && pandal.get("owner").getAsString().equals(uuid)))
                list.add(forApp(pandal));
            Integer mine = ratings.getOrDefault(id, new HashMap<>()).get(uuid);
            if (mine != null) {
                JsonObject rating = new JsonObject();
                rating.addProperty("pandal_id", id);
                rating.addProperty("rating", mine);
                myRatings.add(rating);
            }
        }
        data.add("pandals", list);
        data.add("ratings", myRatings);
        return data.toString();
    }

    private JsonObject forApp(JsonObject pandal) {
        JsonObject copy = pandal.deepCopy();
        copy.remove("owner");
        copy.addProperty("average_rating", average(pandal.get("id").getAsInt()));
        return copy;
    }

    /** -1 clears the user's rating. */
    private void rate(int pandalId, String userUuid, int rating) {
        Map<String, Integer> byUser = ratings.computeIfAbsent(pandalId, k -> new HashMap<>());
        if (rating < 0)
            byUser.remove(userUuid);
        else
            byUser.put(userUuid, rating);
    }

    /** The mean of all users' 1..5 ratings; a wishlist entry is no score. */
    private double average(int pandalId) {
        int sum = 0, count = 0;
        for (int rating : ratings.getOrDefault(pandalId, new HashMap<>()).values())
            if (rating >= 1) {
                sum += rating;
                count++;
            }
        return count == 0 ? 0 : (double) sum / count;
    }

    /** Splits multipart/form-data into text fields and file parts, byte for byte. */
    private static void readMultipart(HttpExchange exchange, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd)
                continue;
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            byte[] value = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headerEnd).contains("filename="))
                files.put(name, value);
            else
                fields.put(name, new String(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
