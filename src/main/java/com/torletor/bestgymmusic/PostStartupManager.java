/*
 * Holds one instance through the holder idiom: the instance is built when Holder is first read,
 * and it carries no state.
 */
package com.torletor.bestgymmusic;

/**
 * Singleton created last when the app starts (AndromoApplication.onCreate reads Holder.INSTANCE).
 */
public final class PostStartupManager {

  static final class Holder {
    static final PostStartupManager INSTANCE = new PostStartupManager();
  }

  private PostStartupManager() {
  }
}
