package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

/**
 * The rating prompt that AppUtils.checkRatingPrompt opens once the time stored in the Rating
 * setting has passed. "Rate" opens the store page and stores -1, "Never" stores -2 (both stop the
 * prompt), "Later" stores a time one week ahead. Only an Activity can show it.
 */
public class EditRouterPlaceholder {

    public EditRouterPlaceholder(final Context context) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) return;
        final MusicDatabase database = MusicDatabase.getInstance(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.rating_title)
                .setMessage(R.string.rating_message)
                .setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        database.saveSetting(MusicDatabase.SettingKey.Rating, "-1");
                        AppUtils.openPlayStore(context, context.getPackageName());
                    }
                })
                .setNeutralButton(R.string.rating_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        database.saveSetting(MusicDatabase.SettingKey.Rating, String.valueOf(System.currentTimeMillis() + 7 * AppUtils.dayInMillis));
                    }
                })
                .setNegativeButton(R.string.rating_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        database.saveSetting(MusicDatabase.SettingKey.Rating, "-2");
                    }
                })
                .show();
    }
}
