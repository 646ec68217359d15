/*
 * Handles the delete confirmation for a batch of songs. When onConfirmed gets next true, it starts
 * one MediaFileDeleter for each entry in songs, each with its own SongQueueItemListener; its other
 * callbacks do nothing.
 */
package com.lorverix.musicplayer.tabMusicas;

import java.util.ArrayList;
import java.util.HashMap;

import app.dialogs.MediaFileDeleter;
import app.dialogs.DeleteCallback;

class SongQueueListener implements DeleteCallback {


    final TabMusicasAdapter adapter;
    final ArrayList songs;

    SongQueueListener(TabMusicasAdapter ad, ArrayList songs) {

        this.adapter=ad;
        this.songs=songs;
    }

    @Override
    public void onConfirmed(boolean next) {

        if(!next) return;
        for (int i=0; i<songs.size(); i++) {
            // Each entry must be a HashMap whose ID_FILE and URL_FILE values are strings, or the
            // casts throw.
            String idFile = (String) ((HashMap) songs.get(i)).get("ID_FILE");
            String fileUri = ((String) ((HashMap) songs.get(i)).get("URL_FILE"));
            new MediaFileDeleter(adapter.context, adapter.hostActivity, fileUri, new SongQueueItemListener(this,idFile),false,false,null,null);
        }
    }

    @Override
    public void onFailed(String path) {

    }

    @Override
    public void onSkipped(String path) {

    }

    @Override
    public void onDeleted(String path) {

    }
}
