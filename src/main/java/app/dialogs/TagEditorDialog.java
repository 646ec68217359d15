/*
 * Reads a music file's tag and shows an editor dialog for it, then writes the edited values back
 * to the file. The constructor does all of the reading and dialog building at once. It parses the
 * file on a short-lived low-priority HandlerThread and waits up to 4.2 seconds for the result. It
 * then fills six editable fields (title, artist, album, track, year, genre) and up to ten
 * read-only rows: the audio header plus up to nine other tag fields. On OK the values go into the
 * shared Tag, and the file is either written at once or, when a write permission must be requested
 * first, every constructor argument is copied into fields so save() can finish later. All three
 * save paths end in onSaveSucceeded, which refreshes the media scan, the list row, the now-playing
 * views and the adapter.
 */
package app.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.AudioPlayer;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads.banner.InterstitialManager;
import app.billing.RemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import toast.Toaster;
import app.helpers.AppUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;

public class TagEditorDialog {

    /**
     * Shown by saveInBackground for the length of the background write and dismissed in its
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Set from the background read; null after a failed or timed-out read, after Cancel, or after
     * a failed save.
     */
    AudioFile audioFile=null;
    /**
     * Obtained with getTagOrCreateDefault and edited in place by the OK handler; save() writes
     * this same object later, so it must survive until then.
     */
    Tag tag=null;
    /**
     * Holds the header row's field so the "more info" label's click can focus it; it stays null
     * when no header was read.
     */
    EditText extraInput =null;

    /**
     * The fields from here down are assigned only in the OK handler, on the path where a write
     * permission is requested first; save() and saveInBackground read them, so before that path
     * runs they hold their defaults (null, 0).
     */
    private Activity activity;
    private String songPath;
    private Long mediaId;
    private ArrayList rows;
    private int listPosition;
    private int adapterPosition;
    private Object titleKey;
    private Object artistKey;
    private RecyclerView.Adapter adapter;
    private TextView titleView;
    private TextView artistView;
    private MediaScannerConnection.OnScanCompletedListener scanListener;
    private InterstitialManager interstitialAdController;
    private EditText titleInput;
    private EditText artistInput;

