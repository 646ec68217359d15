/*
 * Deletes audio files or writes new jaudiotagger tags into them, falling back to the Storage
 * Access Framework when a plain java.io write on a path classed as SD card fails, and rewrites
 * MediaStore audio items by id. runOnFile and runOnAudioFile both go through processFile.
 * processFile tries the direct delete or commit first, then uses the tree URI saved in
 * MusicDatabase through doJobFromPermissionSystem, or launches the permission activity when no
 * usable grant exists. Tag writes through the tree and through MediaStore both copy the audio into
 * the app's external files directory, read and tag that copy on a short-lived HandlerThread within
 * 4200 ms, and copy the tagged bytes back. findDocumentFile leaves the parent folder in
 * mFolderForSetTag for writeTagToCopy, so it must run first on the same instance.
 */
package app.dialogs;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.utils.TakeSdCardPermissionActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;

import androidx.documentfile.provider.DocumentFile;
import toast.Toaster;
import app.helpers.AppUtils;

public class SdCardFileHelper
{
    /**
     * Selects the work processFile does: DeleteFile uses the File argument, while SetFileTag
     * ignores it and commits the AudioFile instead.
     */
    public enum FileOperation
    {
        DeleteFile,
        SetFileTag
    }

    /**
     * Outcome for callers. DontWarn is returned only when the SD card grant is missing and the
     * permission activity has just been started, so the caller has no result to report yet.
     */
    public enum OperationResult {
        Success,
        Failed,
        DontWarn
    }

    /**
     * Worker thread and a handler on its looper that run the AudioFileIO read. stopWorkerThreads
     * quits and clears both before each new pair is made and again once the read returns.
     */
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Parent folder of the last file matched by findDocumentFile. writeTagToCopy creates, finds
     * and deletes its SD card temp documents inside it.
     */
    private DocumentFile mFolderForSetTag;

