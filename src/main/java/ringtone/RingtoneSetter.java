package ringtone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import toast.Toaster;

import androidx.fragment.app.Fragment;

import com.lorverix.musicplayer.R;

/**
 * Sets a song file as the phone's default ringtone. Writing the setting needs the "modify system
 * settings" grant: without it the system screen for it is opened first (from the fragment when
 * one is given, so its onActivityResult gets the answer), and the host hands the result to
 * handleActivityResult, which finishes the job once the grant is there.
 */
public class RingtoneSetter {

    public static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    static final int REQUEST_WRITE_SETTINGS = 5005;

    private static String pendingPath;
    private static int pendingType;
    private static String pendingTitle;

    /** title is the song's title as shown in the row (kept with the pending request). */
    public RingtoneSetter(Activity activity, Fragment fragment, String path, int type, String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            pendingPath = path;
            pendingType = type;
            pendingTitle = title;
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            if (fragment != null) fragment.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            else activity.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            return;
        }
        apply(activity, path, type, title);
    }

    /** True when requestCode is the settings grant asked for here; sets the pending ringtone if granted. */
    public static boolean handleActivityResult(Activity activity, int requestCode) {
        if (requestCode != REQUEST_WRITE_SETTINGS) return false;
        if (pendingPath != null && activity != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity))) {
            apply(activity, pendingPath, pendingType, pendingTitle);
        }
        pendingPath = null;
        pendingTitle = null;
        return true;
    }

    private static void apply(Activity activity, String path, int type, String title) {
        Uri uri = null;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst())
                uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        try {
            if (uri == null) {
                Toaster.error(activity, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                activity.getContentResolver().update(uri, values, null, null);
            } catch (Exception ignored) {
                // only a flag in the media store; files of other apps may not be writable
            }
            RingtoneManager.setActualDefaultRingtoneUri(activity, type, uri);
            Toaster.success(activity, R.string.msg_done, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toaster.error(activity, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
        }
    }
}
