package com.lorverix.musicplayer.service;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by MusicService when its task is swiped away on old Android versions: the activity only
 * brings the app's process to the foreground for a moment and closes itself at once.
 */
public class PlaceHolderForDimiss extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
