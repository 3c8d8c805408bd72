/*
 * Reads build.prop from the system root directory into a Properties table when load is called, and
 * answers key lookups from it; load throws IOException if the file cannot be opened or read.
 */
package com.zenvetia.core.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildPropReader {

    private final Properties props;

    public static BuildPropReader load() throws IOException {
        return new BuildPropReader();
    }

    private BuildPropReader() throws IOException {
        props = new Properties();
        File file = new File(Environment.getRootDirectory(), "build.prop");
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        }
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }
}
