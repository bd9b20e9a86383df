/*
 * Downloads one URI per request on the IntentService worker thread, streaming the response body
 * into the target file. The request is checked in order: connect with the Accept header, reject
 * HTTP errors, reject unacceptable content types, and only then read the body. Every broadcast is
 * built by event and carries all the request's extras, so receivers can match events to requests.
 * Any IOException along the way deletes the target file and ends in ERROR.
 */
package com.renriria.dancemusicss;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI into the file at EXTRA_TO_PATH off the main thread. Broadcasts
 * DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED or ERROR (EXTRA_ERROR_MESSAGE), each with
 * the request's extras. An HTTP error, an unacceptable content type or an IOException leaves no
 * file at EXTRA_TO_PATH.
 */
public class FileDownloader extends IntentService {
    public static final String BROADCAST_PREFIX = "com.renriria.dancemusicss.FileDownloader.broadcast.";

    /**
     * PROGRESS is broadcast each time this many more bytes have arrived, and at the end.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fromuri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // Sent before connecting, so it always comes before any ERROR for the same request.
        broadcast(event("DOWNLOADING", intent));

        try {
            URLConnection connection = new URL(fromuri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                // Set before getResponseCode sends the request, because a request property cannot
                // be set once the connection is made.
                connection.setRequestProperty("Accept", accept);
            }

            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Codes of 400 and above jump to the catch, which deletes the target file; no body
                // is read.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + fromuri);
                }
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromuri);
            }

            // This is -1 when the server sends no length, and it is passed on as it is in
            // EXTRA_TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;

                    if (bytes - reported >= PROGRESS_STEP) {
                        broadcastProgress(intent, bytes, total);
                        reported = bytes;
                    }
                }
            }

            // Sent after the streams close, so the count covers everything written. It can repeat
            // the last report: a 131072-byte body with full reads reports 131072 twice.
            broadcastProgress(intent, bytes, total);
            broadcast(event("DOWNLOADED", intent));
        } catch (IOException e) {
            // Removes any partial file. Deleting a file that was never created just returns false.
            file.delete();
            Intent error = event("ERROR", intent);
            // e.toString() gives the exception class followed by its message, such as the HTTP or
            // content-type text above.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
            broadcast(error);
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent progress = event("PROGRESS", request);
        progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
        progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        broadcast(progress);
    }

    /**
     * The broadcast carries the request's extras: the URI, the path, the cache file and the
     * autoplay ones.
     */
    private static Intent event(String name, Intent request) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, including ones this service does not read.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void broadcast(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