    /**
     * rows is a list of HashMap entries keyed by titleKey and artistKey, and listPosition indexes
     * it (-1 marks an unknown position); adapterPosition is the item refreshed in the adapter,
     * which may differ from listPosition.
     */
    public TagEditorDialog(final Activity activity, final Fragment fragment, final Long mediaId, final String songPath,
                           final ArrayList rows, final int listPosition, final int adapterPosition,
                           final Object titleKey, final Object artistKey, final RecyclerView.Adapter adapter,
                           final TextView titleView, final TextView artistView,
                           final MediaScannerConnection.OnScanCompletedListener scanListener,
                           final InterstitialManager interstitialAdController) {

        try {
        // A null activity returns before any thread or dialog is created.
        if(activity==null) return;

        // Any previous thread is stopped first so its looper is not left running when the fields
        // are overwritten.
        stopWorkerThread();
        // Processa os dados em background para obter o tag
        workerThread = new HandlerThread("BkThreadTagEditor");
        // The read runs at minimum priority, but the UI thread still blocks on it through get()
        // below.
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // Every value starts as "" so a failed read leaves the fields empty instead of null; val1
        // and header hold the audio header summary, and label2..label10 with val2..val10 hold the
        // extra tag fields by slot.
        String track="";
        String title="";
        String artist="";
        String aAlbum="";
        String aYear="";
        String aGenre="";
        String header="";

        String label2="";
        String label3="";
        String label4="";
        String label5="";
        String label6="";
        String label7="";
        String label8="";
        String label9="";
        String label10="";
        String val1="";
        String val2="";
        String val3="";
        String val4="";
        String val5="";
        String val6="";
        String val7="";
        String val8="";
        String val9="";
        String val10="";

        LayoutInflater mLayoutInflater = LayoutInflater.from(activity);
        final View view = mLayoutInflater.inflate(R.layout.dialog_tag_edit, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);

        TextView tvTitulo=view.findViewById(R.id.tag_edit_dialog_titulo);
        tvTitulo.setText(R.string.dialog_Edit_Dados_Musica);

        TextView tvCaminhoMusica=view.findViewById(R.id.tag_edit_dialog_caminho_Musica);
        tvCaminhoMusica.setText(songPath);

        // erro que deixa os campos vazios e e reportado antes de mostrar o dialog
        Throwable tagError = null;
        try {
            // doInBackground swallows both exceptions and OutOfMemoryError and returns null, so an
            // unreadable file does not set tagError; it only leaves the dialog empty.
            AsyncTask<String, Void, AudioFile> readAudioAsync = new AsyncTask<String, Void, AudioFile>() {
                @Override
                protected AudioFile doInBackground(String... params2) {
                    AudioFile aFile=null;
                    try {
                        File audioInputFile = new File(params2[0]);
                        aFile = AudioFileIO.read(audioInputFile);
                    } catch (Exception | OutOfMemoryError e) {
                        aFile = null;
                    }
                    return aFile;
                }


            };
            // executa a leitura na thread do workerHandler
            final Executor interfaceProcessInQueueNoLimite = new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Posting to workerHandler makes the task run on this dialog's HandlerThread
                    // instead of AsyncTask's shared pool.
                    workerHandler.post(command);
                }
            };
            // get() blocks the calling thread for at most 4200 ms; a file that takes longer throws
            // a TimeoutException, which the catch below stores in tagError, and the dialog opens
            // with empty fields.
            audioFile=readAudioAsync.executeOnExecutor(interfaceProcessInQueueNoLimite,songPath).get(4200L, TimeUnit.MILLISECONDS);
            // The thread is used for this one read only and is stopped as soon as the result or
            // the timeout arrives.
            stopWorkerThread();
            if(audioFile!=null) {//se null continua mostrando o dialog vazio
                header="Frequency, Channels, Encoding, Bit rate";
                // The sample rate in Hz is divided by 1000f, so 44100 becomes "44.1 kHz", followed
                // by the channel count, the encoding type and the bit rate, all joined with
                // commas.
                val1=audioFile.getAudioHeader().getSampleRateAsNumber()/1000f+" kHz, "+audioFile.getAudioHeader().getChannels()+", "+audioFile.getAudioHeader().getEncodingType()+", "+audioFile.getAudioHeader().getBitRate();

                tag=audioFile.getTagOrCreateDefault();//works and return a tag whenever possible
            }

        } catch (final OutOfMemoryError | Exception e) {
            tagError = e;
        }
            // Extra fields are listed only after a clean read; otherwise every extra row stays
            // hidden.
            if(tagError == null && audioFile != null) {
                try {
                Iterator<TagField> it = tag.getFields();
                // Each field that is not skipped takes the next slot from 2 to 10; once the
                // counter reaches 11, later fields are ignored, so at most nine extra fields are
                // shown.
                Integer indexSugereTag=2;//label1 e o header do arquivo

                while (it.hasNext()) {
                    TagField next = it.next();
                    next.copyContent(next);
                    // Fields for the six editable keys and for cover art are skipped here, and so
                    // is every field when the tag has none of those seven keys.
                    if (isCurrentTagField(tag, next))
                        continue;

                    if (indexSugereTag == 2) {
                        label2 = next.getId();
                        // getFirst by id returns the first value for that id, so two fields
                        // sharing an id show the same value in two rows.
                        val2 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    } else if (indexSugereTag == 3) {
                        label3 = next.getId();
                        val3 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    } else if (indexSugereTag == 4) {
                        label4 = next.getId();
                        val4 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    } else if (indexSugereTag == 5) {
                        label5 = next.getId();
                        val5 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    } else if (indexSugereTag == 6) {
                        label6 = next.getId();
                        val6 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    } else if (indexSugereTag == 7) {
                        label7 = next.getId();
                        val7 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    } else if (indexSugereTag == 8) {
                        label8 = next.getId();
                        val8 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    } else if (indexSugereTag == 9) {
                        label9 = next.getId();
                        val9 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    } else if (indexSugereTag == 10) {
                        label10 = next.getId();
                        val10 = tag.getFirst(next.getId());
                        indexSugereTag++;
                    }
                }//end loop for all indexSugereTag
                } catch (OutOfMemoryError | Exception e) {
                    try {
                        if (e.getMessage() != null && !e.getMessage().contains("TODO:Not done yet")
                                && !e.getMessage().contains("Not implemented yet")) {
                            FirebaseCrashlytics.getInstance().setCustomKey("path", songPath);
                            AppUtils.logError(true, e, activity);
                        }
                    } catch (OutOfMemoryError | Exception e1) {
                        // tagError is set only when the logging itself fails.
                        tagError = e1;
                    }
                }
            }

