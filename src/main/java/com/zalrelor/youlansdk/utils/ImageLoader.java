/*
 * Downloads a URL into a per-URL file under java.io.tmpdir/ylsdk and gives the caller an open
 * stream on it. load moves the work to a new thread and posts the outcome to the main thread
 * through Utils.runOnMainThread. download names the file from the URL's MD5 hex plus its extension
 * and fetches with Utils.httpGet only when that file is absent. It writes a ".part" file and
 * renames it, so the final name appears only once the bytes are written. The caller owns each
 * DownloadResult and must close it.
 */
package com.zalrelor.youlansdk.utils;

import com.zalrelor.youlansdk.listeners.ActionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Downloads creatives into a cache folder, reusing a file that is already there.
 */
public class ImageLoader {

    /**
     * A downloaded file: its path and an open stream on it, closed by close().
     */
    public static class DownloadResult {
        private final String path;
        private final InputStream stream;

        /**
         * The stream opens right away; a FileNotFoundException goes back to load's catch.
         */
        DownloadResult(File file) throws FileNotFoundException {
            path = file.getAbsolutePath();
            stream = new FileInputStream(file);
        }

        public InputStream getStream() {
            return stream;
        }

        public String getPath() {
            return path;
        }

        public void close() {
            try {
                stream.close();
            } catch (IOException e) {
                ErrorLogger.log(ImageLoader.class, e);
            }
        }
    }

    /**
     * Downloads off the main thread and calls back on it: status 1 with the result, or 0 with the
     * error.
     */
    public static void load(final String url, final ActionCallback<DownloadResult> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures from the download or from opening the stream both reach the caller
                    // as status 0 with a null result.
                    final DownloadResult result = new DownloadResult(download(url));
                    Utils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.action(result, 1, null);
                        }
                    });
                } catch (final Exception e) {
                    Utils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.action(null, 0, e);
                        }
                    });
                }
            }
        }).start();
    }

    private static File download(String url) throws Exception {
        // java.io.tmpdir is the app's cache folder on Android.
        File dir = new File(System.getProperty("java.io.tmpdir"), "ylsdk");
        String name = Utils.toHexString(MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")));
        int dot = url.lastIndexOf('.');
        if (dot > url.lastIndexOf('/')) {
            name += url.substring(dot);
        }
        File file = new File(dir, name);
        // A file already cached is reused without any network request.
        if (!file.exists()) {
            byte[] data = Utils.httpGet(url);
            dir.mkdirs();
            File part = new File(dir, name + ".part");
            FileOutputStream out = new FileOutputStream(part);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            part.renameTo(file);
        }
        return file;
    }
}
