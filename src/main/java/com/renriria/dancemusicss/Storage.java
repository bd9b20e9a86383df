/*
 * Static check of the external storage state through Environment; the private constructor keeps
 * the class from being instantiated.
 */
package com.renriria.dancemusicss;

import android.os.Environment;

public final class Storage {

    private Storage() {
    }

    /**
     * True when external storage, where the audio cache lies, is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
