/*
 * Gates app start on media access. It checks READ_MEDIA_AUDIO on Android 13 and later, or
 * WRITE_EXTERNAL_STORAGE before that, and explains and requests it if denied. Once that is
 * granted, it asks for notifications on Android 13 and later, then starts Main and finishes.
 * Request code 10 ties the storage request, and 11 the notification request, to
 * onRequestPermissionsResult. A storage denial closes the screen with a toast, while the
 * notification answer never blocks the start.
 */
package com.lorverix.musicplayer.main;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.helpers.AppUtils;

import com.lorverix.musicplayer.R;

import toast.Toaster;

import app.dialogs.DialogAction;
import app.dialogs.DialogHelper;
import app.dialogs.DialogTheme;

public class SplashActivity extends Activity {

    /**
     * Finishing here drops the splash from the back stack, so back from Main does not return to
     * it.
     */
    private void startMain() {
        AppUtils.startIntent(new Intent(this, Main.class), this);
        finish();
    }

    private void requestStoragePermission() {
        // The permission chosen per API level must match the one checked in onCreate, or the check
        // and the request would disagree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            AppUtils.requestPermissionIfNeeded(this,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    10,
                    null);
        } else {

            AppUtils.requestPermissionIfNeeded(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    10,
                    null);
        }
    }

    /**
     * Returns true when nothing needs asking, which is always the case below Android 13. False
     * means a request with code 11 was made, and Main is then started from its result.
     */
    private boolean checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                AppUtils.requestPermissionIfNeeded(this,
                        Manifest.permission.POST_NOTIFICATIONS,
                        11,
                        null);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
                : ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            // Both the OK button and cancelling the dialog lead to the request, so dismissing the
            // dialog does not skip it.
            new DialogHelper.DialogBuilder(this)
                    .title(R.string.permission_message)
                    .theme(DialogTheme.LIGHT)
                    .content(getString(R.string.app_name) + " " + this.getString(R.string.permission_card_music))
                    .positiveText(R.string.dialog_OK)
                    .onPositive(new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(@NonNull DialogHelper dialog, @NonNull DialogAction which) {
                            requestStoragePermission();
                        }
                    })
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestStoragePermission();
                        }
                    })
                    .show();
        } else {
            if (checkNotificationPermission()) {
                startMain();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkNotificationPermission()) {
                        startMain();
                    }
                } else {
                    Toaster.makeText(this, getString(R.string.permission_denided), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            case 11: {
                // Either answer starts Main, so notifications stay optional.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMain();
                } else {
                    startMain();
                }
                break;
            }
        }
    }
}
