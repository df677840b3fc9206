/*
 * Part of the stand-ins, no library's class: reads a stand-in's data file, the one named by its
 * system property, else its resource on the class path.
 */
package com.welnonor.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class StandInData {

    private StandInData() {
    }

    public static String read(String property, String resource) {
        String path = System.getProperty(property);
        try (InputStream in = path != null && !path.isEmpty() ? new FileInputStream(path)
                : StandInData.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("no " + resource + " on the class path and no -D" + property);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stand-in data " + (path == null ? resource : path), e);
        }
    }
}
