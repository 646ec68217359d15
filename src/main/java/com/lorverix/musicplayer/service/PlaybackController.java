/*
 * Holds the current play list of media id strings and the index into it, stores both and the
 * player settings through MusicDatabase, and builds the MediaMetadataCompat and extras Bundle for
 * the selected track. startPlayback cleans up the incoming list and removes duplicates, saves it
 * to the natural or the shuffled slot, and moves the index by number or by the "A", "P" and "PA"
 * steps. It then runs loadTrackMetadata on an AsyncTask for the id at that index and reports the
 * result through PlaybackCallback. loadTrackMetadata reads MediaStore audio or video rows, or
 * takes a path after the explorer prefix, and falls back to reading the file with jaudiotagger on
 * a static HandlerThread when no duration is found. Lockscreen art arrives in two asynchronous
 * stages, ArtworkLoader then ImageLoader, and each stage applies its result only while
 * currentMediaId still equals the track's path, so late results for an earlier track are dropped.
 */
package com.lorverix.musicplayer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.BroadcastRegistry.ExtraKey;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.helpers.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.tag.FieldKey;

/**
 * Keeps the current play list and position, and loads the metadata
 * and lockscreen art of the current track.
 */
public class PlaybackController {
   /**
    * Session metadata for the current track; loadTrackMetadata rebuilds it from scratch, and
    * applyAlbumArt and updateMetadata copy it through a Builder so fields they do not touch are
    * kept.
    */
   private MediaMetadataCompat metadata;

   /**
    * Per-track values keyed by ExtraKey names; created lazily and cleared at the start of each
    * successful loadTrackMetadata, so updateMetadata needs a track to have been loaded first.
    */
   private Bundle extras;
   /**
    * Media id strings: a MediaStore audio id, a "v" prefixed video id, or the explorer prefix
    * followed by a file path; position indexes into this list.
    */
   private ArrayList musicList;
   /**
    * Index of the current track in musicList; it is changed only through savePosition.
    */
   private int position;

   private MusicDatabase database;
   private SharedPreferences preferences;
   private Context context;
   /**
    * Last bitmap applied by applyAlbumArt, reused when loadLockscreenArt is asked for the same
    * media id again.
    */
   private Bitmap albumArt = null;
   /**
    * File path of the track whose art is awaited; both art callbacks compare against it, and
    * setting it to null forces a fresh request.
    */
   private String currentMediaId;
   /**
    * Checked by the metadata AsyncTask and after the file read; once set by cancelPending it stops
    * results from being delivered.
    */
   private boolean cancelled = false;
   
   ArtworkLoader artFetcher;
   private ImageLoader mImageFetcher;
   /**
    * Kept as a field so the finally block of loadTrackMetadata can close it on every exit;
    * loadTrackMetadata is synchronized around its use.
    */
   private Cursor cursor = null;

   /**
    * Drawable ids chosen from by rotatePlaceholder when a track has no art.
    */
   private int[] placeholders;

	/**
	 * Static, so it is shared by all instances; stopBackgroundThread quits it and sets it back to
	 * null.
	 */
	private static HandlerThread backgroundThread;
	private static Handler backgroundHandler;

   /**
    * Second art stage: receives the fetched bitmap with the media path it was requested for and
    * applies it only if that path is still current; a null image gives the placeholder.
    */
   ImageLoader.ImageCallback artworkCallback = new ImageLoader.ImageCallback() {
      @Override
      public void onSuccess(Bitmap image) {

      }

      @Override
      public void onSuccessWithPath(Bitmap image, String path) {
         if (currentMediaId != null && currentMediaId.equals(path) && image == null)
            applyAlbumArt(null);
         else if (currentMediaId != null && currentMediaId.equals(path) && image != null) {
            applyAlbumArt(image);
         }
      }

      @Override
      public void onDone(Boolean value) {

      }
   };

   /**
    * First art stage: ArtworkLoader reports where the art for mediaPath is, or null when there is
    * none.
    */
   ArtworkLoader.ArtworkListener listener = new ArtworkLoader.ArtworkListener() {

      @Override
      public void onArtworkReady(String artPath, final String mediaPath, SimpleDraweeView image, final int requestId) {
         // A null artPath means no artwork exists, so the placeholder is applied at once. Otherwise
         // the image is fetched at screen width. Both happen only if mediaPath is still the current
         // track.
         if (artPath == null) {
            if (currentMediaId != null && currentMediaId.equals(mediaPath))
               applyAlbumArt(null);
         } else {
            if (currentMediaId != null && currentMediaId.equals(mediaPath)) {
               // The image is requested at the screen width in pixels, for example 1080 on a
               // 1080-pixel-wide display.
               final int width = context.getResources().getDisplayMetrics().widthPixels;
               mImageFetcher.fetchImage(artPath, width, artworkCallback, mediaPath);
            }
         }
      }
   };


