package com.lorverix.musicplayer.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * The one bus event between the screens and the playback service: commands go in and answers
 * come out with it. The intent's action is the action's string (none when the action is null) and
 * its extras are the given bundle.
 */
public class PlaybackCommand {

    public final BroadcastRegistry.IntentAction action;
    public final Intent intent;

    public PlaybackCommand(BroadcastRegistry.IntentAction action, Bundle extras) {
        this.action = action;
        this.intent = new Intent(action == null ? null : action.toString());
        if (extras != null) {
            intent.putExtras(extras);
        }
    }
}
