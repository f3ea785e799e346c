/*
 * Disk-backed Cache built on DiskLruCache, kept as one process-wide instance that initCache must
 * create before getInstance is used. Each entry has two values: index 0 holds the info map
 * serialized by Json, and index 1 holds the payload bytes. Every method first passes the caller's
 * key through Util.SHA1 and uses the result as the entry name, so reads and writes only meet when
 * they are given the same original key.
 */
package com.fendavan.sdk.http.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fendavan.sdk.json.Json;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DiskCache implements Cache {

    // Constants
    // ***************************************************************************************

    public static final String TAG = "DiskCache";
    /**
     * 100 MiB, that is 104,857,600 bytes; DiskLruCache evicts least recently used entries once the
     * total goes beyond this.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 100;


    // Fields
    // ***************************************************************************************

    private static DiskLruCache diskLruCache;
    private File diskCacheDir;

    /**
     * Created once by initCache; later initCache calls keep it, even when they pass a different
     * dirPath.
     */
    private static DiskCache instance;

    // Constructor
    // ***************************************************************************************


    private DiskCache(Context context, String dirPath) throws IOException {
        // Initialize image disk cache
        this.diskCacheDir = getDiskCacheDir(context, dirPath);
        // Opens with app version 0 and two values per entry; a failure here is an IOException,
        // which initCache rethrows as IllegalStateException.
        diskLruCache = DiskLruCache.open(diskCacheDir, 0, 2, DISK_CACHE_SIZE);
    }


    // Methods
    // ***************************************************************************************


    public static void initCache(Context context, String dirPath) {
        synchronized (DiskCache.class) {
            if (instance == null) {
                try {
                    instance = new DiskCache(context, dirPath);
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
        }
    }

    public static DiskCache getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Disk cache is not initialized");
        }
        return instance;
    }

    private File getDiskCacheDir(Context context, String dirPath) {
        // mkdir creates only the last path segment, so any parent folders named in dirPath must
        // already exist under the app's files directory.
        File customDir = new File(context.getFilesDir().getPath() + File.separator + dirPath);

        if (!customDir.exists()) {
            customDir.mkdir();
        }

        return customDir;
    }

    @Override
    public InputStream read(String key) throws IOException {
        String hashKey = Util.SHA1(key);
        DiskLruCache.Snapshot snapshot = diskLruCache.get(hashKey);

        // A missing entry comes back as a null snapshot and is reported as an IOException, which
        // callers use as the miss signal.
        if (snapshot == null) {
            throw new IOException();
        }

        // The info value is closed unread; the payload stream at index 1 is returned open, and the
        // caller must close it.
        snapshot.getInputStream(0).close();
        return snapshot.getInputStream(1);
    }

    @Override
    public Map readInfo(String key) throws IOException {
        String hashKey = Util.SHA1(key);
        DiskLruCache.Snapshot snapshot = diskLruCache.get(hashKey);

        if (snapshot == null) {
            throw new IOException();
        }

        try {
            // The snapshot is closed in finally, whether or not parsing the info string succeeds.
            return Json.from(snapshot.getString(0)).asMap();
        } finally {
            snapshot.close();
        }
    }

    @Override
    public void write(String key, InputStream is) {
        write(key, is, null);
    }

    public void write(String key, InputStream is, HashMap<String, String> map) {
        if (map == null) {
            map = new HashMap<>();
        }

        String hashKey = Util.SHA1(key);
        OutputStream os = null;
        DiskLruCache.Editor editor = null;

        try {
            editor = diskLruCache.edit(hashKey);

            // edit returns null while another edit of the same entry is open; the write is then
            // skipped and the input stream is left unread.
            if (editor == null) {
                return;
            }

            editor.set(0, Json.serialize(map));
            os = editor.newOutputStream(1);

            byte[] buffer = new byte[1024];
            int bytesRead;

            // Copies in 1 KB chunks until read returns -1 at end of stream; the input stream
            // itself is not closed here.
            while((bytesRead = is.read(buffer)) > 0) {
                os.write(buffer, 0, bytesRead);
            }

            // Commit publishes both values together; on an IOException the catch aborts the edit
            // so the entry keeps its previous state.
            editor.commit();

        } catch (IOException e) {
            e.printStackTrace();
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean contains(String key) {
        String hashKey = Util.SHA1(key);
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskLruCache.get(hashKey);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An IOException from get is printed and also ends up here, where it counts as a miss and
        // is logged with both keys.
        if (snapshot == null) {
            Log.e(TAG, key + " " + hashKey);
            return false;
        }

        // Only existence matters, so the snapshot is closed straight away.
        snapshot.close();

        return true;
    }

    @Override
    public void write(String key, Bitmap value, BitmapFactory.Options options) {
        write(key, value, options, null);
    }

    @Override
    public void write(String key, Bitmap value, BitmapFactory.Options options, Map<String, ?> map) {
        if (map == null) {
            map = new HashMap<>();
        }

        String hashKey = Util.SHA1(key);
        DiskLruCache.Editor editor = null;

        try {
            editor = diskLruCache.edit(hashKey);
            editor.set(0, Json.serialize(map));
            OutputStream os = editor.newOutputStream(1);

            // JPEG by default; PNG when the decode options report a MIME type containing png, e.g.
            // image/png.
            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

            if (options != null && options.outMimeType != null && options.outMimeType.contains("png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }

            try {
                // Quality 100 applies to JPEG; the output stream is closed in finally, before the
                // commit.
                value.compress(compressFormat, 100, os);
            } finally {
                os.close();
            }

            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}
