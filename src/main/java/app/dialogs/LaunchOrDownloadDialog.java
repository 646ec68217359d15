/*
 * Either starts a separately installed companion package with a title built from the video id and
 * time range, or, if that package is absent, shows a dialog pointing to its store page. All the
 * work happens in the constructor, so creating the object is the action, and nothing is kept
 * afterwards.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.musicplayer.R;

import app.helpers.AppUtils;

public class LaunchOrDownloadDialog {

    public LaunchOrDownloadDialog(Activity activity, String videoId, String startAt, String endAt) {

        // Launch the companion app if installed, otherwise offer to download it
        if (AppUtils.isAppInstalled(activity, "com.lorverix.youtubeplayer")) {
            try {
                // getLaunchIntentForPackage returns null when the package has no launcher entry;
                // setFlags would then throw, and the catch below only logs it.
                final Intent script = activity.getPackageManager().getLaunchIntentForPackage("com.lorverix.youtubeplayer");
                // NEW_TASK lets another app's activity start as its own task, and CLEAR_TASK wipes
                // any task it already had so it opens fresh.
                script.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                script.setType("application/carvalhoapps");
                // The extra carries the title string built from the video id plus its start and
                // end markers.
                script.putExtra("nome", app.dialogs.AppUtils.formatTitleWithArtist(activity, videoId, startAt, endAt));
                activity.startActivity(script);
            } catch (final Exception e) {
                AppUtils.logError(true, e, activity);
            }
        } else {
            final View alertLayout123 = LayoutInflater.from(activity).inflate(R.layout.dialog_download_ythd, null);
            final AlertDialog.Builder alert123 = new AlertDialog.Builder(activity);
            alert123.setView(alertLayout123);
            alert123.setCancelable(true);
            // The dialog is created before the listeners are wired so each click handler can
            // capture it and dismiss it.
            final AlertDialog dialog = alert123.create();

            RelativeLayout rel = alertLayout123.findViewById(R.id.dialog_download_ythd_container);
            // A tap anywhere on the container does the same as the OK button: open the store page,
            // then close.
            rel.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openPlayStoreWeb(activity, "com.lorverix.youtubeplayer");
                            dialog.dismiss();
                        }
                    });

            Button btnOk = alertLayout123.findViewById(R.id.dialog_download_ythd_btnok);
            btnOk.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AppUtils.openPlayStoreWeb(activity, "com.lorverix.youtubeplayer");
                            dialog.dismiss();
                        }
                    });

            Button cancel = alertLayout123.findViewById(R.id.dialog_download_ythd_btncancel);
            cancel.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

            try {
                // A dialog shown on a finishing activity has no valid window and throws, so it is
                // skipped there.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            } catch (final Exception e) {
                AppUtils.logError(true, e, activity);
            }
        }
    }
}