    /**
     * Returns Failed for a missing file, for a failed direct write off the SD card, or for any
     * exception, which is logged with context keys first. Example: a tag write on an SD card file
     * whose commit throws, with a saved writable tree URI, ends as Success only if
     * doJobFromPermissionSystem returns true.
     */
    private OperationResult processFile(Context mContext, File file, AudioFile audioFile, FileOperation operation, Tag tag)
    {
        // For tag writes the file argument is replaced by the AudioFile's own file, so
        // runOnAudioFile can pass null for it.
        if (!operation.equals(FileOperation.DeleteFile))
        {
            file=audioFile.getFile();
        }

        boolean usingPermissionSystem = false;

        try {
            boolean operationExecuted = false;

            if (!file.exists())
            {
                return OperationResult.Failed;
            }

            // On the SD card the direct java.io attempt still comes first; only its failure
            // switches to the document tree.
            if (isOnSdCard(file))
            {
                if (operation.equals(FileOperation.DeleteFile))
                {
                    operationExecuted = file.delete();
                }
                else
                {
                    try
                    {
                        // A failed commit is swallowed here so that the permission fallback below
                        // runs, instead of the outer catch.
                        audioFile.commit();
                        operationExecuted = true;
                    }
                    catch (Exception ignored)
                    {
                    }
                }

                if (!operationExecuted) //Tentat atraves da permissao
                {
                    usingPermissionSystem = true;

                    // Granted means a tree URI is saved and its root still reports canWrite.
                    if (isSdCardPermissionGranted(mContext))
                    {
                        operationExecuted = doJobFromPermissionSystem(file.getPath(), file.getName(), mContext, operation, tag);
                    }
                    else
                    {
                        // Without a usable grant the activity is launched and the operation is not
                        // retried here; the caller gets DontWarn.
                        requestSdCardPermission(mContext);
                        return OperationResult.DontWarn;
                    }
                }
            }
            else
            {
                if (operation.equals(FileOperation.DeleteFile))
                {
                    operationExecuted = file.delete();
                }
                else
                {
                    // Off the SD card there is no fallback, so a failed commit ends as Failed.
                    try
                    {
                        audioFile.commit();
                        operationExecuted = true;
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            }

            if (!operationExecuted)
                return OperationResult.Failed;
            else
                return OperationResult.Success;
        }
        catch (Exception e)
        {
            // These keys are attached before the error is logged, so the report carries the file's
            // state at the moment of failure.
            FirebaseCrashlytics.getInstance().setCustomKey("operation", operation.name());
            FirebaseCrashlytics.getInstance().setCustomKey("exists", file.exists());
            FirebaseCrashlytics.getInstance().setCustomKey("canWrite", file.canWrite());
            FirebaseCrashlytics.getInstance().setCustomKey("MusicUrl", file.getPath());
            FirebaseCrashlytics.getInstance().setCustomKey("usingPermissionSystem", usingPermissionSystem);
            FirebaseCrashlytics.getInstance().setCustomKey("sd0Card", getSdCardRootPath());
            AppUtils.logError(true, e, mContext);
            return OperationResult.Failed;
        }

    }

    /**
     * Reads the saved tree URI; null or empty counts as not granted.
     */
    private Boolean isSdCardPermissionGranted(Context mContext)
    {
        String sdCardExternoURI=MusicDatabase.getInstance(mContext).getSetting(MusicDatabase.SettingKey.SdCardPermission);

        if (sdCardExternoURI==null || sdCardExternoURI.equals("")) return false;

        DocumentFile raizSdCard=DocumentFile.fromTreeUri(mContext, Uri.parse(sdCardExternoURI));

        return raizSdCard.canWrite();
    }
    /**
     * Classes a path as SD card unless storage is non-removable and the path contains the primary
     * storage root. Example: with primary storage at /storage/emulated/0 the root is /0/, so
     * /storage/emulated/0/Music/a.mp3 returns false and /storage/sdcard1/a.mp3 returns true. When
     * storage is removable, every path returns true.
     */
    public static Boolean isOnSdCard(File file) {
        String root=getSdCardRootPath();

        if (!Environment.isExternalStorageRemovable() && file.getPath().contains(root))
            return false;

        return true;
    }
    /**
     * SINGLE_TOP keeps a repeated request from stacking another copy of the activity when it is
     * already on top.
     */
    private void requestSdCardPermission(Context mContext)
    {
        Intent intent=new Intent(mContext, TakeSdCardPermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }


    /**
     * Stops the current worker in two separately guarded steps, so a failure on the thread side
     * still lets the handler be cleared. Calling it with nothing running does nothing.
     */
    private void stopWorkerThreads()
    {
        try
        {
            if (workThread!=null)
            {
                workThread.interrupt();
                workThread.quit();
                workThread.getLooper().quit();
                workThread=null;
            }
        }
        catch (Exception e)
        {
            workThread=null;
        }

        try
        {
            if (workHandler!=null)
            {
                // Pending posts are dropped so that an unfinished read does not run after a new
                // worker replaces this one.
                workHandler.removeCallbacksAndMessages(null);
                workHandler.getLooper().quit();
                workHandler=null;
            }

        }
        catch (Exception ignored)
        {

        }
    }

    /**
     * Resolves an absolute path to a document under the saved tree, then deletes it or hands tag
     * writes to writeTagToCopy. When the path cannot be found, the saved grant is cleared, a
     * message is shown and the error is logged.
     */
    private Boolean doJobFromPermissionSystem(String caminhoArquivo, String audioFileFileName, Context mContext, FileOperation operation, Tag newTag)
    {
        if (caminhoArquivo==null || caminhoArquivo.equals("")) return false;

        MusicDatabase database=MusicDatabase.getInstance(mContext);


        String sdCardExternoURI=database.getSetting(MusicDatabase.SettingKey.SdCardPermission);



        if (sdCardExternoURI==null || sdCardExternoURI.equals("")) return false;

        DocumentFile raizSdCard=DocumentFile.fromTreeUri(mContext, Uri.parse(sdCardExternoURI));


        // The path is cut down to the segments below the tree root's name, then walked folder by
        // folder from the root.
        List parts=splitPathSegments(caminhoArquivo, raizSdCard.getName());
        DocumentFile file_uri=findDocumentFile(raizSdCard,  parts);

        if (file_uri==null || !file_uri.exists())
        {
            // Clearing the setting makes isSdCardPermissionGranted return false next time, which
            // leads processFile to request the grant again.
            database.saveSetting(MusicDatabase.SettingKey.SdCardPermission,"");
            Toaster.makeText(mContext, R.string.msg_take_permission_notfound , Toast.LENGTH_LONG).show();

            try
            {
                FirebaseCrashlytics.getInstance().setCustomKey("raizDoSDCard", raizSdCard.getName());
                FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", caminhoArquivo);
                FirebaseCrashlytics.getInstance().setCustomKey("sdCardExternoURI", sdCardExternoURI);

                if (file_uri==null)
                    FirebaseCrashlytics.getInstance().setCustomKey("file_uri", "null");
                else
                    FirebaseCrashlytics.getInstance().setCustomKey("file_uri", file_uri.getUri().toString());

                FirebaseCrashlytics.getInstance().setCustomKey("raizDoSDCard_uri", raizSdCard.getUri().toString());
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().setCustomKey("file_uri", "null");
            }


            AppUtils.logError(true, new Exception("My: SdCard doJobFromPermissonSystem error n 1"), mContext);
            return false;
        }
        else
        {
            // A match that is a folder rather than a file is logged and reported as failure below.
            if (file_uri.isFile()) //Se for mesmo um arquivo
            {
                if (operation.equals(FileOperation.DeleteFile))
                {
                    return file_uri.delete(); //Deletou
                }
                else //Set Tag
                {
                    // On success, control falls through to the final return true.
                    if (!writeTagToCopy(mContext, file_uri, caminhoArquivo, audioFileFileName, newTag))
                        return false;
                }
            }
            else
            {
                try
                {
                    FirebaseCrashlytics.getInstance().setCustomKey("raizDoSDCard", raizSdCard.toString());
                    FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", caminhoArquivo);
                    FirebaseCrashlytics.getInstance().setCustomKey("file_uri", file_uri.getUri().toString());
                }
                catch (Exception e)
                {
                    FirebaseCrashlytics.getInstance().setCustomKey("file_uri", "null");
                }
                AppUtils.logError(true, new Exception("My: SdCard doJobFromPermissonSystem error2"), mContext);
                return false;
            }
        }

        return true;
    }

    /**
     * Walks the tree one name per level, consuming the list as it goes. It returns the file
     * matched by the last name, or null when any level has no match. Example: for [Music,
     * song.mp3] it finds folder Music at the root, removes the first item, recurses, then matches
     * song.mp3 as a file there. The list is changed in place.
     */
    private DocumentFile findDocumentFile(DocumentFile startingDir, List listSegmentos)
    {
        for (DocumentFile doc : startingDir.listFiles())
        {
            // A null or empty list yields null; in an empty folder the loop never runs and the
            // result is null as well.
            if (listSegmentos ==null || listSegmentos.size()==0) return null;

            if (doc != null && doc.getName() != null && doc.getName().equals(listSegmentos.get(0))) {
                // A last name that matches a folder is not returned; the call recurses into it
                // with an empty list, which yields null.
                if (listSegmentos.size() == 1 && doc.isFile()) //Se chegou em um arquivo
                {
                    // Only a successful file match sets this, so writeTagToCopy depends on this
                    // search having run first.
                    mFolderForSetTag=startingDir; //Seto tambem o folder
                    return doc;
                }

                listSegmentos.remove(0);
                return findDocumentFile(doc, listSegmentos);
            }
        }

        return null;
    }

    /**
     * Drops every path segment up to and including the first one equal to the tree root's name,
     * and returns the rest. Example: /storage/Secondary Card/Music/song.mp3 with root name
     * Secondary Card gives [Music, song.mp3]. A path that never contains the name gives an empty
     * list.
     */
    private List splitPathSegments(String caminhoArquivo, String sdCardName)
    {
        //Ex: /storage/Secondary Card/Nirvana/Suçudo Basuko.mp3

        if (caminhoArquivo==null || sdCardName==null || caminhoArquivo.equals("") || sdCardName.equals(""))
        {
            // Null or empty input is logged and returns null, which findDocumentFile treats as no
            // match.
            FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", caminhoArquivo);
            FirebaseCrashlytics.getInstance().setCustomKey("sdCardName", sdCardName);
            AppUtils.logError(true, new Exception("My: Null caminhoArquivo or sdCardName"), null);
            return null;
        }

        File f_caminhoArquivo = new File(caminhoArquivo);
        // A LinkedList copy is taken because segments are removed from the front here and in
        // findDocumentFile.
        List parts = new LinkedList<>(Uri.fromFile(f_caminhoArquivo).getPathSegments());

        while (parts.size() > 0) {
            String part = (String) parts.get(0);

            if (part.equals(sdCardName))
            {
                parts.remove(0);
                break;
            }
            else
            {
                parts.remove(0);//Remover por que ainda nao chegou
            }
        }

        return parts;
    }

    /**
     * Builds the primary storage folder name wrapped in slashes, such as /0/ for
     * /storage/emulated/0, for the substring check in isOnSdCard.
     */
    private static String getSdCardRootPath() {
        return "/" + Environment.getExternalStorageDirectory().getName()+"/";
    }

    /**
     * Writes a tag to an SD card document in stages. It copies the original bytes by path into the
     * app's external files directory and tags that copy on the worker thread. It then renames the
     * SD original with the _eqHD_ suffix, creates a document under the original name, streams the
     * tagged bytes in and deletes the suffixed document. Returns false when any stage fails; the
     * finally block closes each stream and deletes both local copies either way.
     */
    private Boolean writeTagToCopy(Context mContext, DocumentFile file_uri, String caminhoArquivo, String audioFileFileName, Tag newTag)
    {

        if (caminhoArquivo==null || caminhoArquivo.equals(""))
        {
            FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", String.valueOf(caminhoArquivo));
            FirebaseCrashlytics.getInstance().setCustomKey("documentFileOriginal", String.valueOf(file_uri.getUri()));
            AppUtils.logError(true, new Exception("My: Null caminhoArquivo"), mContext);
            return false;
        }


        // Without the folder set by findDocumentFile there is nowhere to create or find the temp
        // documents, so the write stops here.
        if (mFolderForSetTag==null)
        {
            FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", caminhoArquivo);
            FirebaseCrashlytics.getInstance().setCustomKey("documentFileOriginal", String.valueOf(file_uri.getUri()));
            AppUtils.logError(true, new Exception("My: Null mFolderForSetTag"), mContext);
            return false;
        }

        FileInputStream inputStreamOriginal = null;
        FileOutputStream outputStreamTmpParaDelete = null;
        FileInputStream inputStreamParaCopiarAudioComEQ=null;
        FileChannel readFileChannel = null;
        FileChannel writeFileChannel = null;
        Uri original_uri = file_uri.getUri();
        DocumentFile tmpDocument=null;
        OutputStream outputStreamCopiar=null;

        try
        {
            File fTmpOriginal, fVersaoDoArquivoComEQ;

            // Wrap the FileInputStream in a FileChannel.
            inputStreamOriginal = new FileInputStream(caminhoArquivo);
            // The local copy keeps the audio's own file name, so AudioFileIO sees the same
            // extension when it picks a reader.
            fTmpOriginal = new File(mContext.getExternalFilesDir(null), audioFileFileName);
            outputStreamTmpParaDelete = new FileOutputStream(fTmpOriginal);//Backup

            // Create a ReadableByteChannel.
            readFileChannel = inputStreamOriginal.getChannel();
            writeFileChannel = outputStreamTmpParaDelete.getChannel();

            // Copies from position 0 for the full size of the original into the local backup.
            readFileChannel.transferTo(0, readFileChannel.size(), writeFileChannel);//Copia do audio original para tmp


            // Any earlier worker is stopped before a new one is made, so this instance keeps one
            // live worker at a time.
            stopWorkerThreads();
            workThread= new HandlerThread("BkThreadSdCardFile");
            workThread.setPriority(Thread.MIN_PRIORITY);
            workThread.start();
            workHandler= new Handler(workThread.getLooper(), null);

            //Ler a copia local em uma thread propria, com limite de tempo
            AsyncTask<Object, Void, AudioFile> taskLoadAndApply = new AsyncTask<Object, Void, AudioFile>() {
                @Override
                protected AudioFile doInBackground(Object... params) {
                    try{
                        return  AudioFileIO.read(new File(((Context) params[1]).getExternalFilesDir(null), (String)params[0]));
                    }catch(Exception|OutOfMemoryError e){
                    }
                    return null;
                }
            };

            // The custom executor posts the task onto workHandler, so the read runs on the new
            // HandlerThread and not in the AsyncTask pool. get waits up to 4200 ms; a timeout
            // throws into the outer catch, which stops the worker and returns false.
            AudioFile afTmpCpy = taskLoadAndApply .executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    workHandler.post(command);
                }
            },audioFileFileName,mContext).get(4200, TimeUnit.MILLISECONDS);

            stopWorkerThreads();

            // A null result from the read makes this call throw, which the outer catch turns into
            // false.
            afTmpCpy.setTag(newTag);
            afTmpCpy.commit();
            // The committed file is renamed with the _eqHD_ suffix right after this, and the copy
            // loop below reads from that suffixed name.
            fVersaoDoArquivoComEQ=afTmpCpy.getFile();


            //Renomeando arquivo com a tag aplicada
            fVersaoDoArquivoComEQ.renameTo(new File(mContext.getExternalFilesDir(null), audioFileFileName+"_eqHD_"));



        //Copiar o arquivo com eq para o sdcard externo com permissao
            String sdCardExternoURI=MusicDatabase.getInstance(mContext).getSetting(MusicDatabase.SettingKey.SdCardPermission);

            // A missing saved grant at this point is logged and ends the write with false.
            if (sdCardExternoURI==null || sdCardExternoURI.equals("")){
                AppUtils.logError(true, new Exception("My: sdCardExternalURI null"), mContext);
                return false;
            }

            if (!file_uri.isFile())
            {
                FirebaseCrashlytics.getInstance().setCustomKey("documentFileOriginal", String.valueOf(file_uri.getUri()));
                FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", caminhoArquivo);
                AppUtils.logError(true, new Exception("My: Not file on SdCardFileHelper"), mContext);
                return false;
            }

            //Limpar residuais
            tmpDocument=mFolderForSetTag.findFile(audioFileFileName + "_eqHD_");
            // Only an existing file with the suffixed name is deleted; a folder of that name is
            // left in place.
            if (tmpDocument!=null && tmpDocument.isFile() && tmpDocument.exists())
                tmpDocument.delete();

            //O original fica com o sufixo ate a copia terminar
            file_uri.renameTo(audioFileFileName + "_eqHD_");

            //Coping Tmp with eq
            try
            {
                // Reset so that the catch below deletes only a document created in this block. On
                // failure the catch also renames the suffixed original back to the plain name.
                tmpDocument=null;
                File fTmpVersaoArquivoComEQ = new File(mContext.getExternalFilesDir(null), audioFileFileName+"_eqHD_");
                inputStreamParaCopiarAudioComEQ = new FileInputStream(fTmpVersaoArquivoComEQ);


                tmpDocument = mFolderForSetTag.createFile("audio/*", audioFileFileName);
                // The stream is opened on original_uri, read from file_uri before its rename,
                // while tmpDocument holds the newly created document for cleanup in the catch.
                outputStreamCopiar = mContext.getContentResolver().openOutputStream(original_uri);


                if (outputStreamCopiar != null) {
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = inputStreamParaCopiarAudioComEQ.read(buffer)) != -1)
                        outputStreamCopiar.write(buffer, 0, read);
                }
            }
            catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().setCustomKey("documentFileOriginal", String.valueOf(file_uri.getUri()));
                FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", caminhoArquivo);
                AppUtils.logError(true, e, mContext);

