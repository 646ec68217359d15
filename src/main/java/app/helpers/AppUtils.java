/*
 * Static helpers used across the app for settings dialogs, permission requests, image decoding and
 * saving, debug logging, and small view, network, package and store utilities. Images flow from
 * getImagePath into compressImageToFile, which decodes at a reduced size, applies EXIF rotation
 * and writes a JPEG into the app's external files directory; saveBitmapToDisk reuses it to shrink
 * large saves. Log lines are collected by appendLog into the shared logBuffer only when
 * RemoteConfig.contextToken contains this device's log key. checkAndClearDatabase later reads that
 * buffer back through manageLog(3) and may ask AZ_DBManager to send the device log. Failures are
 * mostly passed to logError, which always reports to Crashlytics and adds a toast and file entry
 * only in debug mode.
 */
package app.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lorverix.musicplayer.R;
import app.billing.RemoteConfig;
import app.dialogs.DialogAction;
import app.dialogs.DialogHelper;
import toast.Toaster;

import com.lorverix.global.database.AZ_DBManager;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.global.utils.CarvalhoLatoTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AppUtils {
    public static boolean enabled = true;
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static long dayInMillis = 86400000;

    /**
     * Inflates dialog_info into a cancelable AlertDialog and fills in the icon, title and message.
     * The settings button and the OK button both open the settings screen for the given action and
     * then dismiss; cancel only dismisses. Any exception while building or showing the dialog goes
     * to logError instead of reaching the caller.
     */
    public static void showInfoDialog(String action, String title, String message, final Activity activity, final int requestCode, Drawable drawableIcon, final Fragment fragmento) {
        try {
            final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_info, null);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(true);
            final AlertDialog dialog = dialogBuilder.create();
            ImageView bkImage = dialogView.findViewById(R.id.dialog_info_icon);

            bkImage.setImageDrawable(drawableIcon);
            ((CarvalhoLatoTextView) dialogView.findViewById(R.id.dialog_info_title)).setText(title);
            ((CarvalhoLatoTextView) dialogView.findViewById(R.id.dialog_info_message)).setText(message);
            dialogView.findViewById(R.id.dialog_info_button_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    AppUtils.startSettingsIntent(action, activity, fragmento, requestCode);
                    dialog.dismiss();

                }
            });
            // Same handler as the settings button, so both buttons lead to the same settings
            // screen.
            dialogView.findViewById(R.id.dialog_info_button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    AppUtils.startSettingsIntent(action, activity, fragmento, requestCode);
                    dialog.dismiss();

                }
            });


            dialogView.findViewById(R.id.dialog_info_button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {

                }
            });

            try {
                // Showing a dialog on an activity that is finishing can fail because its window is
                // going away, so the show is skipped in that case.
                if (!activity.isFinishing()) {
                    dialog.show();
                }

            } catch (Exception e1) {
                AppUtils.logError(true, e1, activity);
            }
        } catch (Exception e1) {
            AppUtils.logError(true, e1, activity);
        }
    }

    /**
     * Builds an intent for the given settings action, aimed at this app through a "package:" URI
     * made from getPackageName(). A positive requestCode starts it for a result, delivered to the
     * fragment when one is given and otherwise to the activity. A zero or negative requestCode
     * starts it with no result.
     */
    private static void startSettingsIntent(String action, Activity activity, Fragment fragmento, int requestCode) {

        final Intent ii = new Intent(action, Uri.parse("package:" + activity.getPackageName()));
        // If the target activity is already on top, it is reused instead of a second copy being
        // stacked.
        ii.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (requestCode > 0) {
            if (fragmento != null) {
                fragmento.startActivityForResult(ii, requestCode);
            } else {
                activity.startActivityForResult(ii, requestCode);
            }
        } else {
            activity.startActivity(ii);
        }
    }

    /**
     * No try/catch, so an ActivityNotFoundException from startActivity reaches the caller.
     */
    public static void startIntent(Intent intent, Activity activity) {
        activity.startActivity(intent);
    }

    /**
     * Only in debug mode: echoes the text to logcat and appends it to SimpleLog.txt in the app's
     * external files directory. Each entry starts on a new line, indented two spaces. Null text is
     * ignored, and I/O errors are printed rather than thrown.
     */
    public static void writeLogToFile(String text, Context context) {
        if (text == null) {
            return;
        }
        if (RemoteConfig.debugMode) {
            Log.i("simpleLog", text);
            File path = context.getExternalFilesDir(null);
            File file = new File(path, "SimpleLog.txt");

            // Append mode keeps earlier entries, and try-with-resources closes the writer and the
            // stream even when a write throws.
            try (FileOutputStream stream = new FileOutputStream(file, true);
                 OutputStreamWriter outputWriter = new OutputStreamWriter(stream)) {
                outputWriter.write("\n");
                outputWriter.write("  " + text);
                outputWriter.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one line in the form " Hora: <timestamp>  <extra> -> <text> --- key = value -- key2 =
     * value2 -- key3 = value3", leaving out each part whose value is null, and adds it to
     * logBuffer. Keys are printed as given, so a null key paired with a non-null value prints
     * "null". This method and manageLog are both static synchronized, so they share the class
     * lock.
     */
    public static synchronized void appendLog(Context context, String text, @Nullable String extra, @Nullable String extraKey, @Nullable String extra2Key, @Nullable String extra3Key, @Nullable Object extraValue, @Nullable Object extra2Value, @Nullable Object extra3Value) {
        try {
            final WeakReference<Context> contextWR = new WeakReference(context);

            // The line is kept only if the token is non-empty and contains this device's
            // log_device_key string; otherwise the method returns and nothing is recorded.
            if (RemoteConfig.contextToken != null && RemoteConfig.contextToken.length() != 0) {
                if (!RemoteConfig.contextToken.contains(contextWR.get().getString(R.string.log_device_key))) {
                    return;
                }
            } else {
                return;
            }
            // logBuffer is a public, non-final field, so it is recreated here if it was set to
            // null.
            if (logBuffer == null) {
                logBuffer = new ArrayList<>();
            }

            String log = " Hora: " + getTimestamp();
            if (extra != null) {
                log += "  " + extra;
            }
            log += " -> " + text;
            if (extraValue != null) {
                log += " --- " + extraKey + " = " + extraValue.toString();
            }
            if (extra2Value != null) {
                log += " -- " + extra2Key + " = " + extra2Value.toString();
            }
            if (extra3Value != null) {
                log += " -- " + extra3Key + " = " + extra3Value.toString();
            }
            // Adding through manageLog keeps every change to the buffer on the same code path and
            // under the same lock.
            AppUtils.manageLog(1, log);
            // Drops the oldest lines until the list's toString() is shorter than 399,360
            // characters (390 * 1024); that length also counts the brackets and ", " separators.
            // The whole string is rebuilt on every pass.
            while (logBuffer.toString().length() >= 399360) {
                AppUtils.manageLog(2, null);
            }
        } catch (Exception e) {
            // Any failure while building or trimming the line is sent to Crashlytics and not
            // rethrown.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * In-memory log lines, oldest first. appendLog adds and trims them through manageLog, and
     * checkAndClearDatabase reads them joined.
     */
    public static ArrayList<String> logBuffer = new ArrayList<>();

    /**
     * Single entry point for buffer operations, run under the class lock. Type 1 appends the line,
     * type 2 removes the oldest line (this throws on an empty list), and type 3 returns every line
     * joined with "\n". Any other type does nothing, and only type 3 returns a non-null value.
     */
    public static synchronized String manageLog(int type, String line) {
        if (type == 1) {
            logBuffer.add(line);
        } else if (type == 2) {
            logBuffer.remove(0);
        } else if (type == 3) {

            return TextUtils.join("\n", logBuffer);
        }
        return null;
    }

    /**
     * Screen height in pixels minus the platform "status_bar_height" dimension, e.g. a 2400 px
     * screen with a 63 px status bar gives 2337. When that resource id is 0 (not found), the full
     * height is returned. The navigation bar is not subtracted.
     */
    public static int getAvailableHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            return context.getResources().getDisplayMetrics().heightPixels - (int) context.getResources().getDimension(resourceId);
        } else {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * Current time in the pattern day.month.year hour:minute:second-millisecond, using the default
     * locale and time zone. A new formatter is created on each call, since SimpleDateFormat is not
     * thread-safe.
     */
    public static String getTimestamp() {
        return String.valueOf(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss-SSS").format(new Date(System.currentTimeMillis())));
    }

    /**
     * Same pattern for a given epoch-millisecond value; a null Long throws when it is unboxed.
     */
    public static String formatTimestamp(Long timestamp) {
        return String.valueOf(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss-SSS").format(new Date(timestamp)));
    }

    /**
     * One-line memory diagnostic: available memory, the low-memory threshold and total RAM, each
     * in MiB by integer division by 1,048,576 (so 3,221,225,472 bytes prints as 3072mb), followed
     * by the lowMemory flag. Any exception yields "-1".
     */
    public static String getMemoryInfo(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);


            return "aval: " + String.valueOf(memoryInfo.availMem / 1048576L) + "mb" +
                    " ponto de corte " + String.valueOf(memoryInfo.threshold / 1048576L) + "mb" +
                    " total " + String.valueOf(memoryInfo.totalMem / 1048576L) + "mb" +
                    " is low " + memoryInfo.lowMemory;

        } catch (Exception e) {
            return "-1";
        }

    }

    /**
     * Linear scan that returns the first index whose entry under key matches value, or -1 when
     * nothing matches. A null or empty list, or a null value or key, also returns -1. In String
     * mode the entry is turned into text with String.valueOf, so a missing key compares as "null".
     * In list mode the entry is cast to a list and only its first element is compared; a missing
     * key or an empty list there throws instead of being skipped.
     */
    private static int indexOfValue(ArrayList<HashMap<String, Object>> arrayList, String value, String key, ValueType valueType) {
        if (arrayList == null || arrayList.size() == 0 || value == null || key == null) {
            return -1;
        }

        for (int i = 0; i < arrayList.size(); i++) {
            if (valueType.equals(ValueType.String)) {
                if (String.valueOf(arrayList.get(i).get(key)).equals(value)) {
                    return i;
                }
            } else {
                if (String.valueOf(((ArrayList) arrayList.get(i).get(key)).get(0)).equals(value)) {
                    return i;
                }
            }


        }

        return -1;
    }

    /**
     * The raw list is passed on unchecked, and each element is treated as a HashMap<String,
     * Object>.
     */
    public static int indexOfString(ArrayList arrayList, String stringToFind, String fieldName) {
        return indexOfValue(arrayList, stringToFind, fieldName, ValueType.String);
    }

    public static int indexOfStringList(ArrayList arrayList, String stringToFind, String fieldName) {
        return indexOfValue(arrayList, stringToFind, fieldName, ValueType.ArrayList_String_);
    }

    /**
     * Tells indexOfValue whether to compare the stored value itself or the first element of a
     * stored list.
     */
    private enum ValueType {
        String,
        ArrayList_String_,
    }

    /**
     * Turns a picked image into a downscaled JPEG copy and returns the copy's path; every failure
     * shows an error toast and returns null. A non-null imagePath is used directly; otherwise the
     * MediaStore DATA column is read for imageUri. The file must exist and end in jpeg, png or
     * jpg, in any letter case.
     */
    public static String getImagePath(final Context context, Uri imageUri, String imagePath) {
        if ((imageUri == null || imageUri.equals("")) && (imagePath == null || imagePath.equals(""))) {
            Toaster.error(context, R.string.file_not_found, Toast.LENGTH_SHORT).show();
            return null;

        } else {
            String path = imagePath;

            // Only a null imagePath triggers the lookup. An empty imagePath with a Uri skips it
            // and ends in file_not_found below.
            if (imagePath == null) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
                if (cursor == null) {
                    Toaster.error(context, R.string.invalid_image, Toast.LENGTH_SHORT).show();
                    return null;

                } else {
                    try {
                        // The result of moveToFirst is not checked. An empty cursor or a missing
                        // column makes getString throw, which is reported as invalid_image.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        path = cursor.getString(columnIndex);

                    } catch (Exception e) {
                        Toaster.error(context, R.string.invalid_image, Toast.LENGTH_SHORT).show();
                        return null;

                    } finally {
                        // Runs on every exit from the try block, including the early return, so
                        // the cursor is always closed.
                        cursor.close();
                    }
                }
            }

            if (path != null && !path.equals("")) {
                File imgFile = new File(path);

                if (imgFile.exists()) {

                    // The last 3 and last 4 characters of the path, e.g. "a.jpeg" gives "peg" and
                    // "jpeg", so either suffix test can accept the file.
                    String sufix = path.substring(path.length() - 3, path.length());
                    String sufix2 = path.substring(path.length() - 4, path.length());

                    if (sufix2.toUpperCase(Locale.US).equals("JPEG") || sufix.toUpperCase(Locale.US).equals("PNG") || sufix.toUpperCase(Locale.US).equals("JPG")) {
                        // Square bound for the downscale: screen width minus four image margins.
                        // For example, a 1080 px wide screen with a 16 px margin gives 1080 - 64 =
                        // 1016 px per side. The int cast applies to getDimension before the
                        // multiplication by 4.
                        int maxCroppWidthHeight = context.getResources().getDisplayMetrics().widthPixels - (int) context.getResources().getDimension(R.dimen.image_margin) * 4;

                        if (maxCroppWidthHeight == 0) {

                            Toaster.error(context, R.string.error, Toast.LENGTH_SHORT).show();
                            return null;

                        } else {

                            String croppedPath = compressImageToFile(path, maxCroppWidthHeight, maxCroppWidthHeight, "_TempImgHD_", context);
                            if (croppedPath != null && !croppedPath.equals("")) {
                                return croppedPath;

                            } else {
                                Toaster.error(context, R.string.error, Toast.LENGTH_SHORT).show();
                                return null;
                            }
                        }
                    } else {
                        Toaster.error(context, R.string.invalid_image, Toast.LENGTH_SHORT).show();
                        return null;
                    }
                } else {
                    Toaster.error(context, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                    return null;
                }
            } else {
                Toaster.error(context, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                return null;

            }
        }
    }

    /**
     * Compares each single character with lettersToCount, so only a one-character needle can ever
     * match. For example, ("banana", "a") gives 3 and ("banana", "an") gives 0. A null or empty
     * word returns 0, and so does a null needle.
     */
    public static int countOccurrences(String wordAtSearch, String lettersToCount) {
        int totalCounter;

        try {

            if (wordAtSearch == null || wordAtSearch.equals("")) {
                totalCounter = 0;
            } else {
                totalCounter = 0;

                for (int i = 0; i < wordAtSearch.length(); i++) {
                    String word = wordAtSearch.substring(i, i + 1);

                    if (word.equals(lettersToCount)) {
                        totalCounter++;
                    }
                }
            }

        } catch (Exception e) {
            // The inputs are attached as Crashlytics custom keys before the exception is recorded,
            // so the report shows them.
            FirebaseCrashlytics.getInstance().setCustomKey("palavra", wordAtSearch);
            FirebaseCrashlytics.getInstance().setCustomKey("letra", lettersToCount);
            logError(false, e, null);
            totalCounter = 0;
        }

        return totalCounter;
    }

    /**
     * Always records the throwable in Crashlytics. Only when debug mode, showWhenDebugMode and a
     * non-null context all hold does it also toast the exception with its top stack frame and add
     * the message and top frame to SimpleLog.txt.
     */
    public static void logError(final boolean showWhenDebugMode, final Throwable e, final Context context) {

        FirebaseCrashlytics.getInstance().recordException(e);
        if (RemoteConfig.debugMode && showWhenDebugMode && context != null) {
            try {
                // Posted to the main looper so this can be called from any thread. An empty stack
                // trace makes the later index throw, which the empty catch swallows.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Toaster.error(context, "Error: " + e + "\n\n" + (e.getStackTrace().length > 0 ? e.getStackTrace()[0].toString() : ""), 10).show();
                    }
                });
                writeLogToFile(e.getMessage(), context);
                writeLogToFile(e.getStackTrace()[0].toString(), context);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts a request and
     * returns false, so the caller must wait for the permission result with this requestCode. With
     * a non-empty message, an explanation dialog appears first, and the system prompt only opens
     * from its positive button.
     */
    public static boolean requestPermissionIfNeeded(final Activity activity, final String permission, final int requestCode, final String message) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_DENIED) {
            return true;
        }
        if (message == null || message.equals("")) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        } else {
            new DialogHelper.DialogBuilder(activity).title(R.string.permission_title).content(message).contentColorRes(R.color.dialog_content).positiveColorRes(R.color.dialog_positive).positiveText(R.string.ok).onPositive(new DialogHelper.DialogClickListener() {
                @Override
                public void onClick(DialogHelper dialog, DialogAction action) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            }).show();
        }
        return false;
    }

    /**
     * Two-pass decode. The first pass reads only the image size; the second decodes with a
     * power-of-two sample size so the bitmap stays close to maxWidth x maxHeight without loading
     * it at full size. EXIF rotation is then applied, and the result is written as JPEG quality 43
     * to tempImageName in the external files directory, replacing any older file. Returns that
     * path, or null on any failure.
     */
    public static String compressImageToFile(String imagePath, int maxWidth, int maxHeight, String tempImageName, Context context) {
        Bitmap myBitmap = null;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels;
            // calculateInSampleSize needs these values.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
            options.inMutable = true;
            options.inJustDecodeBounds = false;
            myBitmap = ImageOrientation.applyExifRotation(imagePath, BitmapFactory.decodeFile(imagePath, options));
        } catch (Exception | OutOfMemoryError e) {
            AppUtils.logError(true, e, context);

            return null;
        }

        File file = null;

        try {
            file = new File(context.getExternalFilesDir(null), tempImageName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, context);

        }


        // decodeFile returns null for an unreadable or unsupported file, and that also ends here
        // with null.
        if (myBitmap == null || file == null) {
            return null;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);


            // write the compressed bitmap at the destination specified by filename.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 43, fos);
            fos.flush();
            return file.getPath();
        } catch (Exception | OutOfMemoryError e) {

            // Read-only storage and full-storage errors are not reported, and neither is any error
            // whose message is null; every other error goes to logError.
            if (e.getMessage() != null && !e.getMessage().contains("Read-only file system") && !e.getMessage().contains("No space left on device")) {
                AppUtils.logError(true, e, context);
            }

            return null;
        } finally {
            try {
                // fos is still null if opening the stream threw; the empty catch absorbs the
                // resulting exception.
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the bitmap as JPEG quality 95 under fileName in the external files directory,
     * overwriting any existing file. A result larger than 200 KB is decoded again and recompressed
     * to screen size through compressImageToFile into "_RESIZE_TEMP", then renamed over the
     * original. Nothing is returned, so callers find the file by its name; failures show a toast
     * and are reported to Crashlytics.
     */
    public static void saveBitmapToDisk(Activity activity, Bitmap bitmap, String fileName) {
        File file = null;
        FileOutputStream stream = null;
        try {
            file = new File(activity.getExternalFilesDir(null), fileName);
            if (file.exists()) {
                file.delete();
            }
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            stream.flush();
            stream.close();

            // files over 200 KB are scaled down to the screen size
            if (file.length() / 1024 > 200) {
                // Integer division means 205,823 bytes (200 KB plus 1023 bytes) still counts as
                // 200 and is kept as it is.
                String resizedPath = compressImageToFile(file.getPath(),
                        activity.getResources().getDisplayMetrics().widthPixels,
                        activity.getResources().getDisplayMetrics().heightPixels,
                        "_RESIZE_TEMP", activity);
                if (resizedPath != null) {
                    if (file.exists()) {
                        file.delete();
                    }
                    // The original was just deleted, so the name exists again only if this rename
                    // succeeds; the existence check below handles the case where it does not.
                    new File(resizedPath).renameTo(file);
                }
            }

            if (!file.exists() || file.getPath() == null) {
                Toaster.error(activity, R.string.error, Toast.LENGTH_SHORT).show();
                FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", String.valueOf(file.getPath()));
                FirebaseCrashlytics.getInstance().setCustomKey("arquivolength-bytes", String.valueOf(file.length()));
                AppUtils.logError(true, new Exception("Null saveBitmapToDisk"), activity);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("UrlFile", String.valueOf(file.getPath()));
            AppUtils.logError(true, e, activity);
        } finally {
            try {
                // The stream was already closed on success, and closing it again has no effect;
                // the catch also absorbs a null stream when opening it failed.
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * Example: a 4000x3000 image with a 1016x1016 request has halves of 2000x1500. Both are ≥1016
     * at a size of 1, so the size becomes 2; then 1500/2 = 750 < 1016 stops the loop. The result
     * is 2, which decodes at 2000x1500. An image already within the request gets 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Applies the Roboto Medium typeface obtained from TypefaceCache, then sets the size and
     * alpha. The -2 case is also drawn at 70% opacity. Sizes are set in pixels because
     * getDimension returns pixels, so a caller's own textSize must also be in px.
     */
    public static void applyTextStyle(final Context context, final TextView textView, float textSize) {
        Typeface typeface = TypefaceCache.loadTypeface("fonts/Roboto-Medium.ttf", context);
        textView.setTypeface(typeface, Typeface.NORMAL);
        // -1 and -2 select the default and the smaller dimension size
        if (textSize == -1) {
            textView.setAlpha(1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_default));

        } else if (textSize == -2) {
            textView.setAlpha((float) 0.7);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small));
        } else {
            textView.setAlpha(1);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

    }

    /**
     * Depth-first walk over the group. Each descendant gets the same flag for both setEnabled and
     * setClickable, so enabling also makes every child clickable. The root group only gets
     * setEnabled.
     */
    public static void setEnabledRecursive(boolean isEnabled, ViewGroup group) {
        group.setEnabled(isEnabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(isEnabled);
            child.setClickable(isEnabled);
            if (child instanceof ViewGroup) {
                setEnabledRecursive(isEnabled, (ViewGroup) child);
            }
        }
    }

    /**
     * Only null and "" count as empty; whitespace such as " " does not.
     */
    public static boolean isEmpty(String string) {
        if (string == null || string.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Accepts an optional leading minus sign, digits and an optional fraction: "-12" and "3.5"
     * match, while "+1", ".5", "1.", "1e3" and "" do not. The pattern is compiled again on every
     * call.
     */
    public static boolean isNumeric(String string) {
        final Pattern num = Pattern.compile("-?\\d+(\\.\\d+)?");

        if (string == null) {
            return false;
        } else {
            return num.matcher(string).matches();
        }
    }


    /**
     * True only when an active network exists and reports itself connected; whether the internet
     * can actually be reached is not checked.
     */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Asks the package manager for the package. NameNotFoundException means it is not installed or
     * not visible to this app.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * False when the user has turned this app's notifications off (or, on API 33+, has not
     * granted POST_NOTIFICATIONS).
     */
    public static boolean canShowNotifications(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Uses reflection to read PopupMenu's private mPopup helper and call setForceShowIcon(true) on
     * it, so item icons are shown. Any reflection failure is swallowed, and the menu then shows
     * without icons.
     */
    public static void forceShowMenuIcons(PopupMenu menu) {

        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(menu);
            menuPopupHelper.getClass()
                    .getDeclaredMethod("setForceShowIcon", boolean.class)
                    .invoke(menuPopupHelper, true);

        } catch (Exception e) {

        }
    }

    /**
     * Clears every pending callback and message (a null token matches all of them), then
     * interrupts and quits the thread. The handler's looper is quit unless it is the main looper,
     * which the platform does not allow to quit. Errors go to logError.
     */
    public static void stopHandler(final Context context, final Handler handler, final HandlerThread thread) {


        if (handler != null) {
            try {
                handler.removeCallbacksAndMessages(null);
                if (thread != null) {
                    thread.interrupt();
                    thread.quit();
                }
                if (handler.getLooper() != Looper.getMainLooper()) {

                    handler.getLooper().quit();
                }
            } catch (Exception e) {
                AppUtils.logError(true, e, context);
            }
        }

    }

    /**
     * Parses targetValue and returns the index of the element with the smallest absolute
     * difference from it. Ties keep the earlier index because the comparison is strict; for
     * example, [10, 20, 30] with "24" gives index 1 (difference 4). An unparsable target, an empty
     * list, or differences all at or above 99,999,999 return defaultValue.
     */
    public static int findClosestIndex(ArrayList<Integer> arrayList, String targetValue, int defaultValue) {
        int target_int;
        try {
            target_int = Integer.parseInt(targetValue);
        } catch (Exception e) {
            return defaultValue;
        }
        int closestIndex = defaultValue;
        int optimalDiffValue = 99999999;

        for (int i = 0; i < arrayList.size(); i++) {
            int distanceToTargetValue = Math.abs(arrayList.get(i) - target_int);
            if (distanceToTargetValue < optimalDiffValue) {
                closestIndex = i;
                optimalDiffValue = distanceToTargetValue;
            }
        }

        return closestIndex;

    }

    /**
     * Reads the is_tablet boolean resource. If the lookup throws, the error is reported to
     * Crashlytics and a tablet layout is assumed.
     */
    public static boolean isTabletLayout(Context context) {
        try {
            return context.getResources().getBoolean(R.bool.is_tablet);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return true;
        }
    }

    public static void openPlayStore(Context context, String mAppId) {
        final Uri marketUri = Uri.parse("market://details?id=" + mAppId);
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(marketIntent, 0);
        for (ResolveInfo ri : activities) {
            final String packageName = ri.activityInfo.applicationInfo.packageName;
            if (packageName.equals("com.android.vending")) {
                final ComponentName componentName = new ComponentName(
                        ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
                // if GP is found, we stop searching.
                context.startActivity(marketIntent);
                return;
            }
        }
        // if GP not present on device, open web browser
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mAppId));
        context.startActivity(webIntent);

    }

    /**
     * Web-only variant; if no activity can open the link, the exception is ignored.
     */
    public static void openPlayStoreWeb(Activity activity, String mAppId) {
        try {
            Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mAppId));
            activity.startActivity(appStoreIntent);
        } catch (ActivityNotFoundException anfe) {
        }
    }


    /**
     * Uses the same token check as appendLog, then walks the comma-separated keys in the token. If
     * any key other than this device's own appears in the joined log buffer, it asks AZ_DBManager
     * to send the device log and returns. Otherwise it sends the log only when
     * apagar_banco_on_open is true. Errors are logged without a debug toast.
     */
    public static synchronized void checkAndClearDatabase(Context context, boolean apagar_banco_on_open) {
        if (context == null) {
            return;
        }
        try {
            final WeakReference<Context> contextWR = new WeakReference(context);

            if (RemoteConfig.contextToken != null && RemoteConfig.contextToken.length() != 0) {
                if (!RemoteConfig.contextToken.contains(contextWR.get().getString(R.string.log_device_key))) {
                    return;
                }
            } else {
                return;
            }
            // the token is a comma separated list of keys
            String buffer = RemoteConfig.contextToken;
            String posicao_com_virgula, posicao_em_string;

            String logMessages = AppUtils.manageLog(3, null);


            while (buffer.length() > 0) {
                // Each pass takes the text before the first comma, then removes every "key,"
                // occurrence from the buffer; for example, "a,b," yields "a", then "b", and ends
                // empty. If the last key has no trailing comma, indexOf returns -1 and substring
                // throws, and the catch below logs it.
                posicao_com_virgula = buffer.substring(0, buffer.indexOf(",") + 1);
                posicao_em_string = buffer.substring(0, buffer.indexOf(","));
                buffer = buffer.replace(posicao_com_virgula, "");
                // manageLog(3) always returns a joined string, so logMessages is not null here.
                if (!posicao_em_string.equals(contextWR.get().getString(R.string.log_device_key)) && logMessages.contains(posicao_em_string)) {


                    final AZ_DBManager databaseManager = AZ_DBManager.getInstance(contextWR.get());
                    databaseManager.sendDeviceLog();
                    return;
                }
            }
            if (apagar_banco_on_open) {
                final AZ_DBManager databaseManager = AZ_DBManager.getInstance(contextWR.get());
                databaseManager.sendDeviceLog();
            }
        } catch (Exception e) {
            AppUtils.logError(false, e, context);
        }
    }

    /**
     * The Rating setting holds an epoch-millisecond time after which the prompt is due. The first
     * time rule47 is set (not -1) and RatingRapido is still empty, it marks RatingRapido and
     * schedules Rating ahead. Otherwise, a parsable time already in the past constructs
     * EditRouterPlaceholder with the context. An empty Rating becomes 0, which is in the past, so
     * without the rule47 branch the prompt is due at once.
     */
    public static void checkRatingPrompt(Context context) {
        String lastRatingTime = MusicDatabase.getInstance(context).getSetting(MusicDatabase.SettingKey.Rating);
        if (lastRatingTime == null || lastRatingTime.equals("")) {
            lastRatingTime = "0";
        }


        // -1 and -2 stop the prompt
        if (lastRatingTime.equals("-1") || lastRatingTime.equals("-2")) {
            return;
        }


        if (RemoteConfig.rule47 != -1 && AppUtils.isEmpty(MusicDatabase.getInstance(context).getSetting(MusicDatabase.SettingKey.RatingRapido))) {
            MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.RatingRapido, String.valueOf(true));

            // rule47 counts tenths of an hour: rule47 = 5 gives 5 / 10 * 3,600,000 = 1,800,000 ms,
            // which is 30 minutes from now. The long cast drops any fraction left by the float
            // math.
            long nextRatingTime = System.currentTimeMillis() + (long) (RemoteConfig.rule47 / 10.0F * 3.6E06F);
            MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.Rating, String.valueOf(nextRatingTime));

        } else {
            long lastRatingMillis = -1;
            try {
                lastRatingMillis = Long.parseLong(lastRatingTime);
            } catch (Exception e) {
            }
            // Here -1 only means that parsing failed, because a stored "-1" already returned
            // above.
            if (lastRatingMillis != -1) {
                if (lastRatingMillis < System.currentTimeMillis()) {
                    new EditRouterPlaceholder(context);
                }
            }
        }
    }

    public enum PlaybackMode {
        Disable,
        CompletePlayList,
        MusicOnly,
        NextPlaylist
    }
}
