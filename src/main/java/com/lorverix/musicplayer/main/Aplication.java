package com.lorverix.musicplayer.main;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;

import com.facebook.ads.AudienceNetworkAds;

import com.liulishuo.filedownloader.services.DownloadMgrInitialParams;

import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;

import app.dialogs.AppUtils;
import app.dialogs.ImageLoader;

import com.liulishuo.filedownloader.FileDownloader;

import events.BusIndex;

import java.net.Proxy;

import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.audio.wav.WavSaveOptions;
import org.jaudiotagger.tag.TagOptionSingleton;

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

        FileDownloader.init(getApplicationContext(), new DownloadMgrInitialParams.InitCustomMaker().connectionCreator(
                new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(6000)
                        .readTimeout(6000)
                        .proxy(Proxy.NO_PROXY))));

        // installDefaultEventBus can throw when a default bus already exists. It is ignored so the rest of
        // startup still runs.
        try {
            EventBus.builder()
                    .addIndex(new BusIndex())
                    .installDefaultEventBus();
        }catch (Exception e){
            // the default bus may already be installed
        }

        // WAV tags: read and edit the ID3 chunk, filled from a LIST/INFO-only file, and write both back alike
        TagOptionSingleton.getInstance().setWavOptions(WavOptions.READ_ID3_ONLY_AND_SYNC);
        TagOptionSingleton.getInstance().setWavSaveOptions(WavSaveOptions.SAVE_BOTH_AND_SYNC);

        // initialise imageloader
        ImageLoader.getInstance(getApplicationContext());
        AppUtils.initialize(this, false);
    }
}
