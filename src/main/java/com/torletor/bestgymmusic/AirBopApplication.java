package com.torletor.bestgymmusic;

import android.app.Application;

/**
 * Base class of AndromoApplication. Its callers need nothing beyond android.app.Application.
 */
public class AirBopApplication extends Application {
}