                try
                {
                    if (tmpDocument!=null && tmpDocument.isFile())
                        tmpDocument.delete();
                }
                catch (Exception ignored)
                {
                }

                tmpDocument=mFolderForSetTag.findFile(audioFileFileName + "_eqHD_");

                // If findFile returned null this throws; the exception leaves the inner catch and
                // reaches the outer one.
                if (tmpDocument.isFile())
                    tmpDocument.renameTo(audioFileFileName);

                return false;
            }

            //Delete tmp
            try
            {
                // After a successful copy the suffixed original is deleted; a failure here is only
                // logged, and the method still returns true.
                tmpDocument = mFolderForSetTag.findFile(audioFileFileName + "_eqHD_");

                if (tmpDocument.isFile())
                    tmpDocument.delete();


            }
            catch (Exception e)
            {
                AppUtils.logError(true, e, mContext);
            }


            return true;
        }
        catch (Exception ex)
        {
            // Stops the worker in case the exception came before the post-read stop, for example
            // on a get timeout.
            stopWorkerThreads();
            FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", caminhoArquivo);
            AppUtils.logError(true, ex, mContext);
            return false;
        }
        finally
        {
            // Each close sits in its own try, so a null or already closed stream does not keep the
            // others from closing.
            try {inputStreamOriginal.close();} catch (Exception ignored) { }
            try { readFileChannel.close(); } catch (Exception ignored) { }
            try { writeFileChannel.close(); } catch (Exception ignored) { }
            try { outputStreamTmpParaDelete.close(); } catch (Exception e) {
            }
            try { inputStreamParaCopiarAudioComEQ.close(); } catch (Exception ignored) { }
            try { outputStreamCopiar.close(); } catch (Exception ignored) { }

            try
            {
                // The local backup and tagged copy are removed whatever the outcome.
                File fTmpVersaoArquivoComEQ = new File(mContext.getExternalFilesDir(null), audioFileFileName + "_eqHD_");
                fTmpVersaoArquivoComEQ.delete();
            } catch (Exception ignore) { }
            // Deletes the local backup that still has the plain name, which remains when the tag
            // step failed before its rename.
            try { new File(mContext.getExternalFilesDir(null), audioFileFileName).delete(); } catch (Exception ignored) { }
        }
    }

    /**
     * Entry point for a plain File. No AudioFile or tag is passed, so it serves deletes.
     */
    public OperationResult runOnFile(Context mContext, File file, FileOperation operation)
    {
        return processFile(mContext, file, null, operation, null);
    }


    /**
     * Entry point for an AudioFile. The direct commit writes the AudioFile's current tag, and
     * newTag is used only on the document-tree path.
     */
    public OperationResult runOnAudioFile(Context mContext, AudioFile audioFile, FileOperation operation, Tag newTag)
    {
        return processFile(mContext,null, audioFile, operation, newTag);
    }

    /**
     * Tags a MediaStore audio item by id, without a file path. It backs up the item's bytes to the
     * app's external files directory and tags that copy on the worker thread within 4200 ms. It
     * then writes the tagged bytes over the item. Returns false on any exception after logging;
     * the finally block closes everything and deletes both local copies.
     */
    public Boolean tagMediaStoreFile(Context mContext,Long audioId, String audioFileFileName, Tag tag)
    {
        ParcelFileDescriptor parcelFileDescriptorOriginal=null;
        FileInputStream inputStreamOriginal = null;
        FileInputStream inputStreamArquivoComEq = null;
        FileOutputStream outputStreamOriginal = null;
        FileOutputStream outputStreamRestore = null;
        FileChannel readFileChannel = null;
        FileChannel writeFileChannel = null;
        FileChannel writeFileChannelRestore = null;
        File fTmpOriginal = null;

        try
        {
            Uri uriOriginal;
            // From Android 11 the URI is built from the external volume name; older releases
            // append the id to the external audio content URI.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                uriOriginal = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL,audioId);
            }else{
                uriOriginal = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
            }

            // Wrap the FileInputStream in a FileChannel.
            parcelFileDescriptorOriginal=mContext.getContentResolver().openFileDescriptor(uriOriginal, "r");
            inputStreamOriginal = new FileInputStream(parcelFileDescriptorOriginal.getFileDescriptor());
            readFileChannel = inputStreamOriginal.getChannel();

            fTmpOriginal = new File(mContext.getExternalFilesDir(null), audioFileFileName);
            outputStreamRestore = new FileOutputStream(fTmpOriginal);
            writeFileChannelRestore = outputStreamRestore.getChannel();

            long size= readFileChannel.size();

            // Copies the item's full size, starting at position 0, into the local file.
            writeFileChannelRestore.transferFrom(readFileChannel, 0,size);//Backup audio

            stopWorkerThreads();
            workThread= new HandlerThread("BkThreadTagFile");
            workThread.setPriority(Thread.MIN_PRIORITY);
            workThread.start();
            workHandler= new Handler(workThread.getLooper(), null);

            // The local copy is closed before the worker reads it back by name.
            writeFileChannelRestore.close();
            outputStreamRestore.close();

            AsyncTask<Object, Void, AudioFile> taskLoadAndApply = new AsyncTask<Object, Void, AudioFile>() {
                @Override
                protected AudioFile doInBackground(Object... params) {
                    try{
                        return  AudioFileIO.read(new File(((Context) params[1]).getExternalFilesDir(null), (String)params[0]));
                    }catch(Exception|OutOfMemoryError e){
                    }
                    return null;
                }
            };

            // As in writeTagToCopy, the read runs on the HandlerThread through workHandler, and
            // get waits at most 4200 ms. A timeout or a null result ends in the catch with false.
            AudioFile afTmpCpy = taskLoadAndApply .executeOnExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    workHandler.post(command);
                }
            },audioFileFileName,mContext).get(4200, TimeUnit.MILLISECONDS);

            stopWorkerThreads();
            afTmpCpy.setTag(tag);
            afTmpCpy.commit();

            //Renomeando arquivo com a tag aplicada
            afTmpCpy.getFile().renameTo(new File(mContext.getExternalFilesDir(null), audioFileFileName+"_eqHD_"));

            // The read side is closed before the same item is reopened in "rwt" mode to write the
            // tagged bytes back; "t" truncates it, so a shorter tagged file leaves no old tail.
            readFileChannel.close();
            inputStreamOriginal.close();
            parcelFileDescriptorOriginal.close();

            parcelFileDescriptorOriginal=mContext.getContentResolver().openFileDescriptor(uriOriginal, "rwt");
            outputStreamOriginal = (new FileOutputStream(parcelFileDescriptorOriginal.getFileDescriptor()));
            writeFileChannel = outputStreamOriginal.getChannel();

            //Para Input
            File fEqAudio = new File(mContext.getExternalFilesDir(null), audioFileFileName+"_eqHD_");
            inputStreamArquivoComEq = new FileInputStream(fEqAudio);
            readFileChannel = inputStreamArquivoComEq.getChannel();


            // The whole tagged copy is written from position 0 into the item, which was truncated
            // when it was reopened.
            writeFileChannel.transferFrom(readFileChannel,0,readFileChannel.size());//Copia do audio EQ para o audio original

            return true;
        }
        catch (Exception ex)
        {
            // Stops the worker in case the failure came before the post-read stop.
            stopWorkerThreads();
            FirebaseCrashlytics.getInstance().setCustomKey("caminhoArquivo", String.valueOf(audioFileFileName));
            AppUtils.logError(true, ex, mContext);
            return false;
        }
        finally
        {
            try { if (readFileChannel!=null) readFileChannel.close(); } catch (Exception ignored) { }
            try { if (inputStreamOriginal!=null) inputStreamOriginal.close(); } catch (Exception ignored) { }
            try { if (writeFileChannelRestore!=null) writeFileChannelRestore.close(); } catch (Exception ignored) { }
            try { if (outputStreamRestore!=null) outputStreamRestore.close(); } catch (Exception ignored) { }
            try { if (inputStreamArquivoComEq!=null) inputStreamArquivoComEq.close(); } catch (Exception ignored) { }
            try { if (writeFileChannel!=null) writeFileChannel.close(); } catch (Exception ignored) { }
            try { if (outputStreamOriginal!=null) outputStreamOriginal.close(); } catch (Exception e) {
            }
            try { if (parcelFileDescriptorOriginal!=null) parcelFileDescriptorOriginal.close(); } catch (Exception ignored) { }
            // Both local copies are deleted whatever the outcome; whichever name does not exist at
            // that point simply fails to delete.
            try { new File(mContext.getExternalFilesDir(null), audioFileFileName).delete(); } catch (Exception ignored) { }
            try { new File(mContext.getExternalFilesDir(null), audioFileFileName+"_eqHD_").delete(); } catch (Exception ignored) { }
        }
    }

}
