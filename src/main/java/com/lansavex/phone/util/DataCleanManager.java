package com.lansavex.phone.util;

import java.io.File;

/**
 * Deletes cached files.
 */
public class DataCleanManager {

    /**
     * Deletes the file at filePath, or the folder there with everything in it. A missing path
     * does nothing.
     */
    public static void cleanCustomCache(String filePath) {
        if (filePath != null) {
            deleteFile(new File(filePath));
        }
    }

    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
