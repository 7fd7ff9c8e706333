/*
 * Downloads one file per request into the cache. It checks the HTTP status and the content type
 * before writing anything. It then streams the body into a .part file, reporting progress at a
 * limited rate, and renames that file onto the target only when the body is complete. Every result
 * is a local broadcast carrying the request's extras, including the progress extras added to it
 * along the way.
 */
package com.mivorio.dev628627.app955116;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH through a temporary file beside it. Broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, ERROR (ERROR_MESSAGE) or,
 * when stopped mid-download, CANCELLED.
 */
public class FileDownloader extends AudioCacheWorker
{
    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra("com.mivorio.dev628627.app955116.extra.TO_PATH"));
        // Example: target song.mp3 is downloaded into song.mp3.part, so the target never holds a
        // partial file.
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.mivorio.dev628627.app955116.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev628627.app955116.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 fails before the temp file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev628627.app955116.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, in lower case: a type of "Audio/MPEG; charset=x" is
            // looked up as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLengthLong gives -1 when the server sends no length. Then done never
            // equals total, and only the time test sends progress.
            long total = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long done = 0L;
                long lastProgressTime = 0L;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per buffer. Returning here still runs both finally blocks,
                    // which close the streams and delete the partial file.
                    if (this.cancelled) {
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress updates a second, and always the last one.
                    long now = SystemClock.uptimeMillis();
                    // The first buffer always reports, since lastProgressTime starts at 0. After
                    // that, a buffer reports only when 500 ms or more have passed since the last
                    // report, or when done reaches total.
                    if (now - lastProgressTime >= 500L || done == total) {
                        lastProgressTime = now;
                        // The extras are put on the request intent itself, so later broadcasts,
                        // DOWNLOADED included, carry the last values.
                        intent.putExtra("com.mivorio.dev628627.app955116.extra.PROGRESS_BYTES", done);
                        intent.putExtra("com.mivorio.dev628627.app955116.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", intent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename takes the error path, after which the .part file is deleted.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException ex) {
            // The message is null for an IOException created without one.
            intent.putExtra("com.mivorio.dev628627.app955116.extra.ERROR_MESSAGE", ex.getMessage());
            broadcast("ERROR", intent);
        } finally {
            // Gone already after a download that ended well.
            temp.delete();
            if (connection != null) {
                // disconnect runs after an error or a cancel as well as after success.
                connection.disconnect();
            }
        }
    }
}
