/*
 * Acts as the per-file delete callback that SongQueueListener gives to each MediaFileDeleter. It
 * reports each outcome to the parent's adapter, and the stored idFile lets onDeleted remove the
 * matching row.
 */
package com.lorverix.musicplayer.tabMusicas;

import app.dialogs.DeleteCallback;

class SongQueueItemListener implements DeleteCallback {

    final SongQueueListener parent;
    final String idFile;

    SongQueueItemListener(SongQueueListener parent, String idFile) {

        this.parent=parent;
        this.idFile=idFile ;
    }

    @Override
    public void onConfirmed(boolean next) {

    }

    @Override
    public void onFailed(String path) {

        parent.adapter.onDeleteFailed(parent.songs.size());
    }

    @Override
    public void onSkipped(String path) {
        if(parent.adapter.actionMode!=null) parent.adapter.actionMode.finish();
    }

    @Override
    public void onDeleted(String path) {
        parent.adapter.removeItem(idFile,parent.songs.size());
    }
}
