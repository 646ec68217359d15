/*
 * Asks the user to pick the root of an external storage card through the system folder picker,
 * then keeps lasting read and write access to it. onCreate shows a dialog whose OK button launches
 * the picker. Cancelling the dialog, failing to start the picker, and every result, whether
 * accepted or rejected, end the activity through onBackPressed. onActivityResult checks the chosen
 * tree, takes the persistable permission and stores the tree URI as a setting in the music
 * database.
 */
package com.lorverix.musicplayer.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.helpers.CrashReporter;
import app.helpers.AppUtils;

import toast.Toaster;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

public class TakeSdCardPermissionActivity extends AppCompatActivity {

    MusicDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.init(getApplicationContext(), false);
        database = MusicDatabase.getInstance(getApplicationContext());
        // The layout is inflated with no parent because the AlertDialog takes it as its content
        // view.
        View view = LayoutInflater.from(TakeSdCardPermissionActivity.this).inflate(R.layout.dialog_sdcard_permission, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(TakeSdCardPermissionActivity.this);
        builder.setView(view);
        builder
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling goes through the cancel listener above, so the negative
                        // button also closes the activity.
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // The result arrives in onActivityResult, which does not check this
                            // request code.
                            startActivityForResult(intent, 42);
                        } catch (Exception e) {
                            AppUtils.logError(true, e, TakeSdCardPermissionActivity.this);
                            Toaster.error(TakeSdCardPermissionActivity.this, R.string.msg_cant_take_permission1, Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    }
                });

        Dialog alertDialog = builder.create();

        try {
            // Showing is skipped once the activity is finishing, and a failure to show is only
            // logged.
            if (!isFinishing())
                alertDialog.show();
        } catch (Exception e) {
            AppUtils.logError(true, e, null);
        }
    }


    @Override
    public void onBackPressed() {
        // Back, cancel and every end of the permission flow finish the activity, running any exit
        // transition.
        finishAfterTransition();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A missing intent, a result other than RESULT_OK, or an intent without a URI is treated
        // as a refusal.
        if (resultData == null || resultCode != RESULT_OK || resultData.getData() == null || resultData.getData().equals("")) {
            Toaster.error(TakeSdCardPermissionActivity.this, R.string.msg_cant_take_permission, Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        final Uri treeUri = resultData.getData();

        // The last path segment must end with ':' to count as a volume root. For example,
        // 'primary:Music' ends with 'c' and gets the subfolder message, while 'primary:' ends with
        // ':' but is internal storage and gets its own message.
        if (!treeUri.getLastPathSegment().startsWith(":", treeUri.getLastPathSegment().length() - 1) || treeUri.getLastPathSegment().equals("primary:")) { //invalid - only the root of an external card (ending with ':') is accepted
            if (treeUri.getLastPathSegment().equals("primary:"))
                Toaster.error(TakeSdCardPermissionActivity.this, R.string.msg_take_permission_internalsdcard, Toast.LENGTH_LONG).show();
            else
                Toaster.error(TakeSdCardPermissionActivity.this, R.string.msg_take_permission_subfolder, Toast.LENGTH_LONG).show();
            onBackPressed();
            return;
        }

        // create document
        final androidx.documentfile.provider.DocumentFile documentPath = androidx.documentfile.provider.DocumentFile.fromTreeUri(TakeSdCardPermissionActivity.this, treeUri);
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        grantUriPermission(getPackageName(), treeUri, takeFlags);
        // Taking the persistable permission keeps the grant after the app restarts; the same read
        // and write flags are first granted to this package.
        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

        // save on DB
        database.saveSetting(MusicDatabase.SettingKey.SdCardPermission, documentPath.getUri().toString());

        Toaster.success(TakeSdCardPermissionActivity.this, R.string.msg_take_permission_ok, Toast.LENGTH_LONG).show();
        onBackPressed();
    }


}
