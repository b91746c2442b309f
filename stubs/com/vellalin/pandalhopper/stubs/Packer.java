/*
 * Stand-in tool: writes the packed format that WebServerInterface.unpack reads. The first 130
 * characters are 65 (plain, substituted) pairs over the Base64 alphabet with '=', the rest is the
 * Base64 of the text with each character substituted. Run main to write src/main/res/raw/data.
 */
package com.vellalin.pandalhopper.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Packer {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    public static String pack(String text) {
        List<Character> substitutes = new ArrayList<>();
        for (char c : ALPHABET.toCharArray())
            substitutes.add(c);
        Collections.shuffle(substitutes);

        StringBuilder out = new StringBuilder();
        Map<Character, Character> substitute = new HashMap<>();
        for (int i = 0; i < ALPHABET.length(); i++) {
            substitute.put(ALPHABET.charAt(i), substitutes.get(i));
            out.append(ALPHABET.charAt(i)).append(substitutes.get(i));
        }
        for (char c : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).toCharArray())
            out.append(substitute.get(c));
        return out.toString();
    }

    /** The built-in data is what the stand-in answers getData signed out, from the seed. */
    public static void main(String[] args) throws Exception {
        String json = new StandInServer().getData(null);
        Files.write(Paths.get("src/main/res/raw/data"), (pack(json) + "\n").getBytes(StandardCharsets.US_ASCII));
    }
}
