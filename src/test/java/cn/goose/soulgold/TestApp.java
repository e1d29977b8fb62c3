package cn.goose.soulgold;

import android.app.Application;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The tests' application (robolectric.properties): points the updater and the licence endpoints at
 * this machine, where nothing answers unless a test starts a stand-in server, so no test reaches
 * the addresses the code names.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ShadowSystemProperties.override("debug.goose.update", "http://127.0.0.1:9/");
        ShadowSystemProperties.override("debug.goose.license", "https://127.0.0.1:9/");
    }
}
