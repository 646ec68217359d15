/*
 * Runs the same placement checks as the free widget's configuration, plus a premium gate. The
 * widget is confirmed only when the region flag is set or BillingManager.hasPreset reports preset
 * 1 for this context; otherwise an error toast and the premium dialog are shown.
 */
package com.lorverix.musicplayer.widget;

import app.billing.RemoteConfig;
import app.billing.BillingManager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lorverix.musicplayer.R;

import premium.PremiumDialog;

import toast.Toaster;

import app.dialogs.AppUtils;

public class WidgetConfigureForPremium extends Activity {
    int appWidgetId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays cancelled on every path except the premium branch, so a missing id, missing
        // permission or non-premium user ends without the widget.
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

        //Check if is premium
        if (RemoteConfig.regionFlag || BillingManager.hasPreset( this, 1)) {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        } else {
            //not premium
            Toaster.error(this, R.string.msg_widget_premium, Toast.LENGTH_SHORT).show();
            new PremiumDialog(this, new PremiumDialog.Callback() {
                @Override
                public void onDismiss() {
                    // The activity finishes only when the premium dialog is dismissed, still with
                    // the cancelled result.
                    finish();
                }
            });
        }
    }
}
