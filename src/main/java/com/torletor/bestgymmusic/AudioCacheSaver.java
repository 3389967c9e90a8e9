/*
 * Saves a parcelled AudioCacheMap to a private file and reports the result as a broadcast.
 * IntentService runs onHandleIntent on its own worker thread, one intent at a time, so saves never
 * overlap. The result starts as ERROR and only turns to SAVED after the bytes are written, and a
 * failed close sets it back to ERROR. Every handled intent broadcasts exactly once, sent only to
 * this app's package and carrying the filename extra.
 */
package com.torletor.bestgymmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map given in the AUDIO_CACHE extra to the file named
 * in the FILENAME extra, in the app's files folder, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.torletor.bestgymmusic.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.torletor.bestgymmusic.extra.AUDIO_CACHE");
        // ERROR is the default, so a missing filename, an empty filename or a missing cache all
        // end in an ERROR broadcast.
        String result = "com.torletor.bestgymmusic.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            Parcel parcel = Parcel.obtain();
            FileOutputStream out = null;
            try {
                cache.writeToParcel(parcel, 0);
                // MODE_PRIVATE replaces any earlier file with this name instead of appending to
                // it.
                out = openFileOutput(filename, Context.MODE_PRIVATE);
                // The marshalled bytes are the raw Parcel form of the map, in
                // AudioCacheMap.writeToParcel's field order. They are read back by unmarshalling
                // into a Parcel, not by any portable file format.
                out.write(parcel.marshall());
                result = "com.torletor.bestgymmusic.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            } finally {
                // The pooled Parcel is returned on every path, including when the write fails.
                parcel.recycle();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        result = "com.torletor.bestgymmusic.AudioCacheSaver.broadcast.ERROR";
                    }
                }
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        // The filename is echoed back, even when it was null, so a receiver can match the result
        // to its request.
        broadcast.putExtra("com.torletor.bestgymmusic.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
