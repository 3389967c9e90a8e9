package com.torletor.bestgymmusic;

import android.os.AsyncTask;

/**
 * The type of the screens' track info task, which they cancel when the user cancels the
 * progress dialog.
 */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
