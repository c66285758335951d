/*
 * Returns a per-installation identifier, a random UUID string stored in a file under the app's
 * files directory and created on first use. The value is cached in a static volatile field behind
 * double-checked locking, so concurrent first calls create and read the file once per process.
 * Later calls return the cached string without touching disk.
 */
package com.quavaren.push;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Returns an app's unique installation ID.
 * Type 4 UUID.
 */
public final class InstanceId {

    public static volatile String __identifier = null;

    private InstanceId() {
        throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
    }

    public static String get(Context context) throws IOException {
        if (__identifier == null) {
            synchronized (InstanceId.class) {
                if (__identifier == null) {
                    final File installation = new File(context.getFilesDir(), "com.quavaren.push.InstanceID");
                    if (!installation.exists())
                        writeInstallationFile(installation);
                    __identifier = readInstallationFile(installation);

                    // A zero-length file reads back as "", so it is overwritten with a fresh UUID
                    // and read again.
                    if (__identifier.isEmpty()) {
                        writeInstallationFile(installation);
                        __identifier = readInstallationFile(installation);
                    }
                }
            }
        }
        return __identifier;
    }

    @NonNull
    public static String readInstallationFile(File installation) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
            // The whole file is read into one array sized from its length.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        }
    }

    public static void writeInstallationFile(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        }
    }

}
