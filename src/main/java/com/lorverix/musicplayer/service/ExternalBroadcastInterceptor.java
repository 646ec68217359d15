/*
 * Logs each received broadcast's action, then forwards its extras to the music service.
 * Media-button broadcasts get a fixed command; every other action is mapped through
 * BroadcastRegistry.findByAction.
 */
package com.lorverix.musicplayer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.helpers.AppUtils;

public class ExternalBroadcastInterceptor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Logging failures are swallowed so that a logging error can never stop the command from
        // being forwarded below.
        try {
            AppUtils.appendLog(context,"interceptor command", ExternalBroadcastInterceptor.class.getName(), "Action", null, null, intent.getAction(), null, null);
        } catch (Exception e) {
        }

        // The null check keeps equals from throwing for action-less intents; those fall to the
        // lookup branch.
        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.MEDIA_BUTTON") ) {
            app.dialogs.AppUtils.startMusicService(context, intent.getExtras(), BroadcastRegistry.IntentAction.Entrada_BroadComand_AndroidActionMediaButton, null, null);
        } else {
            app.dialogs.AppUtils.startMusicService(context, intent.getExtras(), BroadcastRegistry.findByAction(intent.getAction()), null, null);
        }
    }
}
