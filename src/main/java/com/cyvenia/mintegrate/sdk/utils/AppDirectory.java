/*
 * Builds the path string for a named file inside the app-private MUIRA directory; the file itself
 * is not created here.
 */
package com.cyvenia.mintegrate.sdk.utils;

import android.content.Context;

import java.io.File;

public class AppDirectory {

    public static String getFilePath(Context context, String fileName) {
        File filePath = context.getDir("MUIRA", Context.MODE_PRIVATE);
        filePath.mkdir();
        return filePath.getPath() + "/" + fileName;
    }

}
