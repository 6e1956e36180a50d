package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {


    /**
     * Get the full path of the file
     * @param context   The instance of a {@link android.app.Activity || android.app.Service || android.app.Fragment}
     * @param filename  The name of the file
     * @return  The full file path
     */
    public static String getStoragePath(Context context, String filename) {
        // getDir already creates the private directory; mkdir is then a no-op.
        File props = context.getDir("MUIRA", Context.MODE_PRIVATE);
        props.mkdir();
        return props.getPath() + "/" + filename;
    }

    /**
     * Check if file exists
     * @param context   The instance of a {@link android.app.Activity || android.app.Service || android.app.Fragment}
     * @param file  The name of the file
     * @return  True|False
     */
    public static boolean hasFile(Context context, String file) {
        boolean hasFile = false;

        File dir = context.getDir("MUIRA", Context.MODE_PRIVATE);
        // listFiles can return null, which would throw here; the name match ignores case.
        for (File f : dir.listFiles()) {
            if (f.getName().equalsIgnoreCase(file)) {
                hasFile = true;
                break;
            }
        }

        return hasFile;
    }
}
