/*
 * Holds one instance through the holder idiom, built on first read of Holder; it has no state.
 */
package com.torletor.bestgymmusic;

/**
 * Singleton created when the app starts (AndromoApplication.onCreate reads Holder.INSTANCE).
 */
public final class StartupManager {

  static final class Holder {
    static final StartupManager INSTANCE = new StartupManager();
  }

  private StartupManager() {
  }
}
