package com.lorverix.musicplayer.main;

import android.app.Application;

import bus.MessageBus;

import com.facebook.ads.AudienceNetworkAds;

import config.DownloaderConfig;

import connection.UrlConnection;

import core.AppSettings;
import core.ImageLoader;

import download.Downloader;

import events.BusIndex;

import java.net.Proxy;

import startup.StartupHelper;

public class Aplication extends Application {

    /**
     * Startup order: the helper first, then ads, then the downloader with 6000 ms connect and read
     * timeouts and a direct connection.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        StartupHelper.init(this);

        AudienceNetworkAds.initialize(this);

        Downloader.setup(getApplicationContext(), new DownloaderConfig.Builder().connectionFactory(
                new UrlConnection.Factory(new UrlConnection.Options()
                        .connectTimeout(6000)
                        .readTimeout(6000)
                        .proxy(Proxy.NO_PROXY))));

        // installDefault can throw when a default bus already exists. It is ignored so the rest of
        // startup still runs.
        try {
            MessageBus.builder()
                    .addIndex(new BusIndex())
                    .installDefault();
        }catch (Exception e){
            // the default bus may already be installed
        }

        // initialise imageloader
        ImageLoader.getInstance(getApplicationContext());
        AppSettings.initSettings(this, false);
    }
}
