/*
 * Fetches the app Config through update and exposes one through getConfig, which is declared
 * non-null; getLatestVersion reports a PlatformVersion.
 */
package com.meldano.service;

import androidx.annotation.NonNull;

import com.meldano.model.Config;
import com.meldano.model.PlatformVersion;

/**
 * Interface for the Config service
 */
public interface IConfigService extends IMLService
{
    IConfigService update(Callback<Config> cb);

    @NonNull
    Config getConfig();

    IConfigService getLatestVersion(Callback<PlatformVersion> cb);
}
