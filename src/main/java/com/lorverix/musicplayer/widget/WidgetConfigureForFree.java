/*
 * Runs as the configuration step when a widget is placed. It confirms the widget only if a valid
 * widget id came in the launch intent and storage permission is granted; otherwise it finishes
 * with a cancelled result.
 */
package com.lorverix.musicplayer.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import app.dialogs.AppUtils;

public class WidgetConfigureForFree extends Activity {
    int appWidgetId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that every early finish below reports cancellation and the widget is not
        // added.
        setResult(RESULT_CANCELED);

        //get AppWidgetID passed to Intent when this activity is from the widget
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        //return if no widgetID included
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        if (!AppUtils.checkStoragePermission(this, true)) {
            finish();
            return;
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
