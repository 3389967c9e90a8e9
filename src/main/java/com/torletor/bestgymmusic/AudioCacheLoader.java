/*
 * IntentService that rebuilds a saved AudioCacheMap off the main thread and answers with exactly
 * one broadcast for each non-null intent. The file is read fully into memory and unmarshalled into
 * a Parcel, and the map's CREATOR turns that into a map. The reply is limited to this app's
 * package.
 */
package com.torletor.bestgymmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache map from the file named in the FILENAME extra, in the
 * app's files folder, and broadcasts LOADED with it in the AUDIO_CACHE extra
 * (an empty map when the file does not exist yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
        // The broadcast starts as ERROR and is switched to LOADED only once a map is in hand.
        // Every path that fails to produce a map, including a null or empty filename, therefore
        // reports an error.
        Intent broadcast = new Intent("com.torletor.bestgymmusic.AudioCacheLoader.broadcast.ERROR");
        if (filename != null && filename.length() > 0) {
            File file = new File(getFilesDir(), filename);
            AudioCacheMap cache = null;
            if (!file.exists()) {
                cache = new AudioCacheMap();
            } else {
                Parcel parcel = Parcel.obtain();
                InputStream in = null;
                try {
                    in = new FileInputStream(file);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    byte[] data = bytes.toByteArray();
                    // unmarshall leaves the read position at the end of the data, so it must be
                    // reset to 0 before createFromParcel can read the map.
                    parcel.unmarshall(data, 0, data.length);
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                } catch (IOException | RuntimeException e) {
                    // Read failures and runtime errors while rebuilding the map, such as malformed
                    // parcel data, leave cache null, which keeps the ERROR action.
                    cache = null;
                } finally {
                    parcel.recycle();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // The map has been read already
                        }
                    }
                }
            }
            if (cache != null) {
                broadcast.setAction("com.torletor.bestgymmusic.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.torletor.bestgymmusic.extra.AUDIO_CACHE", cache);
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        // The requested filename goes back on both LOADED and ERROR, even when null, so a receiver
        // can match the reply to its request.
        broadcast.putExtra("com.torletor.bestgymmusic.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
