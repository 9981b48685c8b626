/*
 * Defines a destination for downloaded files, addressed by '/'-separated relative paths.
 */
package com.lorrora.downloader.core;

import java.io.IOException;
import java.io.OutputStream;

public interface Sink {

    boolean exists(String relPath) throws IOException;

    OutputStream open(String relPath) throws IOException;

    String describe();

    static String mime(String name) {
        // Case-insensitive suffix test; "a.PNG" gives image/png, and unlisted or missing
        // extensions give image/jpeg.
        String low = name.toLowerCase();
        if (low.endsWith(".png")) return "image/png";
        if (low.endsWith(".gif")) return "image/gif";
        if (low.endsWith(".webp")) return "image/webp";
        if (low.endsWith(".bmp")) return "image/bmp";
        return "image/jpeg";
    }
}
