/*
 * Downloads one URL per start intent on IntentService's single worker thread, so queued downloads
 * run one after another in order. onStartCommand runs on the main thread and sets the shared
 * volatile cancelled flag when a CANCEL intent names the URI held in currentUri; the worker's copy
 * loop checks that flag between reads. Data is written to toPath plus ".part" and renamed into
 * place only when complete. Each result goes out as an app-local broadcast carrying the FROM_URI,
 * TO_PATH and AUTOPLAY extras.
 */
package com.torletor.bestgymmusic;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the file at the FROM_URI extra to the TO_PATH extra, one download
 * at a time, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 * The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    /**
     * URI of the download in progress, or null between downloads; the main thread reads it to
     * match cancel requests.
     */
    private volatile String currentUri;
    /**
     * Set by onStartCommand and cleared by the worker at the start of each download.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on before the intent is queued, so that it reaches the running download
        if (intent != null
                && "com.torletor.bestgymmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.torletor.bestgymmusic.extra.FROM_URI");
            // A cancel for a download still waiting in the queue matches nothing here, and that
            // download still runs later, because the worker clears the flag when it starts.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach the queue after onStartCommand and end here without further
        // work.
        if (intent == null
                || "com.torletor.bestgymmusic.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.torletor.bestgymmusic.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.torletor.bestgymmusic.extra.TO_PATH");
        String accept = intent.getStringExtra("com.torletor.bestgymmusic.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.torletor.bestgymmusic.extra.OVERWRITE", false);
        List<String> unacceptable = intent.getStringArrayListExtra(
                "com.torletor.bestgymmusic.extra.UNACCEPTABLE_MIME_TYPES");
        if (fromUri == null || toPath == null) {
            return;
        }
        Intent result = new Intent("com.torletor.bestgymmusic.FileDownloader.broadcast.DOWNLOADED");
        result.putExtra("com.torletor.bestgymmusic.extra.FROM_URI", fromUri);
        result.putExtra("com.torletor.bestgymmusic.extra.TO_PATH", toPath);
        result.putExtra("com.torletor.bestgymmusic.extra.AUTOPLAY",
                intent.getBooleanExtra("com.torletor.bestgymmusic.extra.AUTOPLAY", false));
        File file = new File(toPath);
        // An existing file without OVERWRITE is reported as DOWNLOADED at once, without opening a
        // connection.
        if (file.exists() && !overwrite) {
            broadcast(result);
            return;
        }
        currentUri = fromUri;
        cancelled = false;
        // Writing to a side file keeps a partial download from ever appearing at toPath.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A URL whose connection is not an HttpURLConnection fails this cast with a
            // RuntimeException, which the catch below turns into an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped and case is normalized with a fixed locale, so
                // "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // A copy is broadcast, so result keeps its DOWNLOADED action for the final broadcast.
            broadcast(new Intent(result)
                    .setAction("com.torletor.bestgymmusic.FileDownloader.broadcast.DOWNLOADING"));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel takes effect only after the current read returns, and that read can
                // block for up to the 30-second read timeout.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                result.setAction("com.torletor.bestgymmusic.FileDownloader.broadcast.CANCELLED");
            } else if ((file.exists() && !file.delete()) || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            result.setAction("com.torletor.bestgymmusic.FileDownloader.broadcast.ERROR");
            result.putExtra("com.torletor.bestgymmusic.extra.ERROR_MESSAGE", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            currentUri = null;
        }
        broadcast(result);
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app's own receivers.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
