/*
 * Reads the raw resource google_map_type as UTF-8 text and returns its whole contents as one
 * string.
 */
package ru.elraria.toptriptip.russia.utils;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import ru.elraria.toptriptip.russia.App;
import ru.elraria.toptriptip.russia.R;

public class GoogleMapUtils {

    public static String mapType() throws Exception {

        Resources resources = App.getApp().getResources();
        InputStream inputStream = resources.openRawResource(R.raw.google_map_type);
        Writer writer = new StringWriter();
        // Reads in 1024-character chunks; writing only n characters keeps a short final chunk from
        // carrying stale characters from the previous read.
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            // Closing the stream in finally releases it even when reading fails, and the exception
            // still reaches the caller.
            inputStream.close();
        }
        return writer.toString();
    }
}