   /**
    * Sets up the placeholder list, the database singleton and the default shared preferences; the
    * play list and extras stay null until startPlayback and loadTrackMetadata fill them.
    */
   public PlaybackController(Context context) {
      this.context = context;

      placeholders = new int[5];
      placeholders[0] = R.drawable.placeholder2;
      placeholders[1] = R.drawable.placeholder4;
      placeholders[2] = R.drawable.placeholder5;
      placeholders[3] = R.drawable.placeholder6;
      placeholders[4] = R.drawable.placeholder8;

      AppUtils.appendLog(context, "RD_1026", PlaybackController.class.getName(),
              "", "", "", null, null, null);

      // The database is obtained with the application context rather than the given context.
      database = MusicDatabase.getInstance(context.getApplicationContext());


      preferences = PreferenceManager.getDefaultSharedPreferences(context);
   }

    /**
     * Stores the loop button state string as given; getLoopState reads it back unchanged.
     */
    public void setLoopState(String loopState) {

       database.saveSetting(MusicDatabase.SettingKey.LoopButtonState, loopState);
       
    }

   /**
    * Replaces title, artist and album in both extras and metadata, clears the art and starts a new
    * art request for the same track. An exception, such as extras still being null, is logged and
    * the callback is not called.
    */
   public void updateMetadata(String title, String artist, String album, Boolean willPlay, PlaybackCallback callback) {

      AppUtils.appendLog(context, "updateMedatada_P", PlaybackController.class.getName(),
              "nomeMusica", "nomeArtista", "", title,
              artist,
              null);

      try {

         extras.putString(ExtraKey.Title.name(), title);
         extras.putString(ExtraKey.ArtistName.name(), artist);
         extras.putString(ExtraKey.NameAlbum.name(), album);

         this.metadata = new MediaMetadataCompat.Builder(metadata)
                 .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                 .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                 .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                 .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null)
                 .build();

         // Clearing the id makes loadLockscreenArt skip its reuse branch and request the art
         // again, since the art was just removed from metadata.
         currentMediaId = null;

         AppUtils.appendLog(context, "updateMedatada_P2", PlaybackController.class.getName(),
                 "nomeMusica", "nomeArtista", "", title,
                 artist,
                 null);

         // The literal keys match what ExtraKey.AlbumID.name() and
         // ExtraKey.IDMusic.name() write in loadTrackMetadata.
         loadLockscreenArt(this.metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), extras.getString("AlbumID"), extras.getString("IDMusic"));


