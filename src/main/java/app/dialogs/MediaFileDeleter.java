/*
 * Deletes media files in two ways chosen by API level. From API 30 it asks the system through
 * MediaStore delete or write requests, storing the pending IDs and request codes in static fields
 * that a later result handler reads back. Below 30 it optionally confirms with a dialog, deletes
 * the file through SdCardFileHelper, drops its MediaStore rows, rescans the path and reports the
 * outcome to a DeleteCallback. The two-argument constructor only asks for confirmation and reports
 * the answer.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lorverix.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import app.billing.AppPreferences;
import app.helpers.AppUtils;

/**
 * This class is responsible to delete media files
 * <p>
 */
public class MediaFileDeleter {


    public enum EditType {EditTag, EditImage, EditLyric}

    /**
     * Static state shared by every instance and static call: the last request codes issued and the
     * IDs and edit type they belong to, overwritten by each new request.
     */
    private static EditType editType;
    private static int deleteRequestCode = 0;
    private static int editRequestCode = 0;
    private static ArrayList pendingDeletes;
    private static ArrayList pendingEdits;

    /**
     * Shows the confirmation dialog with no file and checkOnly set, so the answer reaches
     * onConfirmed and nothing is deleted.
     */
    public MediaFileDeleter(Context context, DeleteCallback deleteCallback) {

        showDeleteConfirmation(context, null, deleteCallback, true, true);
    }

    public static boolean isScopedVideoPath(String file) {
        // True only from API 30 on and for a non-null path beginning with "v"; a null path gives
        // false.
        return Build.VERSION.SDK_INT >= 30 && file != null && file.startsWith("v");
    }