        // The editable values come from the same tag object the OK handler later writes to.
        if (tagError == null && tag != null) {
            try {
                title=tag.getFirst(FieldKey.TITLE);
                artist=tag.getFirst(FieldKey.ARTIST);
                aAlbum=tag.getFirst(FieldKey.ALBUM);
                track=tag.getFirst(FieldKey.TRACK);
                aYear=tag.getFirst(FieldKey.YEAR);
                aGenre=tag.getFirst(FieldKey.GENRE);
            } catch (final OutOfMemoryError | Exception e) {
                tagError = e;
            }
        }
        // Every failure is collected in tagError and reported here once; the dialog is still built
        // and shown with whatever was read.
        if (tagError != null) {
            stopWorkerThread();
                // The fully qualified name is needed because the simple name AppUtils refers to
                // the imported app.helpers.AppUtils, which shadows the class of the same name in
                // this package.
                if(app.dialogs.AppUtils.isReportableError(tagError)) {
                    FirebaseCrashlytics.getInstance().setCustomKey("path",songPath);
                    AppUtils.logError(true, tagError, activity);
                }
        }

        final EditText nome= view.findViewById(R.id.tag_edit_dialog_editNome);
        // The filters also apply to setText, so a tag value longer than the limit is shown cut
        // short; a year stored as "2001-05-04" appears as "2001", and saving writes the shortened
        // text back.
        nome.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        nome.setText(title);

        final EditText artista = view.findViewById(R.id.tag_edit_dialog_editArtista);
        artista.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        artista.setText(artist);

        final EditText album = view.findViewById(R.id.tag_edit_dialog_editAlbum);
        album.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        album.setText(aAlbum);

        final EditText numero = view.findViewById(R.id.tag_edit_dialog_editNumero);
        numero.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        numero.setText(track);

        final EditText ano = view.findViewById(R.id.tag_edit_dialog_editAno);
        ano.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        ano.setText(aYear);

        final EditText genero = view.findViewById(R.id.tag_edit_dialog_editGenero);
        genero.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
        genero.setText(aGenre);