         if (callback != null) {

            AppUtils.appendLog(context, "updateMedatada_P3", PlaybackController.class.getName(),
                    "nomeMusica", "nomeArtista", "", title,
                    artist,
                    null);

            // On success the callback gets prepared true with -3 as errorMessage and -1 as
            // MessageCase.
            callback.onResult(true, willPlay, -3, -1, null);
         }
      } catch (Exception e) {
         AppUtils.logError(true, e, context);
      }

   }


   /**
    * Without shuffle, restores the natural list saved in the database and keeps the current track
    * selected; with shuffle, builds a new shuffled list from the current one with the current
    * track first.
    */
   public void playPlaylist(boolean shuffle) {
      if (!shuffle) {

         if (getMusicList() == null || getMusicList().size() <= 0) return;


         int posicao = 0;
         // The current id is read before the list is replaced, so it can be found again in the
         // restored list.
         String lastPlayedID = (String) getMusicList().get(getPosition());

         ArrayList playlistNaturalSemShuffle= getPlaylist(shuffle);


         // An empty or missing stored list only records diagnostic Crashlytics keys and logs;
         // playback is not restarted.
         if(playlistNaturalSemShuffle == null || playlistNaturalSemShuffle.size() == 0){

            FirebaseCrashlytics.getInstance().setCustomKey("isnull_PlayListSemShuffle",playlistNaturalSemShuffle == null);


            if(getMusicList() != null) {
               FirebaseCrashlytics.getInstance().setCustomKey("playlistNaturalComShuffle",String.valueOf(getMusicList().size()));
            }
            try {
               FirebaseCrashlytics.getInstance().setCustomKey("getPlaylistAtual", String.valueOf(getMusicList().toString()));
               FirebaseCrashlytics.getInstance().setCustomKey("playlist_default",String.valueOf(database.loadList(1,true)));
               FirebaseCrashlytics.getInstance().setCustomKey("playlist_shuffle",String.valueOf(database.loadList(2,true)));
               FirebaseCrashlytics.getInstance().setCustomKey("playlists_info",String.valueOf(database.getPlaylists(true,true,false,null)));
            }catch (Exception ee){}

            AppUtils.appendLog(context, "RD_1057", PlaybackController.class.getName(),
                    "", "", "", null, null, null);

            AppUtils.logError(true,new Exception("RD_1057"), context);

         }else{



            // Example: stored list [a, b, c] with b current gives index 1; if the id is absent,
            // playback starts from index 0.
            posicao = playlistNaturalSemShuffle.indexOf(lastPlayedID);

            if (posicao == -1) posicao = 0;


            AppUtils.appendLog(context, "RD_1055", PlaybackController.class.getName(),
                    "", "", "", null, null, null);
            // Passing the index as a string lets startPlayback remove duplicates and find the
            // track again; shuffle false saves to slot 1 and clears slot 2.
            startPlayback(playlistNaturalSemShuffle, String.valueOf(posicao),null,false,-1,shuffle,false);
         }



      } else {           //Shuffle

         if (getMusicList() == null) return;
         // The current track is first in the shuffled list, so index 0 is passed; shuffle true
         // saves only slot 2 and leaves the natural list in slot 1.
         ArrayList shuffledPlaylist = (ArrayList)buildShuffledList().clone();


         AppUtils.appendLog(context, "RD_1056", PlaybackController.class.getName(),
                 "", "", "", null, null, null);
         startPlayback(shuffledPlaylist, String.valueOf(0),null,false,-1,shuffle,false);
      }
   }


   /**
    * Result of startPlayback and updateMetadata: whether metadata was prepared, whether to play, a
    * message value and a case value.
    */
   public interface PlaybackCallback {
      void onResult(boolean preparedMedia, boolean play, int errorMessage, int MessageCase, String param);
   }

   /**
    * Maps -1 to 0, sets position and stores the id at that index as the last played id. If the
    * index is out of range, position still takes it, the error is logged and "0" is stored.
    */
   private void savePosition(int x) {
      if (x == -1) x = 0;

      position = x;
      String idMusica;

      try{
         idMusica = (String) musicList.get(x);
      }catch (Exception e){
         FirebaseCrashlytics.getInstance().setCustomKey("posicaoAtualNoArray",String.valueOf(x));

         FirebaseCrashlytics.getInstance().setCustomKey("mMusicList",String.valueOf(musicList.size()));

         AppUtils.logError(true,e, context);

         idMusica = "0";
      }

      // getLastPlayedId reads this setting back.
      database.saveSetting(MusicDatabase.SettingKey.LastIDPlayed, idMusica);
   }

   /**
    * A null bitmap is replaced by the placeholder currently chosen by rotatePlaceholder; a real
    * one is copied as an immutable ARGB_8888 bitmap, so metadata holds the copy and not the
    * loader's object. OutOfMemoryError is caught along with exceptions.
    */
   private void applyAlbumArt(Bitmap bitmap) {
      try {
         //  If we don't have a bitmap, make one
         if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    app.dialogs.AppUtils.placeholderImage);
         } else {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
         }

         // Keep it for reuse
         albumArt = bitmap;


         //  If the bitmap is null, forget it
         if (albumArt == null) return;

         // Only the art field changes; all other metadata fields are carried over.
         metadata = new MediaMetadataCompat.Builder(metadata)
                 .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                 .build();

      } catch (Exception e) {
         AppUtils.logError(true, e, context);
      } catch (OutOfMemoryError e) {
         AppUtils.logError(true, e, context);
      }
   }

   public Bundle getExtras() {
      return extras;
   }

   public MediaMetadataCompat getMetadata() {
      return metadata;
   }

   /**
    * Keeps a clone in memory and saves the given list to the database. Slot 2 holds the shuffled
    * list and slot 1 the natural one, and saving a natural list also clears slot 2.
    */
   private void setPlaylist(ArrayList playlist, Boolean shuffle) {
      if (playlist != null) {
         musicList = (ArrayList) playlist.clone();
      } else {
         musicList = null;
      }

      if (shuffle)
         database.saveList(2,playlist);
      else {
         database.saveList(1,playlist);
         database.saveList(2,null);
      }
   }

   /**
    * Picks a random placeholder; if it matches the current one, it takes the next index, wrapping
    * from the last to 0. Example: current is placeholders[4] and the draw is 4, so index 0 is
    * used.
    */
   private void rotatePlaceholder() {
      int randomIndex = new Random().nextInt(placeholders.length);


      if (app.dialogs.AppUtils.placeholderImage == placeholders[randomIndex]) {
         if (randomIndex == placeholders.length - 1) {
            randomIndex = 0;
         } else {
            randomIndex++;
         }
      }
      app.dialogs.AppUtils.placeholderImage = placeholders[randomIndex < placeholders.length ? randomIndex : 0];
   }

    /**
     * Interrupts and quits the thread and its looper, then removes queued work from the handler
     * and sets both statics to null. Exceptions are swallowed, so it can be called repeatedly, as
     * the nested and outer finally blocks of loadTrackMetadata do.
     */
    public void stopBackgroundThread() {
        try {
            if (backgroundThread != null) {
                backgroundThread.interrupt();
                backgroundThread.quit();
                backgroundThread.getLooper().quit();
                backgroundThread = null;
            }
        } catch (Exception e) {
            backgroundThread = null;
        }

        try {
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacksAndMessages(null);
                backgroundHandler.getLooper().quit();
                backgroundHandler = null;
            }
        } catch (Exception e) {

        }
    }

    // Cancela o carregamento de metadata pendente.
    public void cancelPending() {
        cancelled = true;
    }

   /**
    * Returns a shuffled copy of the current list, with the current track moved to the front.
    */
   private ArrayList buildShuffledList() {
      // Returns an empty list when there is no list or it is empty; otherwise shuffles a clone and
      // moves the current id to the front.
      ArrayList shuffled = new ArrayList();
      if (getMusicList() == null) return shuffled;

      shuffled = (ArrayList) getMusicList().clone();
      if (shuffled != null && shuffled.size() > 0) {


         // The current id is taken before shuffling so it can be found again afterwards.
         String idAtual = (String) getMusicList().get(getPosition());

         Random random = new Random();
         //randomize order of list
         for (int i = 0; i < shuffled.size(); i++) {
            // Each index is swapped with a random index at or after it.
            int randomPosition = i + random.nextInt(shuffled.size() - i);
            // Fisher-Yates swap: with 4 items and i = 1, randomPosition falls in 1..3, so each
            // order is equally likely.
            String temp = (String) shuffled.get(i);
            shuffled.set(i, (String) shuffled.get(randomPosition));
            shuffled.set(randomPosition, temp);
         }

         // Example: shuffled [c, a, b] with a current gives index 1, and the result is [a, c, b];
         // if the id is not found, index 0 leaves the order unchanged.
         int posicaoEmId = shuffled.indexOf(idAtual);

         if (posicaoEmId == -1) posicaoEmId = 0;

         ArrayList playlistReordenada = new ArrayList();


         if (posicaoEmId > 0) {
            //Desta forma coloco a música atual como primeira da lista.
            playlistReordenada.add((String) shuffled.get(posicaoEmId));
            shuffled.remove(posicaoEmId);
            playlistReordenada.addAll(shuffled);
         } else {
            playlistReordenada.addAll(shuffled);
         }

         return playlistReordenada;
      }

      return new ArrayList();
   }

    /**
     * Load and apply album art for the lockscreen.
     * Quando o mesmo mediaId já está carregado, reutiliza a bitmap em memória.
     */
    private boolean loadLockscreenArt(String mediaId, String albumID, String audioID) {
        // Returns true on every path. When the lockscreenArt preference, default true, is off,
        // nothing about the art changes.
        try {
            boolean lockscreenArtEnabled = Boolean.valueOf(preferences.getBoolean("lockscreenArt", true));
            if (!lockscreenArtEnabled) return true;

            // A new placeholder is chosen on each request, so a track without art usually shows a
            // different one from the last.
            rotatePlaceholder();

            // Same path as before: the stored bitmap is applied again, or the placeholder if none
            // was stored.
            if (currentMediaId != null && currentMediaId.equals(mediaId)) {
                applyAlbumArt(albumArt);
                return true;
            }

            if (mImageFetcher == null)
                mImageFetcher = ImageLoader.getInstance(context.getApplicationContext());
            if (artFetcher == null) artFetcher = new ArtworkLoader(context, "MusPr", listener);

            // Set before the request, so the callbacks accept results for this path and ignore
            // results still arriving for the previous one.
            currentMediaId = mediaId;
            artFetcher.requestImage(mediaId, false, albumID, audioID, null, -1);
        } catch (Exception e) {
            AppUtils.logError(true, e, context);
        }
        return true;
    }
    /**
     * Builds extras and metadata for one id and returns true only after loadLockscreenArt runs. It
     * returns false for an empty id, no MediaStore row, cancellation during the file read, or an
     * exception. Synchronized because it uses the cursor field and the static thread.
     */
    private synchronized Boolean loadTrackMetadata(String idMUsica) {


      boolean isVideo = false;
      boolean isMusicFromExplorer = false;

      String URLMusica = "";

      String idAlbum = "0";
      String idArtista = "0";

      long duracaoFaixa = 0;
      String tituloMusica = "";
      String nomeAlbum = "";
      String nomeArtista = "";


      try {

         if (idMUsica == null || idMUsica.equals("")) return false;

         // A leading "v" marks a video id; it is removed for the query and added back before the
         // id goes into extras.
         if (idMUsica.startsWith("v")) {
            idMUsica = idMUsica.substring(1, idMUsica.length());
            isVideo = true;
         }

         long tInicio = 0;


         // An explorer item is the prefix followed by a file path, so no MediaStore query is made
         // for it.
         if (idMUsica.startsWith(ExtraKey.URL_File_Open_Explorer.toString())) {
            isMusicFromExplorer = true;
         }

         if (isVideo == false && isMusicFromExplorer == false) {
            String mSelectionClause = MediaStore.Audio.Media._ID + " = ?";


            String[] mProjection = {
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.SIZE
            };
            // Initialize the cursor here

             try {
                 // A failed query is tried once more; a second failure reaches the outer catch and
                 // returns false.
                 cursor = context.getApplicationContext().getContentResolver().query(
                         MediaStore.Audio.Media.getContentUri("external"),    // Use the default content URI for the provider.
                         mProjection,
                         mSelectionClause,                   // selection clause
                         new String[]{idMUsica},             // selection arguments
                         null);
             }catch (Exception e){
                 cursor = context.getApplicationContext().getContentResolver().query(
                         MediaStore.Audio.Media.getContentUri("external"),    // Use the default content URI for the provider.
                         mProjection,
                         mSelectionClause,                   // selection clause
                         new String[]{idMUsica},             // selection arguments
                         null);
             }
         } else if (isVideo == true && isMusicFromExplorer == false) {
            String mSelectionClause = MediaStore.Video.Media._ID + " = ?";


            String[] mProjection = {
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.ARTIST,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.ALBUM,
                    MediaStore.Video.Media.SIZE
            };
            // Initialize the cursor here

              try {
                  cursor = context.getApplicationContext().getContentResolver().query(
                          MediaStore.Video.Media.getContentUri("external"),    // Use the default content URI for the provider.
                          mProjection,
                          mSelectionClause,                   // selection clause
                          new String[]{idMUsica},             // selection arguments
                          null);
              }catch (Exception e){
                  cursor = context.getApplicationContext().getContentResolver().query(
                          MediaStore.Video.Media.getContentUri("external"),    // Use the default content URI for the provider.
                          mProjection,
                          mSelectionClause,                   // selection clause
                          new String[]{idMUsica},             // selection arguments
                          null);
              }
         }


         // Without a row, and not an explorer item, nothing is filled in and the method reaches
         // its final return false after the cursor is closed.
         if ((cursor != null && cursor.getCount() > 0) || isMusicFromExplorer == true) {
            nomeArtista = "";

            if (isMusicFromExplorer == false) {
               cursor.moveToFirst();
            }


            if (isVideo == false && isMusicFromExplorer == false) {
               tituloMusica = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
               tituloMusica = app.dialogs.AppUtils.titleOrDefault(tituloMusica, context);
            } else if (isVideo == true && isMusicFromExplorer == false) {
               tituloMusica = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
               tituloMusica = app.dialogs.AppUtils.titleOrDefault(tituloMusica, context);
            } else {

               // Explorer title is the text after the last slash, for example an id ending in
               // "/Music/song.mp3" gives "song.mp3".
               tituloMusica = idMUsica.substring(idMUsica.lastIndexOf("/") + 1, idMUsica.length());
            }


            if (extras == null) extras = new Bundle();


            app.dialogs.AppUtils.isFlagSet = true;
            // Cleared so keys from the previous track do not remain.
            extras.clear();


            if (isVideo == false && isMusicFromExplorer == false) {

               URLMusica = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
               idAlbum = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
               idArtista = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
               nomeArtista = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
               nomeAlbum = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));


               AppUtils.appendLog(context, "MusicP", MusicService.class.getName(),
                       "isVideo",
                       "isMusicFromExplorer",
                       "sizeFile",
                       isVideo,
                       isMusicFromExplorer,
                       cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));

            } else if (isVideo == true && isMusicFromExplorer == false) {

               URLMusica = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
               // The video projection has no id columns, so the album and artist names fill the id
               // fields.
               idAlbum = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM));
               idArtista = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
               nomeArtista = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ARTIST));
               nomeAlbum = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.ALBUM));

               AppUtils.appendLog(context, "MusicP", MusicService.class.getName(),
                       "isVideo",
                       "isMusicFromExplorer",
                       "sizeFile",
                       isVideo,
                       isMusicFromExplorer,
                       cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.SIZE)));

               // The prefix is restored so IDMusic in extras matches the id in the play list.
               idMUsica = "v" + idMUsica;
            } else {

               // The file path is the id with the explorer prefix removed.
               URLMusica = idMUsica.substring(ExtraKey.URL_File_Open_Explorer.toString().length(), idMUsica.length());
               idAlbum = "0";
               idArtista = "0";
               nomeArtista = "";
               nomeAlbum = "";


               AppUtils.appendLog(context, "MusicP", PlaybackController.class.getName(),
                       "isVideo",
                       "isMusicFromExplorer",
                       "",
                       isVideo,
                       isMusicFromExplorer,
                       null);

            }




            //*********************************************Descobrir a duração
              // Without a duration from the cursor, read it from the file itself

              try {
                  // Explorer items and a zero cursor duration throw on purpose, to reach the
                  // file-reading fallback below.
                  if (isVideo == false && isMusicFromExplorer == false) {


                      duracaoFaixa = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                  } else if (isVideo == true && isMusicFromExplorer == false) {

                      duracaoFaixa = Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                  } else
                      throw new Exception("Entrar intencional");

                  if (duracaoFaixa == 0) throw new Exception("Entrar intencional");

              } catch (Exception e) {

                  // Starts a fresh high-priority HandlerThread; the AsyncTask below runs on it
                  // through an Executor that posts to its handler, and get waits up to 2000 ms. A
                  // timeout or failure is swallowed and the duration stays 0.
                  stopBackgroundThread();

                  backgroundThread = new HandlerThread("BkThreadMProvider");

                  backgroundThread.setPriority(Thread.MAX_PRIORITY);
                  backgroundThread.start();
                  backgroundHandler = new Handler(backgroundThread.getLooper(), null);


                  tInicio = System.currentTimeMillis();

                  try {
                     String filePath;

                     long TIMEOUT_MS = 2000;

                     if (isVideo == false && isMusicFromExplorer == false) {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

                     } else if (isVideo == true && isMusicFromExplorer == false) {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

                     } else {
                        filePath = URLMusica;
                     }

                     AudioFile audioFile = new AsyncTask<String, Void, AudioFile>() {
                        @Override
                        protected AudioFile doInBackground(String... params) {
                           try {
                              return AudioFileIO.read(new File(params[0]));
                           } catch (Exception | OutOfMemoryError e) {
                              return null;
                           }
                        }

                     }.executeOnExecutor(new Executor() {   // Runs the task on the background handler thread

                        public void execute(Runnable r) {
                           backgroundHandler.post(r);
                        }
                     }, filePath).get(TIMEOUT_MS, TimeUnit.MILLISECONDS);

                     // Checked after the wait, so a cancelled load returns false before any values
                     // are written.
                     if (cancelled) return false;


                     // A failed read returns null, and the resulting exception is swallowed by the
                     // empty catch with the duration unchanged.
                     int x = audioFile.getAudioHeader().getTrackLength();

                     // Example: 215 seconds becomes 215000 ms.
                     duracaoFaixa = x * 1000;   // Track length comes in seconds


                     // Only explorer items take artist and album from the file tags; MediaStore
                     // items keep the cursor values.
                     if (isMusicFromExplorer == true) {
                        nomeArtista = audioFile.getTag().getFirst(FieldKey.ARTIST);
                        nomeAlbum = audioFile.getTag().getFirst(FieldKey.ALBUM);
                     }
                  } catch (Exception e1) {
                  } finally {

                     stopBackgroundThread();

                     long tempoTotal = System.currentTimeMillis() - tInicio;
                     // Total time for the fallback above 2500 ms is recorded as a Crashlytics key
                     // and logged.
                     if (tempoTotal > 2500) {

                        FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotal);

                        AppUtils.appendLog(context, "RD_1046", PlaybackController.class.getName(),
                                "time ms",
                                "ponto",
                                null,
                                tempoTotal,
                                "10",
                                "");

                     }
                  }

               }

            extras.putString(ExtraKey.ArtistName.name(), nomeArtista);

            extras.putString(ExtraKey.NameAlbum.name(), nomeAlbum);
            extras.putLong(ExtraKey.Duration.name(),
                    duracaoFaixa);
            extras.putString(ExtraKey.MediaURL.name(), URLMusica);
            extras.putString(ExtraKey.Title.name(), tituloMusica);
            extras.putString(ExtraKey.AlbumID.name(), idAlbum);
            extras.putString(ExtraKey.ArtistID.name(), idArtista);

            extras.putString(ExtraKey.IDMusic.name(), idMUsica);


            // A new Builder drops any art from the previous track. The media id is the file path,
            // which loadLockscreenArt compares against currentMediaId.
            metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nomeArtista)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, nomeAlbum)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duracaoFaixa)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, URLMusica)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, tituloMusica)
                    .build();


            // loadLockscreenArt always returns true, so reaching this line means success.
            return loadLockscreenArt(URLMusica, idAlbum, idMUsica);
         }
      } catch (Exception e) {
        // The Mp4 video message and CannotReadException are not logged, nor are exceptions with no
        // message; the method still returns false.
        if(e.getMessage() != null && !e.getMessage().contains("This file appears to be an Mp4 Video file, video files are not supported")
                && !e.getClass().getName().equals(CannotReadException.class.getName())){  //Essas duas serão ignoradas
         AppUtils.logError(true,e,context);
        }
        return false;
      } finally {

         // Runs on every exit, early returns included, so the thread is stopped and the cursor
         // closed.
         stopBackgroundThread();


         if (cursor != null && !cursor.isClosed()) cursor.close();
         cursor = null;
      }

      return false;   //Se chegou aqui alguma coisa deu errado.
   }


    public int getPosition() {
      return position;
   }

   public ArrayList getMusicList() {
      return musicList;
   }

   /**
    * position is a numeric index, "A" for the previous track, or "P" or "PA" for the next, which
    * differ only in the end-of-list message. A null musicResult keeps the current list and only
    * moves the index. On success whatsNew is passed back as MessageCase.
    */
   public void startPlayback(ArrayList musicResult, String position, PlaybackCallback playbackReadyCallback, Boolean willPlay,
                                    int whatsNew, Boolean shuffleOrReturnListPC,boolean reAddItensShuffleListPC) {


      AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
              "ponto",
              "",
              "",
              "1",
              null,
              null);


      if (musicResult != null) {
         // Duplicates are removed only for a numeric position and a non-empty list.
         if ((!position.equals("A") && !position.equals("PA") && !position.equals("P"))) {
            if (musicResult.size() > 0) {
               AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
                       "ponto",
                       "",
                       "",
                       "2",
                       null,
                       null);
               // "-1" is logged as an error and treated as index 0.
               if (position.equals("-1")) {
                  AppUtils.logError(true, new Exception("My: -1 on retrieveMediaAsync"), context);

                  position = "0";
               }


               //Caso seja playlist que contenha apenas música do gerenciador de arquivos
               String idItemParaPasta = "";
               // A list holding a single explorer item keeps that item as the selection.
               if (musicResult.size() == 1 && ((String) musicResult.get(0)).startsWith(ExtraKey.URL_File_Open_Explorer.toString())) {
                  AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
                          "ponto",
                          "",
                          "",
                          "3",
                          null,
                          null);
                  idItemParaPasta = (String) musicResult.get(0);
               } else {
                  try {
                     AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
                             "ponto",
                             "",
                             "",
                             "4",
                             null,
                             null);

                     // An index that does not parse or is out of range falls back to the first
                     // item.
                     idItemParaPasta = (String) musicResult.get(Integer.parseInt(position));
                  } catch (Exception e) {
                     idItemParaPasta = (String) musicResult.get(Integer.parseInt("0"));
                     AppUtils.logError(true, e, context);
                  }
               }


               //Remover valores duplicados

               Set<String> musicListSet = new LinkedHashSet<>();
               // LinkedHashSet keeps the first occurrence of each id in order. Example: [a, b, a,
               // c] with position 2 (a) becomes [a, b, c], and the index of a is 0.
               musicListSet.addAll(musicResult);
               musicResult = new ArrayList<>(musicListSet);

               position = String.valueOf(musicResult.indexOf(idItemParaPasta));

            }
         }

         if (reAddItensShuffleListPC) {       // Saves the list, then a shuffled copy of it
            AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
                    "ponto",
                    "",
                    "",
                    "5",
                    null,
                    null);

            // The natural list and index are saved first, so buildShuffledList reads this list and
            // puts the selected track first; the shuffled copy then replaces musicList at index 0.
            setPlaylist(musicResult,false);
            savePosition(Integer.parseInt(position));

            setPlaylist((ArrayList) buildShuffledList().clone(),true);
            position = "0";
         } else {
            AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
                    "ponto",
                    "",
                    "",
                    "6",
                    null,
                    null);
            // The shuffle flag chooses which database slot receives the list.
            setPlaylist(musicResult,shuffleOrReturnListPC);

         }
      }


      // With no list there is nothing to load, and the callback is not called.
      if (musicList == null || musicList.size() == 0) return;




      if (position.equals("A")) {   //"A" = Anterior

         AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
                 "ponto",
                 "mPosicaoAtual",
                 "",
                 "7", this.position,
                 null);
         // At index 0 the callback gets the start-of-list string and nothing is loaded.
         int posicao = this.position - 1;
         if (posicao < 0) {
            if (playbackReadyCallback != null)
               playbackReadyCallback.onResult(false, willPlay, R.string.iniciodalista,-1,null);

            return;
         } else {
            savePosition(posicao);
         }
      } else if (position.equals("P") || position.equals("PA")) {   //"P" = Próxima

         AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
                 "ponto",
                 "mPosicaoAtual",
                 "",
                 "8", this.position,
                 null);
         // Past the last index the callback gets an end-of-list string chosen by "P" or "PA", and
         // nothing is loaded.
         int posicao = this.position + 1;
         if (posicao >= musicList.size()) {
            if (playbackReadyCallback != null) {

               if(position.equals("P"))
                  playbackReadyCallback.onResult(false, willPlay, R.string.fimdalista,-1,null);
               else
                  playbackReadyCallback.onResult(false, willPlay, R.string.fimdalistaautomatico,-1,null);
            }
            return;
         } else {
            savePosition(posicao);
         }
      } else {
         AppUtils.appendLog(context, "RD_1030", PlaybackController.class.getName(),
                 "ponto",
                 "",
                 "",
                 "9",
                 null,
                 null);
         savePosition(Integer.parseInt(position));
      }

      AppUtils.appendLog(context, "RD_1033", PlaybackController.class.getName(),
              "",
              "",
              "",
              null,
              null,
              null);

      // doInBackground runs loadTrackMetadata off the main thread and returns its result together
      // with willPlay. onPostExecute runs on the main thread and passes them to the callback. A
      // cancellation before or after the load returns null, and deliverResult stops before reading
      // it.
      new AsyncTask<Object, Void, ArrayList>() {
         @Override
         protected ArrayList doInBackground(Object... params) {
            if (cancelled) return null;

            AppUtils.appendLog(context, "RD_1031", PlaybackController.class.getName(),
                    "", "", "", null, null, null);

            ArrayList bkList = new ArrayList();
            bkList.add(loadTrackMetadata((String) params[0]));   //param 0 é a Música
            bkList.add(params[1]);   //param 1 é o playMusica



            if (cancelled) return null;

            return bkList;
         }

         protected void deliverResult(ArrayList bkList) {

            if (cancelled) return;

            boolean preparedMedia = (boolean)bkList.get(0);
            boolean willPlay = (boolean) bkList.get(1);

            AppUtils.appendLog(context, "RD_1032", PlaybackController.class.getName(),
                    "", "", "", null, null, null);

            if (playbackReadyCallback != null)
               playbackReadyCallback.onResult(preparedMedia, willPlay, -1, whatsNew,null);
         }

         @Override
         protected void onPostExecute(ArrayList obj) {
            deliverResult(obj);
         }

      }.execute(musicList.get(this.position),willPlay);

   }

   /**
    * Returns the id at the current index, or "-1" for an empty list.
    */
   public String getCurrentMediaId() {



      if(musicList.size() > 0){
         return (String) musicList.get(this.position);
      }else {
         return "-1";
      }

   }

    public String getLoopState() {
       return database.getSetting(MusicDatabase.SettingKey.LoopButtonState);
    }

   /**
    * Returns "0" when no position was ever saved.
    */
   public String getLastPosition() {
      String result = database.getSetting(MusicDatabase.SettingKey.LastPosition);

      return result == null ? "0" : result;
   }

   /**
    * The "v" prefix is removed only for the checks. An explorer path is returned without it; a
    * numeric id of 0 or more is returned with it, so "v42" returns "v42". A negative or missing id
    * gives the first item of the list or null, and a non-numeric id is logged and gives "0".
    */
   public String getLastPlayedId() {
      try {

         String lastIDPlayed = database.getSetting(MusicDatabase.SettingKey.LastIDPlayed);

         String str = null;

         if (lastIDPlayed != null && lastIDPlayed.startsWith("v")) {
            str = lastIDPlayed.substring(1, lastIDPlayed.length());
         } else {
            str = lastIDPlayed;
         }

         if (str != null && str.startsWith(ExtraKey.URL_File_Open_Explorer.toString())) {

            return str;
         }


         if (str != null && Long.parseLong(str) >= 0) {

            return lastIDPlayed;
         } else {
            if ((musicList != null) && (musicList.size()) > 0) return (String) musicList.get(0);
            return null;
         }
      } catch (Exception e) {
         AppUtils.logError(true, e, context);
      }
      return "0";
   }

   public String getShuffleState() {
      return database.getSetting(MusicDatabase.SettingKey.ShuffleButtonState);
   }

   public void setShuffleState(String shuffleState) {
      database.saveSetting(MusicDatabase.SettingKey.ShuffleButtonState, shuffleState);
   }

   public void setLastPosition(int lastPosition) {
      database.saveSetting(MusicDatabase.SettingKey.LastPosition, String.valueOf(lastPosition));
   }

   /**
    * true reads the shuffled list from slot 2, false the natural list from slot 1.
    */
   public ArrayList getPlaylist(boolean shuffleState) {
      if (shuffleState)
         return database.loadList(2,false);
      else
         return database.loadList(1,false);
   }

}
