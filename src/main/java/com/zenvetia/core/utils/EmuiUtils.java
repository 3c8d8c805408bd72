/*
 * Tells whether build.prop defines a given key: hasBuildProps loads BuildPropReader and requires
 * every listed name to be present, treating an unreadable file as absent.
 */
package com.zenvetia.core.utils;

import java.io.IOException;

public class EmuiUtils {

    public static boolean isEmui() {
        return hasBuildProps("ro.build.version.emui");
    }

    private static boolean hasBuildProps(String... propertyNames) {
        try {
            // Re-reads the file on every call.
            BuildPropReader reader = BuildPropReader.load();
            for (String name : propertyNames) {
                String val = reader.getProperty(name);
                if (val == null) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
