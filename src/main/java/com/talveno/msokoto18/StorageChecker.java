/*
 * Returns true only for mounted, writable external storage; read-only or absent media give false.
 */
package com.talveno.msokoto18;

import android.os.Environment;

/**
 * Downloads and deletes need the shared external storage.
 */
final class StorageChecker {
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