        //representa o header do arquivo (frequencia, canais, etc)
        if(val1!=null && !val1.equals("")) {
            extraInput = view.findViewById(R.id.tag_edit_dialog_edit1);
            extraInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            extraInput.setText(val1);
            extraInput.setVisibility(View.VISIBLE);
            extraInput.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit1);
            tvLabel.setText(header);
            tvLabel.setVisibility(View.VISIBLE);
            TextView tvLableMoreInfo = view.findViewById(R.id.tag_edit_dialog_Label_MoreInfo);
            tvLableMoreInfo.setVisibility(View.VISIBLE);
            // Tapping the "more info" label moves focus to the header field.
            tvLableMoreInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(extraInput !=null)
                        extraInput.requestFocus();
                }
            });
        }
        // Slots 2 to 10 follow the header's pattern; a field whose first value is empty still
        // takes its slot, but that row stays hidden.
        if(val2!=null && !val2.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit2);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val2);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit2);
            tvLabel.setText(label2);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if(val3!=null && !val3.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit3);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val3);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit3);
            tvLabel.setText(label3);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if(val4!=null && !val4.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit4);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val4);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit4);
            tvLabel.setText(label4);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if(val5!=null && !val5.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit5);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val5);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit5);
            tvLabel.setText(label5);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if(val6!=null && !val6.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit6);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val6);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit6);
            tvLabel.setText(label6);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if(val7!=null && !val7.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit7);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val7);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit7);
            tvLabel.setText(label7);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if(val8!=null && !val8.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit8);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val8);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit8);
            tvLabel.setText(label8);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if(val9!=null && !val9.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit9);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val9);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit9);
            tvLabel.setText(label9);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if(val10!=null && !val10.equals("")) {
            EditText exta;
            exta = view.findViewById(R.id.tag_edit_dialog_edit10);
            exta.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            exta.setText(val10);
            exta.setVisibility(View.VISIBLE);
            exta.setEnabled(false);
            TextView tvLabel = view.findViewById(R.id.tag_edit_dialog_Label_edit10);
            tvLabel.setText(label10);
            tvLabel.setVisibility(View.VISIBLE);
        }

        builder.setCancelable(true).
                setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog2, int id) {
                        try {
                            // When the read failed there is no tag, so OK falls into the catch
                            // below and shows the "impossible to edit" toast.
                            if (tag == null) throw new Exception("null tag");
                            tag.setField(FieldKey.TITLE, nome.getText().toString().trim());
                            tag.setField(FieldKey.ARTIST, artista.getText().toString().trim());
                            tag.setField(FieldKey.ALBUM, album.getText().toString().trim());
                            String aTrackNumber = numero.getText().toString().trim();
                            // A blank track, or one written as "null" or "0", is stored as "1".
                            if (aTrackNumber == null || aTrackNumber.equals("") || aTrackNumber.equals("null") || aTrackNumber.equals("0"))
                                aTrackNumber = "1";
                            tag.setField(FieldKey.TRACK, aTrackNumber);
                            // An empty year is left out: an ID3v2.3 tag can't hold an empty year frame.
                            String aYear = ano.getText().toString().trim();
                            if (aYear.isEmpty()) tag.deleteField(FieldKey.YEAR);
                            else tag.setField(FieldKey.YEAR, aYear);
                            tag.setField(FieldKey.GENRE, genero.getText().toString().trim());
                            tag.setField(FieldKey.GENRE, genero.getText().toString().trim());

                            // Created before the permission check but used only on the
                            // direct-write path below.
                            SdCardFileHelper sdCardFileHelper = new SdCardFileHelper();
                            // When this returns true, the write is not done here; every argument
                            // and both input views are copied into fields so save() can write the
                            // tag later with the same data.
                            boolean stopedToFinishFileDeletion = MediaFileDeleter.requestWritePermission(activity, fragment, mediaId, MediaFileDeleter.EditType.EditTag);
                            if (stopedToFinishFileDeletion) {
                                // guarda os dados para salvar depois em save()
                                TagEditorDialog.this.activity = activity;
                                TagEditorDialog.this.songPath = songPath;
                                TagEditorDialog.this.mediaId = mediaId;
                                TagEditorDialog.this.rows = rows;
                                TagEditorDialog.this.listPosition = listPosition;
                                TagEditorDialog.this.adapterPosition = adapterPosition;
                                TagEditorDialog.this.titleKey = titleKey;
                                TagEditorDialog.this.artistKey = artistKey;
                                TagEditorDialog.this.adapter = adapter;
                                TagEditorDialog.this.titleView = titleView;
                                TagEditorDialog.this.artistView = artistView;
                                TagEditorDialog.this.scanListener = scanListener;
                                TagEditorDialog.this.interstitialAdController = interstitialAdController;
                                TagEditorDialog.this.titleInput = nome;
                                TagEditorDialog.this.artistInput = artista;
                                return;
                            }

                            // SetFileTag writes the edited tag to the file; Success finishes the
                            // update, Failed shows an error toast, and DontWarn ends silently.
                            SdCardFileHelper.OperationResult requesitOne = sdCardFileHelper.runOnAudioFile(activity, audioFile, SdCardFileHelper.FileOperation.SetFileTag, tag);
                            if (requesitOne.equals(SdCardFileHelper.OperationResult.Success)) {
                                onSaveSucceeded(activity, songPath, rows, listPosition, adapterPosition,
                                        titleKey, artistKey, adapter, titleView, artistView, scanListener, interstitialAdController, nome, artista);
                            } else if (requesitOne.equals(SdCardFileHelper.OperationResult.Failed)) {
                                Toaster.error(activity, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                            } else if (requesitOne.equals(SdCardFileHelper.OperationResult.DontWarn)) {
                                // sem aviso ao usuario
                            }
                        } catch (OutOfMemoryError | Exception e) {
                            // Clearing the state on any failure means a later save() finds no tag
                            // to write.
                            audioFile = null;
                            tag = null;
                            if (app.dialogs.AppUtils.isReportableError(e)) {
                                FirebaseCrashlytics.getInstance().setCustomKey("path", songPath);
                                AppUtils.logError(true, e, activity);
                            }
                            AppUtils.appendLog(activity, "taged error",
                                    TagEditorDialog.class.getName(), null, null, null, null, null, null);
                            Toaster.error(activity, R.string.dialog_Impossible_Edit_Metadata , Toast.LENGTH_SHORT).show();
                        }
                    }
                }).

                setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    // Cancel drops the read state; cancel() then fires the cancel listener, which
                    // stops the worker thread.
                    public void onClick(DialogInterface dialog2, int id) {
                        audioFile=null;
                        tag=null;
                        dialog2.cancel();
                    }
                });

        final AlertDialog dialogCreated = builder.create();
        dialogCreated.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                final Button negativeButton = ((AlertDialog) dialog2).getButton(AlertDialog.BUTTON_NEGATIVE);
                final Button positiveButton = ((AlertDialog) dialog2).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On ACTION_UP the OK button switches to the saving label in blue and
                        // Cancel is hidden before the click runs; returning false lets the button
                        // still handle the touch as a normal click.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            positiveButton.setText(R.string.dialog_saving);
                            positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.blue));
                            negativeButton.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });
            }
        });
            // Dismiss and cancel can both fire for one dialog; stopWorkerThread clears its fields,
            // so the second call does nothing.
            dialogCreated.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopWorkerThread();
                }
            });
            dialogCreated.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopWorkerThread();
                }
            });

        try {
           // The dialog is not shown while the activity is finishing, and any exception from
           // show() is only logged.
           if(!activity.isFinishing())
            dialogCreated.show();

        } catch (Exception e) {
            AppUtils.logError(true, e, activity);
        }
        } catch (OutOfMemoryError | Exception e2) {
            // Anything thrown while building the dialog stops the thread and clears the read
            // state, so no half-read tag is kept.
            stopWorkerThread();
            audioFile = null;
            tag = null;
            if (app.dialogs.AppUtils.isReportableError(e2)) {
                // String.valueOf turns a null path into "null" for the crash key.
                FirebaseCrashlytics.getInstance().setCustomKey("path", String.valueOf(songPath));
                AppUtils.logError(true, e2, activity);
            }

        }
    }

    /**
     * Created fresh by each constructor call and torn down by stopWorkerThread.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    // encerra a thread de leitura da tag e o handler
    private void stopWorkerThread() {
            try {
                if(workerThread!=null) {
                    workerThread.interrupt();
                    workerThread.quit();
                    workerThread.getLooper().quit();
                    workerThread=null;
                }
            } catch (Exception e) {
                workerThread=null;
            }
            try {
                if(workerHandler!=null)
                {
                    // Passing null removes every queued callback and message, including a read
                    // that has not started yet.
                    workerHandler.removeCallbacksAndMessages(null);
                    workerHandler.getLooper().quit();
                    workerHandler=null;
                }
            } catch (Exception e) {
                // ignorado
            }
        }

    /**
     * The one completion step for all three save paths: direct write, background write and
     * synchronous save().
     */
    private void onSaveSucceeded(Activity activity, String path, ArrayList rows, int listPosition, int adapterPosition,
                                 Object titleKey, Object artistKey, RecyclerView.Adapter adapter, TextView titleView, TextView artistView,
                                 MediaScannerConnection.OnScanCompletedListener scanListener, InterstitialManager interstitialAdController,
                                 EditText titleInput, EditText artistInput) {
        // Rescanning the path makes the media store pick up the new values; scanListener is called
        // when the scan completes.
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, scanListener);
        Bundle bundle = new Bundle();
        bundle.putString("caminhoMusica", path);
        bundle.putString("nome", titleInput.getText().toString().trim());
        bundle.putString("artista", artistInput.getText().toString().trim());
        // The event carries the path, the new title and the new artist under the keys
        // "caminhoMusica", "nome" and "artista".
        EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_Metadata_Update, bundle));
        if (rows != null) {
            // With listPosition -1 the error is logged and the row is left unchanged; any other
            // value must be a valid index into rows.
            if (listPosition == -1) {
                AppUtils.logError(true, new Exception("My: invalid position on tageditor"), activity);
            } else {
                ((HashMap) rows.get(listPosition)).put(titleKey, titleInput.getText().toString().trim());
                ((HashMap) rows.get(listPosition)).put(artistKey, artistInput.getText().toString().trim());
            }
        }
        // The now-playing views change only when this file is the one AudioPlayer is playing,
        // matched by its path string.
        if (AudioPlayer.currentUrl != null && AudioPlayer.currentUrl.equals(path)) {
            if (titleView != null) {
                titleView.setText(titleInput.getText().toString().trim());
            }
            if (artistView != null) {
                artistView.setText(artistInput.getText().toString().trim());
            }
        }
        if (adapter != null) {
            // The adapter refresh uses adapterPosition, which is separate from the rows index.
            adapter.notifyItemChanged(adapterPosition);
        }
        Toaster.success(activity, activity.getString(R.string.msg_no_sucesso_edit_Metadata) , Toast.LENGTH_LONG,true).show();
        AppUtils.appendLog(activity, "taged ok", TagEditorDialog.class.getName(), null, null, null, null, null, null);
        // The interstitial is shown only when an interstitialAdController was given and RemoteConfig.flag18 is
        // false.
        if (interstitialAdController != null && !RemoteConfig.flag18) {
            interstitialAdController.show(90, activity,false);
        }
    }

    // Save in background
    private void saveInBackground() {
        // The progress dialog is modal and cannot be cancelled, so the user waits until
        // onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(activity,activity.getString(R.string.dialog_saving),activity.getString(R.string.dialog_saving), true);
        progressDialog.setCancelable(false);
        AsyncTask<Void, Void, Boolean> taggingAsync = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                SdCardFileHelper sdCardFileHelper = new SdCardFileHelper();
                // The write targets the media store entry by mediaId and file name, using the tag
                // edited in the OK handler; this runs off the UI thread.
                return sdCardFileHelper.tagMediaStoreFile(activity, mediaId,
                        new File(songPath).getName(), tag);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // onPostExecute runs on the UI thread, so the views can be updated here.
                if (success) {
                    onSaveSucceeded(activity, songPath, rows, listPosition, adapterPosition,
                            titleKey, artistKey, adapter, titleView, artistView, scanListener, interstitialAdController,
                            titleInput, artistInput);
                } else {
                    Toaster.error(activity, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
                }
                try {
                    // Dismiss failures are logged rather than thrown.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    AppUtils.logError(true, e, activity);
                }
                super.onPostExecute(success);
            }
        };
        final Executor interfaceProcessInQueueNoLimite = new Executor() {
            @Override
            public void execute(Runnable command) {
                // Each task gets its own new thread at maximum priority instead of using
                // AsyncTask's shared pool.
                Thread threadLow = new Thread(command);
                threadLow.setPriority(Thread.MAX_PRIORITY);
                threadLow.start();
            }
        };
        taggingAsync.executeOnExecutor(interfaceProcessInQueueNoLimite);
    }

    // true quando o campo e um dos campos editaveis (ou a tag nao tem nenhum deles)
    private Boolean isCurrentTagField(Tag tag, TagField next) {
        // A null tag or field counts as skipped, so the listing loop places nothing in a slot for
        // it.
        if (tag == null) return true;

        if (next == null)
            return true;

        // If the tag has none of these seven keys, every field is skipped; a file that holds only
        // a comment field shows no extra rows.
        if (tag.getFirstField(FieldKey.TITLE) == null && tag.getFirstField(FieldKey.ARTIST) == null
                && tag.getFirstField(FieldKey.ALBUM) == null
                && tag.getFirstField(FieldKey.TRACK) == null
                && tag.getFirstField(FieldKey.YEAR) == null
                && tag.getFirstField(FieldKey.GENRE) == null
                && tag.getFirstField(FieldKey.COVER_ART) == null)
            return true;

        if (tag.getFirstField(FieldKey.TITLE) != null && tag.getFirstField(FieldKey.TITLE).equals(next))
            return true;

        if (tag.getFirstField(FieldKey.ARTIST) != null && tag.getFirstField(FieldKey.ARTIST).equals(next))
            return true;

        if (tag.getFirstField(FieldKey.ALBUM) != null && tag.getFirstField(FieldKey.ALBUM).equals(next))
            return true;

        if (tag.getFirstField(FieldKey.TRACK) != null && tag.getFirstField(FieldKey.TRACK).equals(next))
            return true;

        if (tag.getFirstField(FieldKey.YEAR) != null && tag.getFirstField(FieldKey.YEAR).equals(next))
            return true;

        if (tag.getFirstField(FieldKey.GENRE) != null && tag.getFirstField(FieldKey.GENRE).equals(next))
            return true;

        if (tag.getFirstField(FieldKey.COVER_ART) != null && tag.getFirstField(FieldKey.COVER_ART).equals(next))
            return true;

        return false;
    }

    /**
     * Finishes a write that the OK handler put off to request a permission; it relies on the
     * fields and the tag stored there.
     */
    public void save() {
        // With rule54 equal to 1 the write runs on a separate thread behind a progress dialog; any
        // other value writes on the calling thread.
        if (RemoteConfig.rule54 == 1) {
            saveInBackground();
        } else {
            boolean success;
            SdCardFileHelper sdCardFileHelper = new SdCardFileHelper();
            // This write blocks the calling thread until tagMediaStoreFile returns.
            success = sdCardFileHelper.tagMediaStoreFile(activity, mediaId,
                    new File(songPath).getName(), tag);
            if (success) {
                onSaveSucceeded(activity, songPath, rows, listPosition, adapterPosition,
                        titleKey, artistKey, adapter, titleView, artistView, scanListener, interstitialAdController,
                        titleInput, artistInput);
            } else {
                Toaster.error(activity, R.string.dialog_Impossible_Edit_Metadata, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
