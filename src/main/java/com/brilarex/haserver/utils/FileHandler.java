package com.brilarex.haserver.utils;

import android.content.Context;

import java.io.File;

public class FileHandler {

    /**
     * Deletes a file of the app's internal storage; false when there was none.
     */
    public static boolean deleteInternalFile(Context c, String name) {
        return new File(c.getFilesDir(), name).delete();
    }
}
