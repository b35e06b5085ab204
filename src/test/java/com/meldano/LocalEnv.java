package com.meldano;

import com.meldano.util.AppSettings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubserver.StubServer;

/**
 * Robolectric calls this before it creates the application of each test: the stand-in server is
 * started once per JVM and reached through the JVM's proxy setting, and the API, wiki and account
 * are set to AppSettings.ENV.LOCAL, so that MLApp starts its services against the server.
 */
public class LocalEnv implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        if (System.getProperty("http.proxyPort") == null) {
            StubServer server = StubServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        AppSettings.API_ENV = AppSettings.ENV.LOCAL;
        AppSettings.WIKI_ENV = AppSettings.ENV.LOCAL;
        AppSettings.WP_ENV = AppSettings.ENV.LOCAL;
    }
}
