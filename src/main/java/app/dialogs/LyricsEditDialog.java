/*
 * Shows a dialog for viewing and editing the lyrics stored in an audio file's tags, read and
 * written through jaudiotagger. The constructor starts a private worker thread and reads the file
 * on it. It fills the lyrics box from the tag, then builds an AlertDialog: its Edit button unlocks
 * the box and its OK button writes the lyric back. On one branch OK only records the activity, ad
 * manager, id and path in fields, and saveTags later completes the write from them together with
 * tag. stopWorker tears the worker down after the read, and again on dismiss, cancel or failure.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.ads.banner.InterstitialManager;
import app.billing.BillingManager;
import app.billing.RemoteConfig;
import toast.Toaster;
import premium.PremiumDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.lorverix.musicplayer.R;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class LyricsEditDialog {

    /**
     * audioFile and tag are shared by the constructor's read, the OK handler and saveTags. They
     * are set back to null on cancel and after a failed save.
     */
    AudioFile audioFile = null;
    Tag tag = null;
    EditText titleEdit = null;
    /**
     * Created in saveTags and dismissed in its onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Set only in the OK handler's deferred branch. saveTags dereferences it, so calling saveTags
     * before that branch has run throws NullPointerException.
     */
    private Activity activity;
    private InterstitialManager interstitialAdController;
    private Long fileId;
    private String filePath;
    /**
     * The read's executor posts onto handler, so the thread and handler must both exist before
     * executeOnExecutor runs.
     */
    private HandlerThread thread;
    private Handler handler;

    public LyricsEditDialog(final Activity context, final String filePath,
                            String titulo, final InterstitialManager interstitialAdController, final Long fileId) {

        // A null activity leaves an object with no dialog and no worker thread.
        if (context == null)
            return;

        try {

            // In a freshly built object thread and handler are still null, so this call does
            // nothing.
            stopWorker();
            this.thread = new HandlerThread("BkThreadLyrics");
            // MAX_PRIORITY - 9 is 1, the lowest Java thread priority.
            thread.setPriority(Thread.MAX_PRIORITY - 9);
            thread.start();
            this.handler = new Handler(thread.getLooper(), null);

            LayoutInflater inflater = LayoutInflater.from(context);
            View alertdialogView = inflater.inflate(R.layout.dialog_lyrics, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(alertdialogView);
            EditText titleText = alertdialogView.findViewById(R.id.dialog_lyrics_titulo);
            if (titulo != null) {
                titleText.setText(titulo);
            }
            final EditText lyricsEdit = alertdialogView.findViewById(R.id.dialog_lyrics_letra);
            // Placeholder text. The Edit button compares the box against it to clear it before
            // editing.
            lyricsEdit.setText(context.getString(R.string.dialog_no_lyric));
            try {
                // Reads the file on the worker thread and waits at most 4.2 seconds for it
                audioFile = new AsyncTask<String, AudioFile, AudioFile>() {

                    // Any exception or OutOfMemoryError while reading yields null, which the code
                    // below treats as having no file, so the placeholder stays.
                    protected AudioFile readAudioFile(String... args) {
                        try {
                            return AudioFileIO.read(new File(args[0]));
                        } catch (Exception | OutOfMemoryError e) {
                            return null;
                        }
                    }

                    @Override
                    protected AudioFile doInBackground(String... args) {
                        return readAudioFile(args);
                    }

                }.executeOnExecutor(new Executor() {
                    // Tasks run on the worker thread's looper rather than on the AsyncTask pool.
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                }, filePath).get(4200, TimeUnit.MILLISECONDS);
                // Reached only when the read finished in time. A timeout makes get throw into the
                // outer catch before audioFile is assigned, so it stays null and the placeholder
                // remains.
                stopWorker();
                try {
                    if (audioFile != null) {
                        // getTagOrCreateDefault supplies a new default tag when the file has none,
                        // so OK can still add lyrics to an untagged file.
                        tag = audioFile.getTagOrCreateDefault();
                    }
                } catch (OutOfMemoryError | Exception ignored) {
                }
                try {
                    if (audioFile != null) {
                        String lyrics = tag.getFirst(FieldKey.LYRICS);
                        // An empty lyric is treated the same as a missing one.
                        if (lyrics != null && !lyrics.equals("")) {
                            lyricsEdit.setText(lyrics);
                        } else {
                            lyricsEdit.setText(context.getString(R.string.dialog_no_lyric));
                        }
                    }
                } catch (OutOfMemoryError | Exception nullE) {
                    // An error is reported, with the file path as a crash key, only when its
                    // message is non-null and contains neither text. A NullPointerException with
                    // no message is therefore not reported.
                    if (nullE.getMessage() != null && !nullE.getMessage().contains("TODO:Not done yet") && !nullE.getMessage().contains("Not implemented yet")) {
                        FirebaseCrashlytics.getInstance().setCustomKey("path", filePath);
                        app.helpers.AppUtils.logError(true, nullE, context);
                    }
                }
            } catch (OutOfMemoryError | Exception e) {
                stopWorker();
                if (AppUtils.isReportableError(e)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("path", filePath);
                    app.helpers.AppUtils.logError(true, e, context);
                }
            }

            builder.setCancelable(true).setPositiveButton(R.string.dialog_OK,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The box is enabled only after Edit unlocks it, so OK pressed without
                            // editing takes the else branch and just closes the dialog.
                            if (lyricsEdit.isEnabled()) {
                                try {
                                    if (tag != null) {
                                        // The trimmed text replaces the lyric, so a blank box
                                        // writes an empty lyric.
                                        tag.setField(FieldKey.LYRICS, lyricsEdit.getText().toString().trim());
                                    } else {
                                        // Thrown into the catch below so the user sees the failure
                                        // toast.
                                        throw new Exception("null tag");
                                    }
                                    SdCardFileHelper sdCardFileHelper = new SdCardFileHelper();

                                    // When this returns true the write is deferred. saveTags reads
                                    // activity, interstitialAdController, fileId and filePath, so these must be
                                    // set before it runs.
                                    if (MediaFileDeleter.requestWritePermission(context, null, fileId, MediaFileDeleter.EditType.EditLyric)) {
                                        LyricsEditDialog.this.activity = context;
                                        LyricsEditDialog.this.interstitialAdController = interstitialAdController;
                                        LyricsEditDialog.this.fileId = fileId;
                                        LyricsEditDialog.this.filePath = filePath;
                                    } else {
                                        // Writes the tag to the file now. Failed shows the error
                                        // toast and returns, and DontWarn returns silently.
                                        // Success, and any other result, fall through to
                                        // onEditFailed.
                                        SdCardFileHelper.OperationResult result = sdCardFileHelper.runOnAudioFile(context, audioFile, SdCardFileHelper.FileOperation.SetFileTag, tag);
                                        if (!result.equals(SdCardFileHelper.OperationResult.Success)) {
                                            if (result.equals(SdCardFileHelper.OperationResult.Failed)) {
                                                Toaster.error(context, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            if (result.equals(SdCardFileHelper.OperationResult.DontWarn)) {
                                                return;
                                            }
                                        }
                                        onEditFailed(context, interstitialAdController);
                                    }
                                } catch (OutOfMemoryError | Exception e) {
                                    // After this, a further OK press finds tag null and fails at
                                    // once.
                                    LyricsEditDialog.this.audioFile = null;
                                    LyricsEditDialog.this.tag = null;
                                    if (AppUtils.isReportableError(e)) {
                                        FirebaseCrashlytics.getInstance().setCustomKey("path", filePath);
                                        app.helpers.AppUtils.logError(true, e, context);
                                    }
                                    Toaster.error(context, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                LyricsEditDialog.this.audioFile = null;
                                LyricsEditDialog.this.tag = null;
                                // The interstitial needs an interstitialAdController and
                                // RemoteConfig.skipInterstitial turned off.
                                if (interstitialAdController != null && !RemoteConfig.skipInterstitial)
                                    interstitialAdController.show(90, context, false);
                                // Cancelling runs the dialog's cancel and dismiss listeners, which
                                // stop the worker.
                                dialog.cancel();
                            }
                        }
                    });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LyricsEditDialog.this.audioFile = null;
                    LyricsEditDialog.this.tag = null;
                }
            });

            // The neutral button gets a null listener here, and its real handler is attached in
            // onShow. A listener set directly on the button replaces the dialog's own, so pressing
            // Edit does not close the dialog.
            Dialog alert = builder.setNeutralButton(R.string.dialog_Edit, null).create();

            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog adb2 = (AlertDialog) dialog;
                    // The negative button stays hidden until Edit unlocks the box.
                    final Button button = adb2.getButton(DialogInterface.BUTTON_NEGATIVE);
                    button.setText(R.string.dialog_cancel);
                    button.setVisibility(View.GONE);
                    final Button button2 = adb2.getButton(DialogInterface.BUTTON_NEUTRAL);
                    button2.setText(R.string.dialog_Edit);
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Editing is allowed when RemoteConfig.regionFlag is set or
                            // BillingManager.hasPreset(context, 1) is true. Otherwise
                            // PremiumDialog opens and the box stays locked.
                            if (!RemoteConfig.regionFlag && !BillingManager.hasPreset(context, 1)) {
                                new PremiumDialog(context, null);
                            } else {
                                lyricsEdit.setEnabled(true);
                                // Clearing the placeholder keeps it from being saved as the lyric.
                                if (lyricsEdit.getText().toString().equals(context.getString(R.string.dialog_no_lyric))) {
                                    lyricsEdit.setText("");
                                }
                                button2.setVisibility(View.GONE);
                                lyricsEdit.requestFocus();
                                button.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    final Button button3 = adb2.getButton(DialogInterface.BUTTON_POSITIVE);
                    button3.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Only a touch release on an unlocked box switches the label to the
                            // saving text and hides the other buttons. Returning false lets the
                            // normal click, and so the OK handler, still run.
                            if (event.getAction() == MotionEvent.ACTION_UP && lyricsEdit.isEnabled()) {
                                button3.setText(R.string.dialog_saving);
                                button3.setTextColor(ContextCompat.getColor(context, R.color.blue));
                                button.setVisibility(View.GONE);
                                button2.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    });
                }
            });

            // Initial focus is on the title field. The keyboard is requested only when the lyrics
            // box later gains focus while enabled.
            titleText.requestFocus();

            lyricsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && v.isEnabled()) {
                        try {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        } catch (Exception e) {
                            app.helpers.AppUtils.logError(true, e, context);
                        }
                    }
                }
            });
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopWorker();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopWorker();
                }
            });
            try {
                // A finishing activity gets no dialog, and any other error from show is logged.
                if (!context.isFinishing()) {
                    alert.show();
                }
            } catch (Exception e) {
                app.helpers.AppUtils.logError(true, e, context);
            }
        } catch (OutOfMemoryError | Exception e) {
            // Any failure while building the dialog stops the worker and drops the loaded file, so
            // no dialog appears.
            stopWorker();
            audioFile = null;
            tag = null;
            if (AppUtils.isReportableError(e)) {
                FirebaseCrashlytics.getInstance().setCustomKey("path", String.valueOf(filePath));
                app.helpers.AppUtils.logError(true, e, context);
            }
        }
    }

    /**
     * Each block runs only while its field is non-null and clears the field afterwards, so
     * repeated calls do nothing more. The handler's looper is the worker's looper, which the first
     * block has already asked to quit.
     */
    private void stopWorker() {
        try {
            if (thread != null) {
                thread.interrupt();
                thread.quit();
                thread.getLooper().quit();
                thread = null;
            }
        } catch (Exception ignored) {
            thread = null;
        }
        try {
            if (handler != null) {
                // Drops pending posts, such as a read that has not started, before the looper
                // stops.
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quit();
                handler = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the msg_no_sucesso_edit_Metadata notice. It then shows an interstitial when there is an
     * interstitialAdController and interstitials are not skipped remotely.
     */
    private void onEditFailed(Activity activity, InterstitialManager interstitialAdController) {
        Toaster.info(activity, activity.getString(R.string.msg_no_sucesso_edit_Metadata), Toast.LENGTH_LONG, true).show();
        if (interstitialAdController != null && !RemoteConfig.skipInterstitial)
            interstitialAdController.show(90, activity, false);
    }

    /**
     * Completes a write left pending by the OK handler. It needs activity, fileId, filePath and
     * interstitialAdController stored, and tag holding the edited lyric. It shows a
     * non-cancellable progress dialog, runs SdCardFileHelper.tagMediaStoreFile off the main
     * thread, and reports the result in onPostExecute on the main thread.
     */
    public void saveTags() {
        progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.dialog_saving), this.activity.getString(R.string.dialog_saving), true);
        progressDialog.setCancelable(false);

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... args) {
                SdCardFileHelper sdCardFileHelper = new SdCardFileHelper();
                // Only the file's name is passed, not its full path.
                return sdCardFileHelper.tagMediaStoreFile(activity, fileId, new File(filePath).getName(), tag);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // true leads to onEditFailed's notice and a possible interstitial. false leads to
                // the error toast.
                if (result) {
                    onEditFailed(activity, interstitialAdController);
                } else {
                    Toaster.error(activity, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                }
                try {
                    // The progress dialog is dismissed after the toast, and a dismiss error is
                    // logged.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    app.helpers.AppUtils.logError(true, e, activity);
                }
                super.onPostExecute(result);
            }

        }.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Each run gets its own new thread at maximum priority instead of the AsyncTask
                // pool.
                Thread t = new Thread(command);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            }
        }, new Void[0]);
    }

}