    private void deleteFile(Context context, String file, DeleteCallback deleteCallback, boolean showToast) {
        try {

            // A null path throws a marked exception so the catch below reports onFailed and a
            // toast without logging it.
            if (file == null)
                throw new Exception("Null MusicUrl");

            File f = new File(file);

            SdCardFileHelper.OperationResult deleteResult = new SdCardFileHelper().runOnFile(context, f, SdCardFileHelper.FileOperation.DeleteFile);

            // Only success removes the file from the media cache and MediaStore and rescans the
            // path, then toasts and calls onDeleted.
            if ((deleteResult.equals(SdCardFileHelper.OperationResult.Success))) {

                //delete from database...
                String[] selectionArgs = {
                        file
                };

                // the song's id leaves the app's playlists and recents while its row still gives it
                MediaCacheUpdater.removeFile(context, file);

                // The audio row is matched by its _data path in the content URI chosen for that
                // path.
                context.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath()), "_data = ?", selectionArgs);

                //delete from videos database if necessary
                if (AppPreferences.getInstance(context).isShowVideoFiles())
                    context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data = ?", selectionArgs);

                //scan the file path
                MediaScannerConnection.scanFile(context, new String[]{file}, null, null);

                if (showToast)
                    toast.Toaster.success(context, R.string.msg_done, Toast.LENGTH_SHORT).show();

                if (deleteCallback != null)
                    deleteCallback.onDeleted(file);


            } else {
                // Failed toasts and calls onFailed; DontWarn calls only onSkipped with no toast;
                // any other result reports nothing.
                if ((deleteResult.equals(SdCardFileHelper.OperationResult.Failed))) {
                    if (showToast)
                        toast.Toaster.error(context, R.string.msg_error_delete_file, Toast.LENGTH_SHORT).show();

                    if (deleteCallback != null)
                        deleteCallback.onFailed(file);
                } else if ((deleteResult.equals(SdCardFileHelper.OperationResult.DontWarn))) {

                    if (deleteCallback != null)
                        deleteCallback.onSkipped(file);
                }
            }
        } catch (Exception ex) {

            if (showToast)
                toast.Toaster.error(context, R.string.msg_error_delete_file, Toast.LENGTH_SHORT).show();

            // Logs every exception except one whose message contains "Null MusicUrl"; an exception
            // with a null message is logged too.
            if (ex.getMessage() != null && !ex.getMessage().contains("Null MusicUrl"))
                AppUtils.logError(true, ex, context);
            else if (ex.getMessage() == null)
                AppUtils.logError(true, ex, context);


            if (deleteCallback != null)
                deleteCallback.onFailed(file);

        }
    }


    /**
     * On API 30+ wraps the single ID in a list, asks MediaStore for a write request and launches
     * it from the fragment if given, else the activity, recording the ID and edit type under the
     * next edit request code. Returns true on API 30+ after trying the launch, and false below
     * with nothing launched.
     */
    public static boolean requestWritePermission(Activity activity, Fragment fragment, Long id, EditType type) {
        if (Build.VERSION.SDK_INT >= 30) {

            ArrayList<Long> mediaIds = new ArrayList<>();
            mediaIds.add(id);

            ArrayList<Uri> uris = new ArrayList<>();
            for (Long mediaId : mediaIds) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
                uris.add(uri);
            }
            PendingIntent pi = MediaStore.createWriteRequest(activity.getContentResolver(), uris);
            try {
                if (fragment != null) {
                    fragment.startIntentSenderForResult(pi.getIntentSender(), nextEditRequestCode(true, mediaIds, type), null, 0, 0, 0, null);
                } else {
                    activity.startIntentSenderForResult(pi.getIntentSender(), nextEditRequestCode(true, mediaIds, type), null, 0, 0, 0, null);
                }
            } catch (IntentSender.SendIntentException e) {
                AppUtils.logError(true, e, activity);
            }

            return true;
        } else


            return false;
    }

    /**
     * With increment false returns the last code untouched. Otherwise codes run from 43001 to
     * 44000: a first call or a code of 44000 resets to 43000, and the increment gives 43001; the
     * ids become the pending deletes.
     */
    public static int nextDeleteRequestCode(boolean increment, ArrayList ids) {
        if (!increment) {
            return deleteRequestCode;
        }
        if (deleteRequestCode >= 44000 || deleteRequestCode == 0) {
            deleteRequestCode = 43000;
        }
        pendingDeletes = ids;
        deleteRequestCode++;
        return deleteRequestCode;
    }

    public static int nextEditRequestCode(boolean increment, ArrayList ids, EditType type) {
        if (!increment) {
            return editRequestCode;
        }
        // Uses > where deletes use >=, so edit codes run 45001 to 46001: at 46000 the next code is
        // 46001, and after 46001 it wraps back to 45001.
        if (editRequestCode > 46000 || editRequestCode == 0) {
            editRequestCode = 45000;
        }
        pendingEdits = ids;
        editType = type;
        editRequestCode++;
        return editRequestCode;
    }

    public static EditType getEditType() {
        return editType;
    }


    public static ArrayList getPendingDeletes() {
        return pendingDeletes;
    }


    private void showDeleteConfirmation(Context context, String file, DeleteCallback deleteCallback, boolean showToast, boolean checkOnly) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(true)
                .setMessage(context.getString(R.string.dialog_delete_file))
                .setPositiveButton(R.string.dialog_Yes, new DialogInterface.OnClickListener() {
                    // With checkOnly the Yes button only reports onConfirmed(true); otherwise it
                    // deletes the given file.
                    public void onClick(DialogInterface dialog, int id) {
                        if (!checkOnly)
                            deleteFile(context, file, deleteCallback, showToast);
                        else
                            if (deleteCallback != null)
                                deleteCallback.onConfirmed(true);
                    }
                })
                .setNegativeButton(R.string.dialog_No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // No reports onConfirmed(false) only in check mode; closing by back or an
                        // outside tap cancels without this listener, so no callback fires.
                        if (checkOnly)
                            if (deleteCallback != null)
                                deleteCallback.onConfirmed(false);
                    }
                });

        final Dialog dialog = builder.create();

        try {
            // The context must be an Activity; any other context makes the cast throw, which is
            // logged and no dialog appears.
            if (!((Activity) context).isFinishing())
                dialog.show();

        } catch (Exception e) {
            AppUtils.logError(true, e, context);
        }
    }

    //request delete permission for Scoped Storage
    public boolean requestDelete(Activity activity, Fragment fragment, ArrayList ids) {

        if (Build.VERSION.SDK_INT >= 30) {
            ArrayList<Uri> uris = new ArrayList<>();
            // Each element of ids must be a Long, or the cast throws.
            for (Object mediaId : ids) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (Long) mediaId);
                uris.add(uri);
            }
            try {
                PendingIntent pi = MediaStore.createDeleteRequest(activity.getContentResolver(), uris);
                if (fragment != null) {
                    fragment.startIntentSenderForResult(pi.getIntentSender(),
                            nextDeleteRequestCode(true, ids), null, 0, 0, 0, null);
                    return true;
                } else {
                    activity.startIntentSenderForResult(pi.getIntentSender(),
                            nextDeleteRequestCode(true, ids), null, 0, 0, 0, null);
                    return true;
                }

            } catch (IntentSender.SendIntentException | NoSuchElementException ex) {
                AppUtils.logError(true, ex, activity);
            }
            // A logged launch failure still returns true, so the constructor does not fall back to
            // path deletion on API 30+.
            return true;

        }
        return false;
    }

    public MediaFileDeleter(Context context, Activity activity, String file, DeleteCallback deleteCallback, boolean showConfirmDialog, boolean showToast, Fragment fragment, ArrayList ids) {

        // Order matters: a null context stops everything, the scoped request is tried first, and
        // only below API 30 is the file path checked and deleted.
        if (context == null)
            return;

        //use this for Android 11+
        if (requestDelete(activity, fragment, ids))
            return;


        // An empty or null path reports onFailed at once, without a dialog.
        if (file == null || file.equals("")) {
            if (deleteCallback != null)
                deleteCallback.onFailed(file);
            return;
        }


        if (showConfirmDialog)
            showDeleteConfirmation(context, file, deleteCallback, showToast, false);
        else
            deleteFile(context, file, deleteCallback, showToast);


    }
}
