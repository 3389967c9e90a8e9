/*
 * Sets up process-wide state when the app starts. attachBaseContext installs multidex support
 * before onCreate runs. onCreate then stores the application Resources and Context in static
 * fields, forces the StartupManager holder to create its instance, configures and starts the
 * Flurry analytics agent, initializes ad banners and finally creates the PostStartupManager
 * instance.
 */
package com.torletor.bestgymmusic;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

  private static Resources resources;
  private static Context appContext;
  private RefWatcher refWatcher;

  public static Context getAppContext() {
    return appContext;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // This must run here, before onCreate, so that classes in secondary dex files can be loaded by
    // the rest of startup.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    refWatcher = RefWatcher.DISABLED;
    resources = getResources();
    // appContext stays null until this line runs, so getAppContext() returns null if it is called
    // earlier.
    appContext = getApplicationContext();
    // Reading the singletons makes sure they are created at startup.
    StartupManager startupManager1 = StartupManager.Holder.INSTANCE;
    StartupManager startupManager2 = StartupManager.Holder.INSTANCE;
    StartupManager startupManager3 = StartupManager.Holder.INSTANCE;
    StartupManager startupManager4 = StartupManager.Holder.INSTANCE;
    FlurryAgent.setVersionName("5.0.13");
    FlurryAgent.Builder builder = new FlurryAgent.Builder();
    builder.withLogEnabled(false);
    builder.withLogLevel(Log.VERBOSE);
    // The listener receives the agent's session callbacks, and build() starts the agent with this
    // application.
    builder.withListener(new AnalyticsSessionListener());
    builder.build(this, "YOUR_FLURRY_API_KEY");
    AdBannerHelper.initialize();
    // The post-startup holder is read only after analytics and ad banners are set up.
    PostStartupManager postStartupManager1 = PostStartupManager.Holder.INSTANCE;
    PostStartupManager postStartupManager2 = PostStartupManager.Holder.INSTANCE;
  }
}
