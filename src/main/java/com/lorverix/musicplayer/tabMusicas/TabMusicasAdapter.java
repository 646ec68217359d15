package com.lorverix.musicplayer.tabMusicas;

import app.billing.AppPreferences;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.AppUtils;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.dialogs.ImagePickerDialog;
import app.dialogs.LaunchOrDownloadDialog;
import app.dialogs.MediaCacheUpdater;
import app.dialogs.MediaFileDeleter;
import app.dialogs.PlaylistPickerDialog;
import app.dialogs.SharePickerDialog;
import app.dialogs.TagEditorDialog;
import app.dialogs.TimeFormatter;
import org.greenrobot.eventbus.EventBus;
import app.folder.PathUtils;
import app.fullplayer.ui.SizeCallback;
import app.playlist.OnStartDragListener;
import ringtone.RingtoneSetter;
import toast.Toaster;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * Adapter behind the song lists. During a playlist drag, row swaps arrive in canFit, and
 * getSectionName gives the fast scroller an empty label for every position. Video rows carry ids
 * prefixed with "v", so every place that looks at an id checks that prefix before treating it as a
 * MediaStore audio id.
 */
public class TabMusicasAdapter extends RecyclerView.Adapter implements SizeCallback, RecyclerViewFastScroller.SectionProvider {

   /**
    * Set on long press to the hosting activity's play-all button when that cast succeeds. It is
    * hidden while rows are being selected and made visible again in onDestroyActionMode.
    */
   private View footerView;
   /**
    * Rows for every scope except folder, playlist and most-played. Each entry is a HashMap from
    * MediaStore.Audio.Media column names to string values, and video rows are stored under the
    * same audio column keys.
    */
   private ArrayList mainItems;
   /**
    * Rows for folder mode (isFolderMode true). Only files whose parent folder equals folderPath
    * exactly are kept here.
    */
   private ArrayList folderItems;
   /**
    * Rows for a playlist or the most-played list, kept in the order the database returned their
    * ids. Its order is what savePlaylistOrder writes back after a drag.
    */
   private ArrayList playlistItems;
   private OnStartDragListener dragListener;
   /**
    * Non-null only while the multi-select bar is open. Actions finish it, which fires
    * onDestroyActionMode and resets the selection.
    */
   ActionMode actionMode;
   /**
    * Boxed count returned by getItemCount. It is set to 0 first thing in the constructor so an
    * early return still leaves a valid empty adapter, and removeItem and deleteFromPlaylist update
    * it by hand to keep it equal to the size of the active list.
    */
   private Integer itemCount;
   /**
    * True only in the folder branch of the constructor. It decides that bindItem, getSelectedIds,
    * removeItem and the tag editor all use folderItems.
    */
   private boolean isFolderMode = false;
   /**
    * Set when a playlist drag handle gets ACTION_DOWN. The RecyclerView touch listener installed
    * in the constructor saves the new order on the next ACTION_UP only while this is true, then
    * clears it.
    */
   private boolean isTouching = false;
   /**
    * Switched on by a long press and off in onDestroyActionMode. While it is true, taps and the
    * options icon toggle selection instead of playing or opening the menu.
    */
   private boolean isMultiSelectMode = false;
   /**
    * Selected rows as HashMaps with "ID_ADAPTER" (the adapter position as a string), "ID_FILE"
    * (the media id, "v"-prefixed for videos) and "URL_FILE" (the file path). Lookups match on
    * ID_ADAPTER, and the selection actions pull the ID_FILE column out of it.
    */
   private ArrayList selectedItems = new ArrayList();
   private String albumId;
   private String artistId;
   private String genreId;
   private String playlistId;
   private String folderPath;
   /**
    * Failure counter for the current delete batch, reset to zero by deleteFiles and raised by
    * onDeleteFailed.
    */
   private int deleteFailCount;
   /**
    * Success counter for the current delete batch, raised by removeItem when a deleted id is found
    * in the active list.
    */
   private int deleteOkCount;
   /**
    * When set, made visible again after the selection bar closes, in the same way as footerView.
    */
   private View headerView;
   Context context;
   private AppPreferences preferences;
   /**
    * Stored together with albumId as the recent-entry subtitle when an album is played through a
    * play-all button.
    */
   private String albumSubtitle;
   private MusicDatabase database;
   /**
    * Pixel size read from a dimension resource. It is used for cover loading and passed as an
    * extra to the album, artist and folder screens.
    */
   private int imageSize;
   /**
    * Tag editor most recently opened from a row menu. dismissEditor calls save on it, so the edit
    * menu must have been used at least once before that call.
    */
   private TagEditorDialog metadataEditor;
   private MusicasFragment fragment;
   /**
    * Holder whose "edit image" menu entry was chosen last. updateSelectedImage applies a picked
    * image to it when the result comes back later.
    */
   private MusicViewHolder selectedHolder;
   FragmentActivity hostActivity;
   /**
    * Scope chosen once in the constructor. It controls which list is read, which menu entries
    * appear, which recent entry a play-all records and which sort settings apply.
    */
   private TabType tabType;

   /**
    * Given to TagEditorDialog as its scan-completion listener. It only logs an error when the scan
    * reports no path.
    */
   MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
      @Override
      public void onScanCompleted(String path, Uri uri) {
         if (path == null || path.equals("")) {
            app.helpers.AppUtils.logError(true,new Exception("Null Metadata Scan"),context);
         }
      }
   };


   private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

      // Handles the contextual bar buttons. Every selection action reads its ids from
      // selectedItems, so startPlayback gets a null item id and position 0 here, and both are
      // ignored for these actions.
      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         int itemId = item.getItemId();
         if (itemId == R.id.menu_options_multi_select_action_bar_play) {
            startPlayback(PlayAction.PlaySelectedItens, null, 0);
            return true;
         }
         if (itemId == R.id.menu_options_multi_select_action_bar_shuffle) {
            startPlayback(PlayAction.PlaySelectedItensWithShuffle, null, 0);
            return true;
         }
         if (itemId == R.id.menu_options_multi_select_action_bar_delete) {
            deleteFiles(selectedItems);
            return true;
         }
         if (itemId == R.id.menu_options_multi_select_action_bar_addqueue) {
            startPlayback(PlayAction.AddSelectedItensToQueue, null, 0);
            return true;
         }
         if (itemId == R.id.menu_options_multi_select_action_bar_addplaylist) {
            // AddSelectedItensToQueue is the value showPlaylistPicker checks in order to read the
            // ids from selectedItems, so it doubles as the "add selection to a playlist" request.
            showPlaylistPicker(PlayAction.AddSelectedItensToQueue, null);
            return true;
         }
         if (itemId == R.id.menu_options_multi_select_action_bar_delete_from_playlist) {
            // The ID_FILE column holds the same strings as the _ID values in playlistItems, which
            // is what deleteFromPlaylist matches against.
            deleteFromPlaylist(AppUtils.extractColumn(selectedItems, "ID_FILE"));
            return true;
         }

         // Returning false tells the framework that the click was not handled here.
         return false;
      }

      // Inflates the selection bar menu. Returning true lets the action mode start.
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         //ao criar chama o layout do menu
         mode.getMenuInflater().inflate(R.menu.menu_options_multi_select_action_bar, menu);
         return true;
      }

      // Undoes what the long-press handler set up: it clears the mode flag and the selection,
      // rebinds the visible rows so updateSelectionState draws the options dots again, and shows
      // the footer, header and floating play-all button again. The fragment's
      // onUserVisibleChanged(true) call pairs with the false call made when the mode started.
      @Override
      public void onDestroyActionMode(ActionMode mode) {
         //ao destruir

         actionMode = null;
         isMultiSelectMode = false;
         selectedItems = new ArrayList();
         // The rebind must come after isMultiSelectMode is false and selectedItems is empty,
         // otherwise rows would redraw with their checkboxes.
         fragment.refreshVisibleItems();

         fragment.onUserVisibleChanged(true);


         if (footerView!=null) {
            footerView.setVisibility(View.VISIBLE);
         }

         if (headerView!=null) {
            headerView.setVisibility(View.VISIBLE);
         }


         try {
           if (fragment.fabPlayAll !=null) {
              // The floating play-all button comes back only when the all-screens preference is on
              // or this is the plain song list, matching where it is shown in the first place.
              if (AppPreferences.getInstance(context).isPlayButtonAllScreen() || tabType.equals(TabType.tabMusicasNormal)) {
                 fragment.fabPlayAll.show();

              }
           }
         }
         catch (Exception ex) {
           app.helpers.AppUtils.logError(true,ex,context);
         }

      }

      // Promotes play, add to queue and add to playlist to always-visible buttons each time the
      // menu is prepared.
      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         //guardo o valores iniciais
         MenuItem menuPlay = menu.findItem(R.id.menu_options_multi_select_action_bar_play);
         MenuItem menuAddQueue = menu.findItem(R.id.menu_options_multi_select_action_bar_addqueue);
         MenuItem menuAddPlaylist = menu.findItem(R.id.menu_options_multi_select_action_bar_addplaylist);

         //seto pra aparecer como ação
         menuPlay.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         menuAddQueue.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         menuAddPlaylist.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


         //condição para aparecer o botão
         if (playlistId != null) {
            // Inside a playlist, "remove from playlist" takes the visible slot and
            // delete-from-device moves to the overflow. Outside a playlist the remove entry keeps
            // its menu default and delete stays on the bar.
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete_from_playlist).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete_from_playlist).setVisible(true);
         }
         else
         {
            menu.findItem(R.id.menu_options_multi_select_action_bar_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         return true;
      }
   };

   /**
    * Debounce timestamp shared by startPlayback and the row click listener. It is reset to 0 when
    * the background task finishes, so the next action is not blocked once the previous one is
    * done.
    */
   public long lastActionTime;

   private void startPlayback(final PlayAction action, final String itemId, final int position) {

      // Example: an action at 10000 ms followed by a tap at 11500 ms gives a diff of 1500, which
      // is 2000 or less, so the second action is dropped. After finishLoading sets lastActionTime
      // to 0, the diff equals the current time and passes.
      long diff = System.currentTimeMillis() - lastActionTime;

      if (diff <= 2000L) {
         return;
      }
      lastActionTime = System.currentTimeMillis();

      try {
         // Shows the main screen's scan spinner while ids are being gathered, but only on the
         // plain song list and not on SDK 24. A missing view is caught and logged.
         if (tabType.equals(TabType.tabMusicasNormal) && Build.VERSION.SDK_INT != 24) {
            hostActivity.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.VISIBLE);
         }
      }
      catch (Exception ex) {
         app.helpers.AppUtils.logError(true,ex,context);
      }

      //segundo plano
      new AsyncTask() {

         @Override
         protected Object doInBackground(Object[] params) {

            // The three arguments arrive through executeOnExecutor's varargs as Objects and are
            // cast back here. The position autoboxes to Integer on the way in.
            PlayAction action = (PlayAction) params[0];
            String itemId = (String) params[1];
            int position = (int) params[2];

            ArrayList itemIds = new ArrayList();

            // A single "add to queue" from a row menu sends just the tapped id.
            if (action.equals(PlayAction.AddToQueue)) {
               itemIds.add(itemId);
            }

            else if (action.equals(PlayAction.AddSelectedItensToQueue) || action.equals(PlayAction.PlaySelectedItens) || action.equals(PlayAction.PlaySelectedItensWithShuffle)) {

               // Selection actions take ID_FILE from every selected map and record each id as a
               // recent music entry before playing or queueing.
               itemIds = AppUtils.extractColumn(selectedItems, "ID_FILE");

               if (itemIds != null && itemIds.size() > 0) {
                  for (int x = 0; x < itemIds.size(); x++) {
                     database.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), (String) itemIds.get(x), null);
                  }
               }

            }
            else if (action.equals(PlayAction.PlayItem) || action.equals(PlayAction.PlayItemDontShowFullPlayer) || action.equals(PlayAction.PlayAllButton) || action.equals(PlayAction.PlayAllButtonWithShuffle)) {
               // Single-row play and the play-all buttons both use every id of the active list, so
               // tapping one row plays the whole list starting at that row.
               itemIds = getSelectedIds();
            }

            //sai se ids é nulo ou vazio
            if (itemIds == null || itemIds.size() == 0) {
               // With nothing to play, an error toast is posted to the UI thread and the task
               // ends. onPostExecute still runs, so the debounce and spinner are reset.
               hostActivity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     Toaster.error(context, R.string.msg_no_playlist, Toast.LENGTH_SHORT).show();
                  }
               });
               //encerro execução do resto do código.
               return null;
            }

            // For single-row actions, only the tapped id goes into recents.
            if (action.equals(PlayAction.AddToQueue) || action.equals(PlayAction.PlayItem) || action.equals(PlayAction.PlayItemDontShowFullPlayer)) {
               database.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), itemId, null);
            }

            // Play-all records the container instead of the songs: the album (with its subtitle)
            // for the three album-based tabs, the folder path in folder mode, or the playlist id.
            // Other tabs record nothing.
            if (action.equals(PlayAction.PlayAllButton) || action.equals(PlayAction.PlayAllButtonWithShuffle)) {

               if (tabType.equals(TabType.TabAlbunsNormal) || tabType.equals(TabType.TabAlbunsFromArtist) || tabType.equals(TabType.TabAlbunsFromGeneros)) {
                  database.addRecent(String.valueOf(MusicDatabase.MediaKind.Album.ordinal()), albumId, albumSubtitle);
               }
               else if (tabType.equals(TabType.TabPastas)) {
                  database.addRecent(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()), folderPath, null);
               }
               else if (tabType.equals(TabType.TabPlaylist)) {
                  database.addRecent(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal()), playlistId, null);

               }
            }

            // Final copy so the UI-thread runnable can capture the list built above.
            final ArrayList iIds = itemIds;

            // Intents, EventBus posts and finishing the action mode happen on the UI thread, after
            // the background thread has done the database writes.
            hostActivity.runOnUiThread(new Runnable() {
               @Override
               public void run() {

                  // Queue additions go to the playback service as an EventBus command with
                  // position 0 and do not open the player screen.
                  if (action.equals(PlayAction.AddSelectedItensToQueue) || action.equals(PlayAction.AddToQueue)) {
                     Bundle bundle = new Bundle();
                     bundle.putStringArrayList("lista_ids", iIds);
                     bundle.putInt("position_clicked", 0);
                     EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, bundle));
                  }
                  else {
                     // Start index chosen per action. For example, PlayItem on row 4 gives 4,
                     // plain play-all starts at 0, and a shuffled list of 9 ids starts at 9/2 = 4
                     // (10 ids start at 5).
                     int iPos = 0;

                     //salvo a real quando não é a primeira musica
                     if (action.equals(PlayAction.PlayItem) || action.equals(PlayAction.PlayItemDontShowFullPlayer)) {
                        iPos = position;
                     }

                     if (action.equals(PlayAction.PlayAllButton)) {
                        iPos = 0;
                        
                     }
                     if (action.equals(PlayAction.PlayAllButtonWithShuffle) || action.equals(PlayAction.PlaySelectedItensWithShuffle)) {
                        iPos = iIds.size() / 2;
                     }

                     if (action.equals(PlayAction.PlayItemDontShowFullPlayer)) {
                        // "Play" from the row menu starts the music service with a new playlist
                        // without opening the full-screen player.
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("lista_ids", iIds);
                        bundle.putInt("position_clicked",iPos);
                        bundle.putString("_CallScreen_","Musicas ponto 3");
                        AppUtils.startMusicService(context,bundle, BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist,hostActivity.getClass().getName(), AppUtils.SetAction.Add);
                     }
                     else {
                        // Every other play action opens the full-screen player with the id list
                        // and start index. Shuffle actions also set the extra that turns shuffle
                        // on for the new list.
                        Intent intent = new Intent(context, FullScreenPlayerActivity.class);

                        intent.putExtra("lista_ids", iIds);
                        intent.putExtra("_CallScreen_","Musicas ponto 2");
                        intent.putExtra("position_clicked", iPos);
                        if (action.equals(PlayAction.PlayAllButtonWithShuffle) || action.equals(PlayAction.PlaySelectedItensWithShuffle)) {
                           intent.putExtra("LigarShuffleNovaLista",true);
                        }
                        context.startActivity(intent);
                     }

                     // Ad check after a new playlist is started, skipped for queue additions.
                     AppUtils.showAdIfAllowed(hostActivity, -1, AppUtils.AdAction.NovaPlaylist);

                  }

                  String AdAction = null;
                  if (genreId != null) {
                     AdAction = "Music, one music from genre";
                  } else if (folderPath != null) {
                     AdAction = "Music, one music from button folder";
                  } else if (artistId != null) {
                     AdAction = "Music, one music from button artist";
                  } else if (playlistId != null) {
                     AdAction = "Music, one music from button Playlist";
                  } else if (albumId != null && artistId == null && genreId == null && playlistId == null) {
                     AdAction = "Music, one music from button album";
                  }

                  if (AdAction != null && AdAction.length() > 90) {
                     AdAction = AdAction.substring(0, 90);
                  }

                  // Closing the selection bar after any action fires onDestroyActionMode, which
                  // clears selectedItems. That is why the selection ids were copied out before
                  // this point.
                  if (actionMode != null) {
                     actionMode.finish();
                  }
               }
            });

            return null;
         }

         // Runs from onPostExecute on the UI thread. It clears the debounce timestamp and hides
         // the spinner on the plain song list.
         protected void finishLoading(Void result) {
           lastActionTime = 0;
           try {
              if (tabType.equals(TabType.tabMusicasNormal)) {
                 hostActivity.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.GONE);
              }
           }
           catch (Exception ex) {
              app.helpers.AppUtils.logError(true,ex,context);
           }
            super.onPostExecute(result);
         }

         @Override
         protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread once doInBackground returns null, and hands off
            // to finishLoading.
            finishLoading((Void) result);
         }
      }.executeOnExecutor(new Executor() {
         // Each call gets its own new thread at maximum priority instead of AsyncTask's shared
         // pool, so one playback request never waits behind another queued task.
         @Override
         public void execute(Runnable command) {
            Thread thread = new Thread(command);
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
         }
      }, action, itemId, position);
   }

   /**
    * Called after every per-item result. Nothing is shown until successes plus failures reach the
    * batch size. Example with total 3: two successes stay silent, then a failure gives ok 2 and
    * fail 1, which shows the partial-error toast and closes the selection bar.
    */
   private void showDeleteResult(Context context, int total) {

      if (total == deleteFailCount + deleteOkCount) {

         // All failed gives the error toast, all succeeded gives the done toast, and a mix gives
         // the partial toast, since the third branch is reached only with at least one failure.
         if (deleteOkCount == 0 && deleteFailCount > 0) {
            Toaster.error(context, R.string.msg_error_delete_file, Toast.LENGTH_SHORT).show();
         } else if (deleteOkCount > 0 && deleteFailCount == 0) {
            Toaster.success(context, R.string.msg_done, Toast.LENGTH_SHORT).show();

         } else if (deleteOkCount > 0 && deleteFailCount >= 0) {
            Toaster.error(context, R.string.msg_error_delete_partial, Toast.LENGTH_SHORT).show();

         }
         if (actionMode != null)
            actionMode.finish();
      }
   }

   /**
    * Writes the current order of playlistItems to the database as a list of _ID values. It is
    * called on finger release after a drag, and does nothing outside a stored playlist.
    */
   private void savePlaylistOrder() {
      if (playlistId == null || playlistId.equals("")) {
         return;
      }
      ArrayList ids = new ArrayList();
      for(int i = 0; i < playlistItems.size(); ++i) {
         ids.add(((HashMap) playlistItems.get(i)).get(MediaStore.Audio.Media._ID));
      }

      // playlistId must be numeric here, the same assumption the constructor makes when it loads
      // the playlist.
      database.updatePlaylistOrder(Integer.parseInt(playlistId), ids);
   }


   /**
    * What startPlayback should do. The "Selected" values read ids from selectedItems, PlayItem
    * values and the play-all buttons read the whole active list, and AddToQueue uses one given id.
    */
   public enum PlayAction {
      PlayItem, PlaySelectedItens, PlaySelectedItensWithShuffle, AddToQueue, AddSelectedItensToQueue,PlayItemDontShowFullPlayer,
      PlayAllButton,PlayAllButtonWithShuffle
   }

   /**
    * Set to true while the constructor builds rows. It is set back to false only on the empty
    * plain-song-list path.
    */
   public boolean isLoading;



   /**
    * Scope of this adapter, assigned exactly once per constructor branch.
    */
   private enum TabType {
      tabMusicasNormal, TabAlbunsNormal, TabAlbunsFromArtist, TabPastas, TabAlbunsFromGeneros, TabPlaylist,tabNewsFiles,tabMostPlayed
   }

   /**
    * Only the two queue actions are accepted, and anything else returns without a dialog. For
    * AddToQueue the second argument is the single song id taken from the row's title tag.
    */
   private void showPlaylistPicker(PlayAction action, String idPlayList) {

      ArrayList itemIds = new ArrayList();

      if (action.equals(PlayAction.AddToQueue)) {
         itemIds.add(idPlayList);
      }
      else if (action.equals(PlayAction.AddSelectedItensToQueue)) {
         itemIds = AppUtils.extractColumn(selectedItems, "ID_FILE");

      }
      else {
         return;
      }

      // The dialog is given the collected ids. The selection bar is closed right after it is
      // shown, which empties selectedItems.
      new PlaylistPickerDialog(context, itemIds, null);
      if (actionMode != null)
         actionMode.finish();
   }

   /**
    * Both counters are reset before a new batch so that showDeleteResult compares only this
    * batch's results with its size.
    */
   private void deleteFiles(ArrayList items) {
      deleteFailCount = 0;
      deleteOkCount = 0;

      if (android.os.Build.VERSION.SDK_INT >= 30) {
         //faço multi seleção aqui
         ArrayList idsItens = new ArrayList();

         // On API 30 and up, the ids are gathered as longs and handed to MediaFileDeleter in one
         // request. One item that fails the video check aborts the whole batch with a toast before
         // anything is deleted.
         for (int counter = 0; counter < items.size(); counter++) {
            String path = (String) ((HashMap) items.get(counter)).get("ID_FILE");

            if (MediaFileDeleter.isScopedVideoPath(path)) {
               Toaster.error(context, R.string.notforvideo, Toast.LENGTH_SHORT).show();
               app.helpers.AppUtils.logError(true,new Exception("Use Video"),hostActivity);
               return;
            }

            // ID_FILE must parse as a long here. Video ids carry a "v" prefix and would not parse,
            // which is why the check above comes first.
            idsItens.add(Long.parseLong(path));
         }
         new MediaFileDeleter(context, hostActivity, null, null, false, false, fragment, idsItens);
      }
      else {
         // Below API 30, the deleter gets a listener wrapping this adapter and the selection maps,
         // and its results come back through handleDeleteResults.
         new MediaFileDeleter(context, new SongQueueListener(this,items));
      }
   }

   /**
    * Receives deleter results as a list of Long media ids. On success the media cache is updated,
    * then each id is removed from the list. On failure each id counts as one failure. Every call
    * passes the list size as the total, so the summary toast appears only after the last id is
    * counted.
    */
   public void handleDeleteResults(ArrayList models, boolean success) {
      if (success)
         MediaCacheUpdater.removeSongs(context, models);
      for (Long mediaId : (ArrayList<Long>) models) {
         if (success) {
            removeItem(String.valueOf(mediaId),models.size());
         }
         else {
            onDeleteFailed(models.size());
         }
      }
   }

   /**
    * Called when the deletion of the current item has failed.
    */
   final void onDeleteFailed(int total) {
      // Adds one failure and lets showDeleteResult decide whether the batch is complete.
      deleteFailCount++;
      showDeleteResult(context, total);
   }

   /**
    * Removes a deleted item from the shown list and reports the result once all items are done.
    */
   final void removeItem(String idSong,int total) {

      // The index is looked up in the list that matches the mode, using the _ID value. -1 means
      // the id is not shown here.
      int countItem = -1;

      if (isFolderMode) {
         countItem = app.helpers.AppUtils.indexOfString(folderItems, idSong, MediaStore.Audio.Media._ID);

         if (countItem != -1) {
            folderItems.remove(countItem);
         }
      }
      else if (playlistId != null) {
         // In a playlist, the deleted song is also dropped from the stored playlist so it does not
         // come back on the next load.
         countItem = app.helpers.AppUtils.indexOfString(playlistItems, idSong, MediaStore.Audio.Media._ID);

         if (countItem != -1) {
            database.removeFromPlaylist(idSong, playlistId, false);
            playlistItems.remove(countItem);
         }
      }
      else {
         countItem = app.helpers.AppUtils.indexOfString(mainItems, idSong, MediaStore.Audio.Media._ID);

         if (countItem != -1) {
            mainItems.remove(countItem);
         }
      }

      // Only a found row changes the count and the success tally. notifyItemRangeChanged rebinds
      // the rows after the removed one so their adapter positions, which are used as ID_ADAPTER
      // keys and in the menus, are up to date.
      if (countItem != -1) {
         itemCount--;
         notifyItemRemoved(countItem);
         notifyItemRangeChanged(countItem, itemCount);
         deleteOkCount++;
      }
      showDeleteResult(context, total);
   }

   private void deleteFromPlaylist(ArrayList items) {

      // For each id: remove it from the stored playlist, find its row by _ID, remove the row and
      // notify. itemCount is resynced from the list size on every pass, so it matches after any
      // number of removals.
      for(int i = 0; i < items.size(); ++i)
      {
         database.removeFromPlaylist((String)items.get(i), playlistId, false);
         int position = app.helpers.AppUtils.indexOfString(playlistItems, (String)items.get(i), MediaStore.Audio.Media._ID);
         playlistItems.remove(position);
         itemCount = playlistItems.size();
         notifyItemRemoved(position);
         notifyItemRangeChanged(position, playlistItems.size());
      }
      // One success toast for the whole batch, then the selection bar closes if it was open.
      Toaster.success(context, R.string.msg_no_delete_sucess, Toast.LENGTH_SHORT).show();
      if (actionMode!=null)
         actionMode.finish();
   }

   public void updateSelectedImage(String pathNovaImagem) {
      // With no remembered holder there is nowhere to put the image, so the user gets an error
      // toast unless the activity is finishing.
      if (selectedHolder == null) {
         if (hostActivity!= null && !hostActivity.isFinishing()) {
            Toaster.error(hostActivity, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
         }
         return;
      }

      // runFromMain true makes replaceImage show the success notice at once instead of waiting for
      // the image load callback.
      selectedHolder.replaceImage(pathNovaImagem, true);
   }

   public void dismissEditor() {
      // Saves through the editor created by the row's edit menu entry.
      metadataEditor.save();
   }

   private void bindItem(final MusicViewHolder holder, int position) {
      String title = null;
      String duration = null;
      String artist = null;
      String id = null;
      String data = null;
      String couverID = null;

      // Records the bound position and the total for crash reports, for example "Music Frag, Last
      // Pos-Tot12-40".
      AppUtils.setScreenName("Music Frag, Last Pos-Tot" + position + "-" + itemCount);


      // A null holder is possible when onCreateViewHolder failed to inflate a layout.
      if (holder == null) {
         return;
      }
      else {
         // In folder mode the cover id comes straight from the folder map, and the tab-specific
         // block below leaves it alone.
         if (isFolderMode) {
            final HashMap singleData = (HashMap) folderItems.get(position);
            title = (String) singleData.get(MediaStore.Audio.Media.TITLE);
            artist = (String) singleData.get(MediaStore.Audio.Media.ARTIST);
            duration = (String) singleData.get(MediaStore.Audio.Media.DURATION);
            id = (String) singleData.get(MediaStore.Audio.Media._ID);
            data = (String) singleData.get(MediaStore.Audio.Media.DATA);
            couverID = (String) singleData.get(MediaStore.Audio.Media.ALBUM_ID);
         }
         else if (playlistId != null || tabType.equals(TabType.tabMostPlayed)) {
            // Playlist and most-played rows come from playlistItems. Their cover id is filled in
            // by the tab-specific block below.
            HashMap singleData = (HashMap) playlistItems.get(position);
            title = (String) singleData.get(MediaStore.Audio.Media.TITLE);
            artist = (String) singleData.get(MediaStore.Audio.Media.ARTIST);
            duration = (String) singleData.get(MediaStore.Audio.Media.DURATION);
            id = (String) singleData.get(MediaStore.Audio.Media._ID);
            data = (String) singleData.get(MediaStore.Audio.Media.DATA);

            if (playlistId!= null) {
               // Only real playlists show the drag handle. ACTION_DOWN starts the drag and sets
               // isTouching, so the RecyclerView's ACTION_UP listener from the constructor saves
               // the order when the finger lifts.
               holder.getReorderIcon().setVisibility(View.VISIBLE);

               holder.getReorderIcon().setOnTouchListener(new View.OnTouchListener() {
                  @Override
                  public boolean onTouch(View view, MotionEvent motionEvent) {
                     if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        isTouching = true;
                        dragListener.startDrag(holder);
                     }
                     // Returning false leaves the event to other listeners, so the drag helper and
                     // the list still see it.
                     return false;
                  }
               });

            }


         }

         else {
            title = (String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.TITLE);
            artist = (String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.ARTIST);
            duration = (String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.DURATION);
            id = (String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media._ID);
            data = (String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.DATA);

         }
      }

      // For these tabs the holder also stores artist and album ids and names, which the row menu
      // uses for "open album" and "open artist". Playlist and most-played read them from
      // playlistItems, the song and new-files tabs from mainItems. Other tabs only set the cover
      // id.
      if (tabType.equals(TabType.tabNewsFiles) || tabType.equals(TabType.tabMusicasNormal) ||
            tabType.equals(TabType.TabPlaylist) || tabType.equals(TabType.tabMostPlayed)) {

         if (tabType.equals(TabType.TabPlaylist) || tabType.equals(TabType.tabMostPlayed)) {
            holder.setArtistId((String) ((HashMap) (playlistItems.get(position))).get(MediaStore.Audio.Media.ARTIST_ID));
            holder.setArtistName((String) ((HashMap) (playlistItems.get(position))).get(MediaStore.Audio.Media.ARTIST));
            holder.setAlbumId((String) ((HashMap) (playlistItems.get(position))).get(MediaStore.Audio.Media.ALBUM_ID));
            holder.setAlbumName((String) ((HashMap) (playlistItems.get(position))).get(MediaStore.Audio.Media.ALBUM));
            couverID = (String) ((HashMap) (playlistItems.get(position))).get(MediaStore.Audio.Media.ALBUM_ID);
         }
         else {
            holder.setArtistId((String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.ARTIST_ID));
            holder.setArtistName((String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.ARTIST));
            holder.setAlbumId((String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.ALBUM_ID));
            holder.setAlbumName((String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.ALBUM));
            couverID = (String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.ALBUM_ID);
         }

      }
      else if (!isFolderMode){
         // Album, artist and genre lists take only the cover id. In folder mode the value set
         // earlier is kept.
         couverID = (String) ((HashMap) (mainItems.get(position))).get(MediaStore.Audio.Media.ALBUM_ID);
      }

      // The path is kept on the holder for the menu actions, deletion maps and the cover rename in
      // replaceImage.
      holder.setFilePath(data);

      holder.getTitleView().setText(title);
      // The title tag holds the media id, "v"-prefixed for videos. Click, menu and selection
      // handlers read the id back from this tag, so it must be set on every bind.
      holder.getTitleView().setTag(id);
      holder.getTitleView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
      holder.getTitleView().setAlpha(AppUtils.alphaHigh);
      holder.getArtistView().setText(artist);
      holder.getArtistView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
      holder.getArtistView().setAlpha(AppUtils.alphaFactor);
      holder.getDurationView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
      holder.getDurationView().setAlpha(AppUtils.alphaFactor);
      // Duration is a millisecond string. A null or non-numeric value throws inside the try, and
      // the view keeps whatever text it had.
      try {
         holder.getDurationView().setText(TimeFormatter.formatMillis(Long.parseLong(duration)));
      } catch (Exception e) {

      }

      // Redraws the checkbox or options icon for this row's current adapter position.
      holder.updateSelectionState();

      holder.getPlayingIndicator().setIndicatorColor(hostActivity.getResources().getColor(AppUtils.accentLightColor));

      // The row whose id equals the fragment's selectedId gets the accent title color. Its playing
      // animation runs only when selectedState equals 3, and every other row is drawn plainly with
      // the indicator hidden.
      if (fragment.selectedId != null && fragment.selectedId.equals(id) ) {
         holder.getTitleView().setTextColor(hostActivity.getResources().getColor(AppUtils.accentLightColor));
         if (fragment.selectedState == 3) {
            holder.getPlayingIndicator().show();
         }
         else {
            holder.getPlayingIndicator().hide();
         }
      }
      else
      {
         holder.getTitleView().setTextColor(hostActivity.getResources().getColor(AppUtils.whiteColor));
         holder.getPlayingIndicator().hide();
      }

      // Gives the indicator a tag built from the id, for example id 42 gives
      // "AnimationSelected42".
      holder.getPlayingIndicator().setTag("AnimationSelected" + id);

      // Cover loading is handed to the fragment's batch manager along with the path, cover id,
      // media id, position and list size.
      fragment.getBatchManager().loadSongArt(data, couverID, id, holder.getCoverImage(),position, imageSize, getItemCount());


   }

   /**
    * An empty string means the fast scroller shows no section label for any position.
    */
   @Override
   public String getSectionName(int position) {
      return "";
   }


   @Override
   public void onSizeChanged(int size) {

   }


   /**
    * Entry point for the play-all buttons. PlayAllButton and PlayAllButtonWithShuffle read the
    * whole active list, so the null id and position 0 are not used.
    */
   public void playAction(PlayAction action) {
      startPlayback(action, null, 0);
   }

   /**
    * Called for each step of a drag: the two rows are swapped in playlistItems and the move is
    * animated. Outside a playlist, or when the swap throws, it returns false. The new order is
    * persisted later by savePlaylistOrder on finger release.
    */
   @Override
   public boolean canFit(int origin, int taget) {

      boolean canComplete = false;
      try {
         if (playlistId != null && !playlistId.equals("")) {
            Collections.swap(playlistItems, origin, taget);
            notifyItemMoved(origin, taget);
            canComplete = true;
         }
      }
      catch (Exception ex) {
         canComplete = false;
      }
      return canComplete;
   }


   /**
    * Collects every _ID of the active list, chosen the same way as in bindItem. Video ids are kept
    * only when the preference allows them. Example: "12", "v5", "30" with videos off gives "12",
    * "30". A list that was never built gives null, which startPlayback treats as empty.
    */
   private ArrayList getSelectedIds() {
      Boolean includeVideos = preferences.isShowVideoFiles();

      ArrayList itemIds = new ArrayList();

      if (isFolderMode) {
         if (folderItems == null) {
            return null;
         }
         for (int x = 0; x <= folderItems.size() - 1; x++) {
            String itemId = (String) ((HashMap) (folderItems.get(x))).get(MediaStore.Audio.Media._ID);
            if (itemId != null && (itemId.startsWith("v") == false || (itemId.startsWith("v") && includeVideos))) {
               itemIds.add(itemId);
            }
         }
      }
      else if (playlistId != null || tabType.equals(TabType.tabMostPlayed)) {
         if (playlistItems == null) {
            return null;
         }

         for (int x = 0; x <= playlistItems.size() - 1; x++) {
            String itemId = (String) ((HashMap) (playlistItems.get(x))).get(MediaStore.Audio.Media._ID);
            if (itemId != null && (itemId.startsWith("v") == false || (itemId.startsWith("v") && includeVideos))) {
               itemIds.add(itemId);
            }
         }
      }
      else {

         if (mainItems == null) {
            return null;
         }
         for (int x = 0; x <= mainItems.size() - 1; x++) {
            String itemId = (String) ((HashMap) (mainItems.get(x))).get(MediaStore.Audio.Media._ID);
            if (itemId != null && (itemId.startsWith("v") == false || (itemId.startsWith("v") && includeVideos))) {
               itemIds.add(itemId);
            }
         }
      }

      return itemIds;

   }

   /**
    * Returns the maintained counter rather than a list size. It must be updated together with
    * every list change.
    */
   @Override
   public int getItemCount() {
      return itemCount;
   }

   /**
    * Every holder comes from onCreateViewHolder, so the cast holds.
    */
   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItem((MusicViewHolder) holder, position);
   }




   //chama o layout que será repetido
   @Override
   public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      // The row is inflated with a null parent. If that throws, View.inflate with the adapter's
      // context is tried. If both fail, null is returned after logging.
      View view = null;

      try {
         view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tab_musicas, null);
      } catch (Exception ex) {
         try {
            view = View.inflate(context, R.layout.fragment_tab_musicas, null);
         } catch (Exception exx) {
            app.helpers.AppUtils.logError(true,exx,context);
            return null;
         }
      }

      return new MusicViewHolder(view);
   }


   /**
    * Inner class, so its listeners read and change the adapter's selection state, debounce
    * timestamp and lists directly.
    */
   public class MusicViewHolder extends RecyclerView.ViewHolder  {
      private final TextView titleView;
      private final TextView artistView;
      private final TextView durationView;
      private final ImageView reorderIcon;
      private final SimpleDraweeView coverImage;
      private RelativeLayout mainContainer;
      private final CardView cardView;
      private final ImageView optionsIcon;
      private AVLoadingIndicatorView playingIndicator;
      private String albumId;
      private String albumName;
      private String artistId;
      private String artistName;
      private String filePath;
      private View itemView;
      //crio uma var para checar

      private Boolean isImageChanging = false;


      public MusicViewHolder(final View view) {

         super(view);

         itemView = view;


         //eventos do click normal
         view.setOnClickListener(new View.OnClickListener() {
            // A tap within two seconds of a playback start is ignored, even in selection mode. In
            // selection mode the tap toggles the row, otherwise it plays the whole list from this
            // row.
            @Override
            public void onClick(View view) {

               long diff = System.currentTimeMillis() - lastActionTime;

               if (diff <= 2000L) {
                  return;
               }

               if (isMultiSelectMode) {
                  toggleSelection(getTitleView().getTag().toString(), getFilePath());
               }
               else {
                     int pos = getAdapterPosition();

                     // NO_POSITION means the holder is not currently bound to an adapter position,
                     // so there is no index to play from.
                     if (pos == RecyclerView.NO_POSITION)
                        return;

                     startPlayback(PlayAction.PlayItem, getTitleView().getTag().toString(), pos);
                  }
            }
         });

         // Starts selection mode. The action mode, an empty selection and the fragment visibility
         // change are set up only when no mode is open, and later long presses just toggle rows.
         view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               isMultiSelectMode = true;
               if (actionMode == null) {
                  actionMode = hostActivity.startActionMode(actionModeCallback);
                  selectedItems = new ArrayList();
                  fragment.onUserVisibleChanged(false);
                  fragment.refreshVisibleItems();
               }

               try {
                  // The footer exists only when the host is the song-list activity. Any other host
                  // makes the cast throw, which is swallowed.
                  footerView = ((tabMusicasAsActivity)fragment.getActivity()).playAllButton;
                  footerView.setVisibility(View.INVISIBLE);
               }
               catch (Exception ex){
                  //aqui não é tab musicas
               }


              try {
                 //Oculto o botão de tocar todas
                 if (fragment.fabPlayAll != null) {
                    fragment.fabPlayAll.hide();
                 }
              }
              catch (Exception ex) {
                app.helpers.AppUtils.logError(true,ex,context);
              }


               // The pressed row becomes the first selected item, or is toggled when the mode was
               // already open.
               toggleSelection(getTitleView().getTag().toString(), getFilePath());


               // Returning true consumes the long press so the normal click does not fire as well.
               return true;
            }
         });

         titleView = (TextView)view.findViewById(R.id.fragment_tab_musicas_nome_musica);
         artistView = (TextView)view.findViewById(R.id.fragment_tab_musicas_artista_musica);
         durationView = (TextView)view.findViewById(R.id.fragment_tab_musicas_duracao_musica);
         reorderIcon = (ImageView)view.findViewById(R.id.fragment_tab_musicas_img_reorder_icon);
         // Tints the drag handle with the color held in AppUtils.listOffset.
         reorderIcon.setImageTintList(ColorStateList.valueOf(AppUtils.listOffset));

         coverImage = (SimpleDraweeView) view.findViewById(R.id.fragment_tab_musicas_img_musica);
         mainContainer = (RelativeLayout)view.findViewById(R.id.fragment_tab_musicas_conatiner_principal);

         cardView = (CardView)view.findViewById(R.id.fragment_tab_musicas_card_view);

         //alfa
         if (AppUtils.adCountA != 0) {
            // When AppUtils.adCountA is non-zero it is used as a color resource for the card
            // background, and the card is made fully opaque.
            cardView.setAlpha(1.0f);
            cardView.setBackgroundColor(hostActivity.getResources().getColor(AppUtils.adCountA));
         }

         playingIndicator = (AVLoadingIndicatorView)view.findViewById(R.id.fragment_tab_musicas_playing_indicator);
         optionsIcon = (ImageView)view.findViewById(R.id.fragment_tab_musicas_options_icon);

         //eventos de click do menu
         optionsIcon.setOnClickListener(new View.OnClickListener() {
            // In selection mode the options icon acts as the row's checkbox. Otherwise it builds
            // and shows the row's popup menu.
            @Override
            public void onClick(View v) {

               if (isMultiSelectMode) {

                  toggleSelection(getTitleView().getTag().toString(), getFilePath());
               } else {
                  PopupMenu popup = new PopupMenu(context, v);
                  popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                     public boolean onMenuItemClick(MenuItem item) {

                        // With no context nothing can be done, but the click is still reported as
                        // handled.
                        if (context == null) {
                           return true;
                        }

                        int i = item.getItemId();
                        if (i == R.id.menu_options_file_play) {
                           // "Play" starts the service without opening the full player, beginning
                           // the whole list at this row.
                           startPlayback(PlayAction.PlayItemDontShowFullPlayer, getTitleView().getTag().toString(), getAdapterPosition());

                           return true;

                        } else if (i == R.id.menu_options_file_add_fila) {
                           startPlayback(PlayAction.AddToQueue, getTitleView().getTag().toString(), getAdapterPosition());
                           return true;

                        } else if (i == R.id.menu_options_file_add_playlist) {
                           showPlaylistPicker(PlayAction.AddToQueue, getTitleView().getTag().toString());
                           return true;

                        } else if (i == R.id.menu_options_file_edit) {
                           // Videos cannot be tag-edited, so a video id stops here with a toast
                           // and a logged error.
                           if (MediaFileDeleter.isScopedVideoPath(getTitleView().getTag().toString())) {
                              Toaster.error(hostActivity, R.string.notforvideo, Toast.LENGTH_SHORT).show();
                              app.helpers.AppUtils.logError(true,new Exception("Use Video"),hostActivity);

                              return true;
                           }

                           // The editor gets the same list that bindItem reads in this mode, with
                           // the row position passed twice, along with the adapter itself and
                           // scanListener.
                           if (isFolderMode) {
                              metadataEditor = new TagEditorDialog(hostActivity, fragment, Long.parseLong(getTitleView().getTag().toString()), getFilePath(), folderItems, getAdapterPosition(), getAdapterPosition(), MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, TabMusicasAdapter.this, null, null, scanListener, null);
                           } else if (playlistId == null && !tabType.equals(TabType.tabMostPlayed)) {
                              metadataEditor = new TagEditorDialog(hostActivity, fragment, Long.parseLong(getTitleView().getTag().toString()), getFilePath(), mainItems, getAdapterPosition(), getAdapterPosition(), MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, TabMusicasAdapter.this, null, null, scanListener, null);
                           } else {
                              metadataEditor = new TagEditorDialog(hostActivity, fragment, Long.parseLong(getTitleView().getTag().toString()), getFilePath(), playlistItems, getAdapterPosition(), getAdapterPosition(), MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, TabMusicasAdapter.this, null, null, scanListener, null);
                           }

                           return true;

                        } else if (i == R.id.menu_options_file_edit_img) {
                           String artistName = getArtistView().getText().toString();
                           String albumName = getAlbumName();
                           String musicName = getTitleView().getText().toString();
                           // The holder is remembered so that updateSelectedImage can apply an
                           // image that arrives later, while the picker's own callback replaces
                           // the image without the immediate notice.
                           selectedHolder = MusicViewHolder.this;

                           ImagePickerDialog selectorCujoRetornoDenovoNaClasse = new ImagePickerDialog();
                           selectorCujoRetornoDenovoNaClasse.showFromSongs(fragment, albumName, artistName, musicName, new ImagePickerDialog.PathCallback() {
                              @Override public void onPathSelected(String path) { replaceImage(path, false); }
                           });
                           return true;

                        } else if (i == R.id.menu_options_delete_item_playlist) {
                           // Removes only this row's id from the playlist, using the same path as
                           // the selection bar action.
                           ArrayList iSelecteds = new ArrayList();
                           iSelecteds.add(getTitleView().getTag().toString());
                           deleteFromPlaylist(iSelecteds);
                           return true;

                        } else if (i == R.id.menu_options_file_set_as_ringtone) {
                           new RingtoneSetter(hostActivity,fragment,getFilePath(), RingtoneSetter.TYPE_RINGTONE, getTitleView().getText().toString());
                           return true;

                        } else if (i == R.id.menu_options_file_delete_from_device) {
                           // Builds one map in the same shape as selectedItems entries so that
                           // deleteFiles handles a single row and a selection the same way.
                           HashMap fileItem = new HashMap();
                           fileItem.put("ID_ADAPTER", String.valueOf(getAdapterPosition()));
                           fileItem.put("ID_FILE", getTitleView().getTag().toString());
                           fileItem.put("URL_FILE", getFilePath());
                           ArrayList<HashMap> list = new ArrayList<>();
                           list.add(fileItem);
                           deleteFiles(list);
                           return true;

                        } else if (i == R.id.menu_options_open_album_from_file) {

                           // Videos have no MediaStore album id, since video rows store the album
                           // name as their album id. So the video file itself is the image source
                           // and the id gets a "v" prefix. For audio, the album art path is looked
                           // up in the Albums table by the album id.
                           boolean isVideo = false;
                           if (getTitleView().getTag() != null) {
                              if (getTitleView().getTag().toString().startsWith("v")) {
                                 isVideo = true;
                              }
                           }
                           String idAlbum = getAlbumId();
                           String pathImage = "";
                           Cursor cursor = null;
                           try {
                              if (isVideo) {
                                 pathImage = getFilePath();
                                 idAlbum = "v"+ idAlbum;
                              }
                              else {
                                 final String[] mProjectionImg = {MediaStore.Audio.Albums.ALBUM_ART};
                                 String mAlbumSelectionImg = MediaStore.Audio.Media._ID + " = ?";
                                 String[] mAlbumSelectionArgsImg = {getAlbumId()};
                                 cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, mProjectionImg, mAlbumSelectionImg, mAlbumSelectionArgsImg, null);
                                 if (cursor != null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    pathImage = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                                 }

                                 if (cursor != null)
                                    cursor.close();
                              }

                              // The image cache manager gets the id and the path found above.
                              // Whatever it returns is passed to the album screen.
                              pathImage = fragment.getImageCacheManager().findAlbumArt(idAlbum,pathImage);

                           } catch (Exception ex) {
                              app.helpers.AppUtils.logError(true,ex,context);
                           }

                           // Opens the album screen with the id, image size, art path, titles, the
                           // calling-screen marker and the album name.
                           Intent intentAlbuns = new Intent(hostActivity, tabMusicasAsActivity.class);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.idAlbum.name(),idAlbum);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(),imageSize);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), pathImage);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getString(R.string.AlbumName) + ": " + getAlbumName());
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), getArtistName());
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Albuns_From_Albuns.name());
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.NomeAlbum.name(), getAlbumName());
                           context.startActivity(intentAlbuns);
                           return true;

                        } else if (i == R.id.menu_options_open_artist_from_file) {
                           // The artist id gets the same "v" prefix for videos. Video art is
                           // searched with the file path, audio art with the artist id and name
                           // only. Any lookup error falls back to an empty image path.
                           String idArtist = getArtistId();
                           String pathImage = "";

                           boolean isVideo = false;
                           if (getTitleView().getTag() != null) {
                              if (getTitleView().getTag().toString().startsWith("v")) {
                                 isVideo = true;
                              }
                           }

                           try {
                              if (isVideo) {
                                 idArtist = "v"+ idArtist;
                                 pathImage = fragment.getImageCacheManager().findArtistArt(idArtist,getArtistName(),getFilePath());
                              }
                              else {
                                 pathImage = fragment.getImageCacheManager().findArtistArt(idArtist,getArtistName(), null);
                              }
                           } catch (Exception ex) {
                              app.helpers.AppUtils.logError(true,ex,context);
                              pathImage = "";
                           }

                           // Opens the artist screen, marked as coming from the artists tab.
                           Intent intentArtista = new Intent(hostActivity, tabAlbunsAsActivity.class);
                           intentArtista.putExtra(tabAlbunsAsActivity.ExtraKey.TituloPrincipal.name(), context.getResources().getString(R.string.ArtistName) + ": " + getArtistName());
                           intentArtista.putExtra(tabAlbunsAsActivity.ExtraKey.TituloSecundario.name(), "");
                           intentArtista.putExtra(tabAlbunsAsActivity.ExtraKey.WidthImage.name(), imageSize);
                           intentArtista.putExtra(tabAlbunsAsActivity.ExtraKey.CaminhoImagem.name(), pathImage);
                           intentArtista.putExtra(tabAlbunsAsActivity.ExtraKey.idArtista.name(), idArtist);
                           intentArtista.putExtra(tabAlbunsAsActivity.ExtraKey.NomeArtista.name(), getArtistName());
                           intentArtista.putExtra(tabAlbunsAsActivity.ExtraKey.nomeClasseQChamou.name(),com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.tab_Artistas.name());
                           context.startActivity(intentArtista);
                           return true;

                        } else if (i == R.id.menu_options_file_share) {
                           // An ad check runs before the share dialog opens with this row's path,
                           // title and artist.
                           AppUtils.showAdIfAllowed(hostActivity, -1,AppUtils.AdAction.OutraAcaoComAds);
                           new SharePickerDialog(hostActivity, getFilePath(),getTitleView().getText().toString(),getArtistView().getText().toString());
                           return true;

                        } else if (i == R.id.menu_options_open_folder_from_file) {
                           // Works out the parent folder and its display name from the file path,
                           // looks up folder art in the database and opens the song list in folder
                           // mode.
                           String folderAdd = PathUtils.getFolderPath(getFilePath());
                           String folderName = PathUtils.getFolderName(folderAdd);
                           String pathImage = ArtworkLoader.findAlbumArtFromDatabase(hostActivity, folderName, folderAdd, database);

                           Intent intentAlbuns = new Intent(hostActivity, tabMusicasAsActivity.class);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Pastas.name());

                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getResources().getString(R.string.Folder) + ": " + folderName);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), "");

                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name(),folderAdd);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasDisplay.name(),folderName);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(),imageSize);
                           intentAlbuns.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), pathImage);
                           context.startActivity(intentAlbuns);
                           return true;

                        } else if (i == R.id.menu_options_file_video_player) {

                           // Opens the video-player dialog with this row's album, artist and
                           // title.
                           new LaunchOrDownloadDialog(hostActivity, getAlbumName(), getArtistName(), getTitleView().getText().toString());
                           return true;
                        }
                        // An unknown entry is left unhandled.
                        return false;
                     }
                  });
                  popup.inflate(R.menu.menu_options_file);
                  // Edit, ringtone, delete, image and video player entries show on every tab.
                  // Navigation and share show only on the tabs below, and remove-from-playlist
                  // only inside a playlist.
                  popup.getMenu().findItem(R.id.menu_options_file_edit).setVisible(true);
                  popup.getMenu().findItem(R.id.menu_options_file_video_player).setVisible(true);
                  popup.getMenu().findItem(R.id.menu_options_file_set_as_ringtone).setVisible(true);
                  popup.getMenu().findItem(R.id.menu_options_file_delete_from_device).setVisible(true);

                  popup.getMenu().findItem(R.id.menu_options_file_edit_img).setVisible(true);

                  //ações diferentes dependendo da tab

                  if (tabType.equals(TabType.tabNewsFiles) ||  tabType.equals(TabType.tabMusicasNormal) || tabType.equals(TabType.TabPlaylist) ||  tabType.equals(TabType.tabMostPlayed)) {
                     popup.getMenu().findItem(R.id.menu_options_open_album_from_file).setVisible(true);
                     popup.getMenu().findItem(R.id.menu_options_open_artist_from_file).setVisible(true);
                     popup.getMenu().findItem(R.id.menu_options_open_folder_from_file).setVisible(true);
                     popup.getMenu().findItem(R.id.menu_options_file_share).setVisible(true);
                  }

                  if (playlistId != null) {
                     popup.getMenu().findItem(R.id.menu_options_delete_item_playlist).setVisible(true);
                  }

                  // Forces icons to show in the popup, then tints every icon that exists with the
                  // accent color.
                  app.helpers.AppUtils.forceShowMenuIcons(popup);

                  for (int i = 0; i < popup.getMenu().size(); i++) {
                     if (popup.getMenu().getItem(i).getIcon() != null) {
                        popup.getMenu().getItem(i).getIcon().setColorFilter(hostActivity.getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                     }
                  }
                  try {
                     // Any exception while showing the popup is ignored.
                     popup.show();
                  } catch (Exception ex) {

                  }

               }
            }
         });

      }


      /**
       * Shows a success toast and posts a metadata update with this row's path, title, artist and
       * album so the playback service can refresh its data. Then it runs an ad check.
       */
      private void notifyMetadataUpdated() {

         Toaster.success(context, context.getString(R.string.msg_no_sucesso_edit_Metadata), Toast.LENGTH_LONG, true).show();
         // ainda assim atualizo o serviço de musica
         Bundle bundle = new Bundle();
         bundle.putString("caminhoMusica", getFilePath());
         bundle.putString("nome", getTitleView().getText().toString());
         bundle.putString("artista", getArtistView().getText().toString());
         bundle.putString("album", getAlbumName());
         EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_Metadata_Update, bundle));

         AppUtils.showAdIfAllowed(hostActivity,-1,AppUtils.AdAction.OutraAcaoComAds);

      }

      /**
       * Selection is keyed by adapter position. An entry for this position is removed, otherwise a
       * new map is added. The bar title then shows the count, for example rows 2 and 5 selected
       * gives "2", and tapping row 2 again gives "1". actionMode must be open, and the long-press
       * handler opens it before the first call.
       */
      private void toggleSelection(String idSong, String mdata) {

         int countItem = app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), "ID_ADAPTER");

         if (countItem != -1) {

            try {
               selectedItems.remove(countItem);
            }
            catch (Exception ex) {
               try {
                  // If the removal throws, the selection size, id, path, position and selected
                  // positions are recorded as crash keys before the error is logged.
                  FirebaseCrashlytics.getInstance().setCustomKey("mListItensSelected_size", String.valueOf(selectedItems.size()));
                  FirebaseCrashlytics.getInstance().setCustomKey("idItem", String.valueOf(idSong));
                  FirebaseCrashlytics.getInstance().setCustomKey("UrlItem", String.valueOf(mdata));
                  FirebaseCrashlytics.getInstance().setCustomKey("AdapterPosition", String.valueOf(getAdapterPosition()));
                  FirebaseCrashlytics.getInstance().setCustomKey("List", AppUtils.extractColumn(selectedItems, "ID_ADAPTER").toString());
               }
               catch (Exception ex2) {

               }
               app.helpers.AppUtils.logError(true,ex,context);
            }

         }
         else {
            HashMap item = new HashMap();
            item.put("ID_ADAPTER", String.valueOf(getAdapterPosition()));
            item.put("ID_FILE", idSong);
            item.put("URL_FILE", mdata);
            selectedItems.add(item);
         }
         //seto titulo do menu das ações
         actionMode.setTitle(String.valueOf(selectedItems.size()));
         // Redraws this row's checkbox to match the new state.
         updateSelectionState();
      }

      //substitui imagem
      private void replaceImage(final String path, final boolean runFromMain) {
         // Deletes the cached cover variants named from this file path's hashCode (the "MN" and
         // "M" suffixed files), then moves the picked image to "MST_HD_" plus that hash in the
         // app's external files directory. For example, hash -12345 gives "-12345MN", "-12345M"
         // and "MST_HD_-12345". File.renameTo can fail, for example across file systems, and that
         // shows an error. After either outcome the source file is deleted.
         try {
            File file = new File(path);
            File art = new File(context.getExternalFilesDir(null), Integer.toString(getFilePath().hashCode()) + "MN");
            art.delete();

            art = new File(context.getExternalFilesDir(null), Integer.toString(getFilePath().hashCode()) + "M");
            art.delete();

            art = new File(context.getExternalFilesDir(null), "MST_HD_" + getFilePath().hashCode());
            if (art.exists()) {
               art.delete();
            }

            if (file.renameTo(art)) {

               final String newPath = art.getPath();

               // The flag is set before the image cache is trimmed and the file is loaded. When
               // called with runFromMain, it is cleared at once and the notice is shown now, so
               // the load callback returns early.
               isImageChanging = true;
               //libero cache
               ImageLoader.getInstance(context).trimMemory(ImageLoader.ImageEvent.ChangeImage);

               if (runFromMain) {
                  isImageChanging = false;
                  notifyMetadataUpdated();
               }

               // Loads the renamed file into this row's cover view. On failure the new file is
               // removed and an error is logged with the image path and item id.
               ImageLoader.getInstance(context).loadFileSquare(newPath, imageSize, getCoverImage(), 50, -1, R.drawable.music72dp, new ImageLoader.ImageCallback() {
                  @Override
                  public void onSuccess(Bitmap bmp) {

                  }

                  @Override
                  public void onSuccessWithPath(Bitmap bmp, String path) {

                  }

                  @Override
                  public void onDone(Boolean done) {
                     if (isImageChanging == false) {
                        return;
                     }

                     isImageChanging = false;


                     if (done) {

                        notifyMetadataUpdated();

                     } else {
                        //apago a imagem
                        File art = new File(newPath);
                        if (art.exists()) {
                           art.delete();
                        }
                        Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
                        FirebaseCrashlytics.getInstance().setCustomKey("imgURL", path);
                        FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", String.valueOf(getItemId()));
                        app.helpers.AppUtils.logError(true,new Exception("Can't rename file"),context);
                     }
                  }


               }, true);

            } else {
               Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
               FirebaseCrashlytics.getInstance().setCustomKey("imgURL", path);
               FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", String.valueOf(getItemId()));
               // The rename failed, so the cover is not changed. The source file is still deleted
               // after this block.
               app.helpers.AppUtils.logError(true,new Exception("Can't rename file"),context);

            }

            //agora tento apagar a original
            file.delete();

         } catch (Exception e) {
            // Any exception, including a null file path when the hash is taken, is logged with the
            // image path and item id, and an error toast is shown.
            FirebaseCrashlytics.getInstance().setCustomKey("imgURL", path);
            FirebaseCrashlytics.getInstance().setCustomKey("getIdConteudo()", String.valueOf(getItemId()));
            app.helpers.AppUtils.logError(true,e,context);

            Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();

         }

      }



      public SimpleDraweeView getCoverImage() {
         return coverImage;
      }

      public String getAlbumId() {
         return albumId;

      }

      public String getAlbumName() {
         return albumName;
      }

      public AVLoadingIndicatorView getPlayingIndicator() {
         return playingIndicator;
      }

      public String getArtistId() {
         return artistId;
      }


      public String getArtistName() {
         return artistName;
      }

      public TextView getArtistView() {
         return artistView;
      }

      public TextView getDurationView() {
         return durationView;
      }

      public TextView getTitleView() {
         return titleView;
      }


      public ImageView getReorderIcon() {
         return reorderIcon;
      }


      public String getFilePath() {
         return filePath;
      }

      public void setAlbumId(String albumId) {
         this.albumId = albumId;
      }

      public void setAlbumName(String name) {
         this.albumName = name;
      }



      public void setArtistId(String artistId) {
         this.artistId = artistId;
      }

      public void setArtistName(String artistName) {
         this.artistName = artistName;
      }

      /**
       * Draws one of three states: a checked box for a selected row in selection mode, an empty
       * box for an unselected one, and the tinted options dots outside selection mode. In
       * playlists the drag handle is hidden during selection and shown again afterwards.
       */
      public void updateSelectionState() {

            // Matches on the row's current adapter position, the same key toggleSelection stores
            // in ID_ADAPTER.
            int countItem = app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), "ID_ADAPTER");
            boolean removeItem = (countItem != -1);

            if (removeItem && isMultiSelectMode) {

               // if selected set checked icon
               Drawable addDrawable = ContextCompat.getDrawable(context, R.drawable.checkbox_checked_31dp);
               optionsIcon.setImageDrawable(addDrawable);


               itemView.setSelected(true);

               if (playlistId != null) {
                  getReorderIcon().setVisibility(View.INVISIBLE);
               }

            }
            else if (!removeItem && isMultiSelectMode) {

               // if not selected set uncheck icon
               Drawable addDrawable = ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked_31dp);
               optionsIcon.setImageDrawable(addDrawable);


               itemView.setSelected(false);

               if (playlistId != null) {
                  getReorderIcon().setVisibility(View.INVISIBLE);
               }
            }
            else {

               Drawable addDrawable = ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow);
               optionsIcon.setImageDrawable(addDrawable);
               // Only the options-dots state gets the tint from AppUtils.adCountB.
               optionsIcon.setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));

               itemView.setSelected(false);

               if (playlistId != null) {
                  getReorderIcon().setVisibility(View.VISIBLE);
               }
            }


      }

      public void setFilePath(String filePath) {
         this.filePath = filePath;
      }
   }



   /**
    * Picks the scope from the first argument that is set, in this order: genre, folder path,
    * artist, playlist or most-played, new-files flag, no album (all songs), and otherwise a single
    * album. It queries the MediaStore, fills the matching list and sorts it. UI changes go through
    * runOnUiThread. Errors are logged and leave whatever count was reached, 0 if the list was
    * never filled.
    */
   public TabMusicasAdapter(Context context, FragmentActivity hostActivity, String albumId, String idArtista, String caminhoPastaMusicas,
                            String genreId,
                            String playlistId, Boolean iscallFromNewFiles, Boolean iscallFromMostPlayed, String albumSubtitle,
                            OnStartDragListener onStartDragListener, RecyclerView mListaFilhos, MusicasFragment fragmentPrincipal) {

      try {

         // Set before anything can fail, so getItemCount never unboxes null even if every branch
         // returns early.
         itemCount = 0;

         AppUtils.setScreenName("Music Frag");

         this.fragment = fragmentPrincipal;
         this.hostActivity = hostActivity;
         this.albumId = albumId;
         this.artistId = idArtista;
         this.genreId = genreId;
         this.playlistId = playlistId;
         this.folderPath = caminhoPastaMusicas;
         this.context = context;
         this.albumSubtitle = albumSubtitle;
         database = MusicDatabase.getInstance(context.getApplicationContext());
         dragListener = onStartDragListener;
         preferences = AppPreferences.getInstance(this.context);

         final Resources resources = this.context.getResources();
         imageSize = (int) resources.getDimension(R.dimen.size_imageview_albuns_e_artistas);

         //parameters do banco

         String minSecsMusics = preferences.getMinSecsMusic(this.context);
         // Default order is by file display name. Rows are sorted again by the stored sort column
         // later, and the new-files branch replaces this order with its own date order.
         String sortOrder = "_display_name ASC";
         // Audio columns copied into each row map. Video rows use a shorter projection without
         // album or artist ids, so for them the album and artist names are stored in the id keys.
         String[] mProjectionCallForAll = new String[]{
               MediaStore.Audio.Media.TITLE,
               MediaStore.Audio.Media.ARTIST,
               MediaStore.Audio.Media.ARTIST_ID,
               MediaStore.Audio.Media.DURATION,
               MediaStore.Audio.Media.ALBUM_ID,
               MediaStore.Audio.Media.ALBUM,
               MediaStore.Audio.Media.DATA,
               MediaStore.Audio.Media._ID,
               MediaStore.Audio.Media.DISPLAY_NAME,
               MediaStore.Audio.Media.TRACK,
               MediaStore.Audio.Media.DATE_ADDED,
               MediaStore.Audio.Media.YEAR

         };
         String[] mProjectionCallForAllVideos = new String[]{
               MediaStore.Video.Media.TITLE,
               MediaStore.Video.Media.ARTIST,
               MediaStore.Video.Media.DURATION,
               MediaStore.Video.Media.DATA,
               MediaStore.Video.Media._ID,
               MediaStore.Video.Media.DISPLAY_NAME,
               MediaStore.Video.Media.ALBUM,
               MediaStore.Video.Media.DATE_ADDED,
         };



         String selection = "";

         String selectionGenero = "";


         String selectionFolder = "";

         String selectionArtist = "";
         String selectionAlbum = "";

         String selectionAllFiles = "";
         String selectionAllVideoFiles = "";

         ArrayList iItensSelected;


         Cursor cursor = null;
         Cursor cursor2 = null;
         final Cursor cursorFinal;
         final Cursor cursor2Final;

         //tab albuns a partir de generos
         if (genreId != null) {
            // The genre branch lists one album within a genre. The minimum-duration preference
            // value is put directly into the selection string, and the exclude filter is appended.
            tabType = TabType.TabAlbunsFromGeneros;
            try {

               selectionGenero = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecsMusics + " and " + MediaStore.Audio.Media.ALBUM_ID + " = ? " + AppUtils.buildExcludeFilter(context, false);

               if (genreId.startsWith("v")) {
                  // Video genres are marked with a "v" prefix. The album id minus its first
                  // character is compared with COALESCE(album, ''), so a video with no album
                  // matches an empty name, and "vLive" matches the album "Live".
                  selectionGenero = MediaStore.Video.Media.DURATION + " >= " + minSecsMusics + " and COALESCE("+ MediaStore.Video.Media.ALBUM +",'') = ? " + AppUtils.buildExcludeFilter(context, true);
                  //passa a visualização de videos
                  String[] mSelectionArgs2 = {this.albumId.substring(1, this.albumId.length())};
                  if (preferences.isShowVideoFiles()) {
                     cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAllVideos, selectionGenero, mSelectionArgs2, sortOrder);
                  }
               }
               else {
                  //for da musica normal
                  String[] mSelectionArgs = {this.albumId};
                  // Audio genres query the genre's member URI for the numeric genre id, restricted
                  // to one album id. A failure in either query returns with no rows.
                  cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(this.genreId)), mProjectionCallForAll, selectionGenero, mSelectionArgs, sortOrder);
               }
            } catch (Exception e) {
               return;
            }
         } else if (caminhoPastaMusicas != null) {
            //montagem da pasta raiz

            tabType = TabType.TabPastas;

               // LIKE with "path%" also matches files in subfolders and in sibling folders that
               // share the prefix. The loops below keep only files whose parent folder equals the
               // path exactly. For example, with "/music/rock", "/music/rock/live/a.mp3" and
               // "/music/rockabilly/b.mp3" are both dropped.
               selectionFolder = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecsMusics + " and " + MediaStore.Audio.Media.DATA + " like ?" + AppUtils.buildExcludeFilter(context, false);
               //pasta como argumento
               String[] mSelectionArgs = {caminhoPastaMusicas + "%"};
               cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAll,
                     selectionFolder, mSelectionArgs, sortOrder);
               isFolderMode = true;

               selectionAllVideoFiles = MediaStore.Video.Media.DURATION + " >= " + minSecsMusics + " and " + MediaStore.Video.Media.DATA + " like ?" + AppUtils.buildExcludeFilter(context, true);
               //set pasta como argumento
               String[] mSelectionArgsForVideo1 = {caminhoPastaMusicas + "%"};

               if (preferences.isShowVideoFiles()) {
                  cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAllVideos,
                        selectionAllVideoFiles, mSelectionArgsForVideo1, sortOrder);
               }


         } else if (idArtista != null) {


            //todos, todas as musicas e lista de albuns da artista
            tabType = TabType.TabAlbunsFromArtist;

            // Audio rows must match both the album id and the artist id. Video rows match album
            // and artist names through COALESCE, with the "v" prefix removed from both ids.
            selectionArtist = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecsMusics + " and " + MediaStore.Audio.Media.ALBUM_ID + " = ? and " + MediaStore.Audio.Media.ARTIST_ID + " = ?" + AppUtils.buildExcludeFilter(context, false);

            //passa a visualização de videos
            selectionAllVideoFiles = MediaStore.Video.Media.DURATION + " >= " + minSecsMusics + " and COALESCE("+ MediaStore.Video.Media.ALBUM +",'') = ? and COALESCE("+MediaStore.Video.Media.ARTIST +",'') = ?" + AppUtils.buildExcludeFilter(context, true);

            if (idArtista.startsWith("v")) {
               String[] mSelectionArgs2 = {albumId.substring(1, albumId.length()),idArtista.substring(1,idArtista.length())};

               if (preferences.isShowVideoFiles()) {
                  cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAllVideos, selectionAllVideoFiles, mSelectionArgs2, sortOrder);
               }
            } else {
               //for da musica normal
               String[] mSelectionArgs = {albumId, idArtista};

               cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAll, selectionArtist, mSelectionArgs, sortOrder);
            }
         } else if (playlistId != null || iscallFromMostPlayed) {

            // Most-played and playlist share this path: load the ordered id list from the
            // database, query the audio and video rows separately, then rebuild the list in stored
            // order. A null id list returns with no rows.
            if (iscallFromMostPlayed) {
               tabType = TabType.tabMostPlayed;
               iItensSelected = database.getMostPlayedIds();
            }
            else {
               tabType = TabType.TabPlaylist;
               iItensSelected = database.getPlaylistSongIds(Integer.parseInt(playlistId), false);
            }

            if (iItensSelected == null) {
               return;
            }

            //monto a lista primeiro
            String[] mSelectionArgs = null;

            // Stored ids are split by their "v" prefix. Audio ids are used as they are, and video
            // ids lose the prefix so they match the Video table's _ID.
            ArrayList iMusicsSelected = new ArrayList();
            ArrayList iVideosSelected = new ArrayList();

            //separo as collections
            for (int x = 0; x < iItensSelected.size(); x++) {
               String m_id = ((String)iItensSelected.get(x));
               if (m_id.startsWith("v")) {
                  iVideosSelected.add(m_id.substring(1,m_id.length()));
               }
               else {
                  iMusicsSelected.add(m_id);
               }
            }
            //instancio playlist
            playlistItems = new ArrayList();

            // The audio ids are joined into an IN list. The duration threshold still applies, so
            // shorter stored songs drop out of the list.
            selection = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecsMusics + " AND " + MediaStore.Audio.Media._ID + " in (" + android.text.TextUtils.join(",", iMusicsSelected) + ")";

            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAll, selection, mSelectionArgs, null);

            selectionAllVideoFiles = MediaStore.Video.Media.DURATION + " >= " + minSecsMusics + " AND " + MediaStore.Video.Media._ID + " in (" + android.text.TextUtils.join(",", iVideosSelected) + ")";

            if (preferences.isShowVideoFiles()) {
               cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAllVideos, selectionAllVideoFiles, null, null);
            }

            // loop processamento content provider unico
            for (int b = 0; b <= iItensSelected.size() - 1; b++) {

               // For each stored id in order, the cursors are scanned for a matching row, so the
               // result follows the playlist order and not the cursor order. Ids with no matching
               // row are skipped. Example: stored "7", "v3", "2" gives rows 7, v3, 2 when all
               // three exist.
               if (cursor != null) {
                  for (int a = 0; a <= cursor.getCount() - 1; a++) {

                     cursor.moveToPosition(a);


                     if (((String) iItensSelected.get(b)).equals(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)))) {

                        HashMap urlItem = new HashMap();
                        urlItem.put(MediaStore.Audio.Media.TITLE, AppUtils.titleOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), context));
                        urlItem.put(MediaStore.Audio.Media.ARTIST, AppUtils.artistNameOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), context));
                        urlItem.put(MediaStore.Audio.Media.DURATION, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        urlItem.put(MediaStore.Audio.Media._ID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        urlItem.put(MediaStore.Audio.Media.DATA, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                        urlItem.put(MediaStore.Audio.Media.ALBUM, AppUtils.albumNameOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), context));
                        urlItem.put(MediaStore.Audio.Media.ALBUM_ID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                        urlItem.put(MediaStore.Audio.Media.ARTIST_ID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                        playlistItems.add(urlItem);
                        break;

                     }
                  }
               }
               if (cursor2 != null) {
                  for (int a = 0; a <= cursor2.getCount() - 1; a++) {

                     cursor2.moveToPosition(a);

                     // Video ids are compared with the "v" prefix added back, and the row map
                     // keeps that prefix as its _ID.
                     if (((String) iItensSelected.get(b)).equals("v" + cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media._ID)))) {

                        HashMap urlItem = new HashMap();
                        urlItem.put(MediaStore.Audio.Media.TITLE, AppUtils.titleOrDefault(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.TITLE)), context));
                        urlItem.put(MediaStore.Audio.Media.ARTIST, AppUtils.artistNameOrDefault(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ARTIST)), context));
                        urlItem.put(MediaStore.Audio.Media.DURATION, cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.DURATION)));
                        urlItem.put(MediaStore.Audio.Media._ID, "v" + cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media._ID)));
                        urlItem.put(MediaStore.Audio.Media.DATA, cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.DATA)));
                        urlItem.put(MediaStore.Audio.Media.ALBUM, AppUtils.albumNameOrDefault(cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ALBUM)), context));
                        //preencho as duas com album por não ter nada específico
                        urlItem.put(MediaStore.Audio.Media.ALBUM_ID, cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ALBUM)));
                        urlItem.put(MediaStore.Audio.Media.ARTIST_ID, cursor2.getString(cursor2.getColumnIndex(MediaStore.Video.Media.ARTIST)));
                        playlistItems.add(urlItem);
                        break;
                     }

                  }
               }
            }


            // Both cursors are closed here because this branch returns before the shared close at
            // the end.
            if (cursor != null) {
               cursor.close();
            }
            if (cursor2 != null) {
               cursor2.close();
            }

            //só se estiver em lista de repoduçaõ normal
            if (tabType.equals(TabType.TabPlaylist)) {
               // Only real playlists persist drag order: the list saves on the first ACTION_UP
               // after a handle press. Returning false lets the RecyclerView handle the touch as
               // usual.
               mListaFilhos.setOnTouchListener(new View.OnTouchListener() {
                  @Override
                  public boolean onTouch(View v, MotionEvent event) {
                     if (event.getAction() == MotionEvent.ACTION_UP && isTouching) {
                        isTouching = false;

                        savePlaylistOrder();
                     }
                     return false;
                  }
               });
            }

            // Playlist and most-played rows return here, so they skip the sorting and reversing
            // that other scopes get.
            itemCount = playlistItems.size();

            return;


         } else if ((albumId == null || idArtista != null || genreId != null || playlistId != null || iscallFromMostPlayed) && iscallFromNewFiles) {
            // Earlier branches already handled genre, folder, artist, playlist and most-played, so
            // this is reached when no album is given and the new-files flag is set. It queries the
            // 30 most recently added audio files, and the same number of videos when video display
            // is on.
            tabType = TabType.tabNewsFiles;

            selectionAllFiles = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecsMusics + AppUtils.buildExcludeFilter(context, false);


            //Máximo de itens como parâmetro, usando overloaded query
            if (android.os.Build.VERSION.SDK_INT >= 30) {
               // API 30 and up pass the limit, sort column and direction in a query Bundle. Older
               // versions put "limit 30" in the sort string instead.
               Bundle queryArgs = new Bundle();
               queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 30);
               queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Video.VideoColumns.DATE_ADDED});
               queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
               queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selectionAllFiles);


               cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAll, queryArgs,null);

            }
            else {
               sortOrder = "date_added DESC limit 30";

               cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAll, selectionAllFiles, null, sortOrder);
            }



            selectionAllVideoFiles = MediaStore.Video.Media.DURATION + " >= " + minSecsMusics + AppUtils.buildExcludeFilter(context, true);

            //Máximo de itens como parâmetro, usando overloaded query
            if (preferences.isShowVideoFiles()) {
               // The same limit and date order is applied to videos, with the video selection.
               if (android.os.Build.VERSION.SDK_INT >= 30) {
                  Bundle queryArgs = new Bundle();
                  queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 30);
                  queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Video.VideoColumns.DATE_ADDED});
                  queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                  queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selectionAllVideoFiles);

                  cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAllVideos, queryArgs,null);

               }
               else {
                  sortOrder = "date_added DESC limit 30";
                  cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAllVideos, selectionAllVideoFiles, null, sortOrder);
               }

            }



         } else if (albumId == null || idArtista != null || genreId != null || playlistId != null || iscallFromMostPlayed) {
            // No album and no other scope gives the full song list: every music file over the
            // duration threshold that passes the exclude filter, plus every video above the
            // threshold when allowed.
            tabType = TabType.tabMusicasNormal;
            //todos os arquivos

            selectionAllFiles = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecsMusics + AppUtils.buildExcludeFilter(context, false);

            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAll,
                  selectionAllFiles, null,  sortOrder  );

            selectionAllVideoFiles = MediaStore.Video.Media.DURATION + " >= " + minSecsMusics + AppUtils.buildExcludeFilter(context, true);

            if (preferences.isShowVideoFiles()) {
               cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAllVideos,
                       selectionAllVideoFiles, null, sortOrder);
            }

         } else {

            // A single album: audio album ids are matched directly, while "v"-prefixed ids select
            // videos by album name after the prefix is removed, and only when videos are shown.
            tabType = TabType.TabAlbunsNormal;
            //todos, todas as musicas do album

            if (!albumId.startsWith("v")) {
               selection = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecsMusics + " and " + MediaStore.Audio.Media.ALBUM_ID + " = ?" + AppUtils.buildExcludeFilter(context, false);
               final String[] mSelectionArgs = {albumId};
               cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAll, selection, mSelectionArgs, sortOrder);
            }
            else {
               selectionAllVideoFiles = MediaStore.Video.Media.DURATION + " >= " + minSecsMusics + " and COALESCE("+ MediaStore.Video.Media.ALBUM +",'') = ?" + AppUtils.buildExcludeFilter(context, true);

               String[] mSelectionArgs2 = {albumId.substring(1, albumId.length())};
               if (preferences.isShowVideoFiles()) {
                  cursor2 = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjectionCallForAllVideos, selectionAllVideoFiles, mSelectionArgs2, sortOrder);
               }
            }
         }

         try {

            // Hides the "no files" view before the results are checked. The empty path below shows
            // it again for the plain song list.
            this.hostActivity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (fragment != null && fragment.noFilesContainer != null) {
                     fragment.noFilesContainer.setVisibility(View.GONE);
                  }
               }
            });





            // Final copies so the closing code below can use the cursors. total stays 0 and only
            // offsets the video loop's last index.
            final Cursor cursorFin = cursor;
            cursorFinal = cursor;
            cursor2Final = cursor2;
            final int total = 0;


            isLoading = true;

            // Both cursors null or empty means no rows. The cursors are closed, and the method
            // returns with itemCount still 0.
            if ((cursorFin == null || cursorFin.getCount() == 0) && (cursor2 == null || cursor2.getCount() == 0)) {
               if (cursorFin != null) {
                  cursorFin.close();
               }

                  if (cursor2Final != null) {
                     cursor2Final.close();
                  }


               // Both cursors being null (not just empty) while videos are enabled is logged with
               // the scope arguments as crash keys.
               if (preferences.isShowVideoFiles() && cursorFin == null && cursor2 == null) {
                  //tenho que especificar se o resultado esta nulo antes de mostrar o erro
                  FirebaseCrashlytics.getInstance().setCustomKey("CursorMusicasNull", cursorFin == null);
                  FirebaseCrashlytics.getInstance().setCustomKey("CursorVideosNull", cursor2Final == null);
                  try {
                     FirebaseCrashlytics.getInstance().setCustomKey("Tipo", " mIdAlbum = " + albumId + " mIdArtista =" + idArtista + " mIdGenero = " + genreId + " mIdPlaylist =" + playlistId + " isCallFromNewFiles =" + iscallFromNewFiles);
                  }
                  catch (Exception ex) {
                  }
                  app.helpers.AppUtils.logError(true,new Exception("Null Cursor Musics"),context);

               }

               // Only the plain song list shows the "no files" view, and it clears isLoading. When
               // the fragment or its view is missing, crash keys are set and an error is logged
               // instead.
               if (tabType.equals(TabType.tabMusicasNormal)) {

                  this.hostActivity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {

                        if (fragment != null && fragment.noFilesContainer != null) {
                           fragment.noFilesContainer.setVisibility(View.VISIBLE);
                        } else {

                           FirebaseCrashlytics.getInstance().setCustomKey("mViewPai", fragment == null);
                           FirebaseCrashlytics.getInstance().setCustomKey("isFinishing", hostActivity.isFinishing());
                           if (fragment != null) {
                              FirebaseCrashlytics.getInstance().setCustomKey("mViewPai.mViewNoFiles", fragment.noFilesContainer == null);
                           }
                           app.helpers.AppUtils.logError(true,new Exception("null mViewNoFiles? How"),context);
                        }
                     }
                  });
                  isLoading = false;
               }

               return;


            }

            // Folder mode copies only rows whose parent folder equals the requested path. Audio
            // rows come first, then video rows, before sorting.
            if (folderPath != null) {

               //listas
               folderItems = new ArrayList();



               if (cursorFinal != null) {

                  int contFilesSrFiles2 = cursorFinal.getCount() - 1;

                  for (int j = 0; j <= contFilesSrFiles2; j++) {

                     cursorFinal.moveToPosition(j);

                     // Parent directory of the file, compared with the folder path as plain
                     // strings.
                     String path = PathUtils.getFolderPath(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DATA)));

                     boolean addFolder = false;

                     HashMap item = null;
                     //pasta atual
                     if (path.equals(caminhoPastaMusicas)) {
                        item = new HashMap();
                        item.put(MediaStore.Audio.Media.DISPLAY_NAME, AppUtils.titleOrDefault(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)), context));
                        item.put(MediaStore.Audio.Media.TITLE, AppUtils.titleOrDefault(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.TITLE)), context));
                        item.put(MediaStore.Audio.Media.TRACK, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.TRACK)));
                        item.put(MediaStore.Audio.Media.ARTIST, AppUtils.artistNameOrDefault(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.ARTIST)),context));
                        item.put(MediaStore.Audio.Media.ALBUM, AppUtils.albumNameOrDefault(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.ALBUM)), context));
                        item.put(MediaStore.Audio.Media.ALBUM_ID, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                        item.put(MediaStore.Audio.Media.DURATION, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        item.put(MediaStore.Audio.Media.DATE_ADDED, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
                        item.put(MediaStore.Audio.Media._ID, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media._ID)));
                        item.put(MediaStore.Audio.Media.DATA, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DATA)));
                        item.put(MediaStore.Audio.Media.YEAR, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.YEAR)));

                        addFolder = true;
                     }

                     if (addFolder) {
                        folderItems.add(item);
                     }
                  }
               }
               if (cursor2Final != null) {
                  int contFilesSrFiles2 = cursor2Final.getCount() - 1;

                  for (int j = 0; j <= contFilesSrFiles2; j++) {
                     cursor2Final.moveToPosition(j);
                     String path = PathUtils.getFolderPath(cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DATA)));

                     boolean addFolder = false;
                     HashMap item = null;
                     //pasta atual
                     if (path.equals(caminhoPastaMusicas)) {
                        item = new HashMap();
                        item.put(MediaStore.Audio.Media.DISPLAY_NAME, AppUtils.titleOrDefault(cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)), context));
                        item.put(MediaStore.Audio.Media.TITLE, AppUtils.titleOrDefault(cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.TITLE)), context));
                        // Videos have no track number, so the title is stored under TRACK. The
                        // album name fills the album id key, as with the other video rows.
                        item.put(MediaStore.Audio.Media.TRACK, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.TITLE)));
                        item.put(MediaStore.Audio.Media.ARTIST, AppUtils.artistNameOrDefault(cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.ARTIST))  ,context));
                        item.put(MediaStore.Audio.Media.ALBUM, AppUtils.albumNameOrDefault(cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.ALBUM))  ,context));
                        item.put(MediaStore.Audio.Media.ALBUM_ID, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.ALBUM)));
                        item.put(MediaStore.Audio.Media.DURATION, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DURATION)));
                        item.put(MediaStore.Audio.Media.DATE_ADDED, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
                        item.put(MediaStore.Audio.Media._ID, "v" + cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media._ID)));
                        item.put(MediaStore.Audio.Media.DATA, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DATA)));
                        try {

                           String mDataAdded = cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));

                           // The year for a video row comes from DATE_ADDED in seconds, multiplied
                           // by 1000 for Date and formatted as a four-digit year. A null value, or
                           // one that fails to parse, gets the fixed fallback year in the code.
                           if (mDataAdded == null) {
                              item.put(MediaStore.Audio.Media.YEAR, "2000");
                           }
                           else {
                              long mDate = Long.valueOf(mDataAdded) * 1000;
                              item.put(MediaStore.Audio.Media.YEAR, DateFormat.format("yyyy", new Date(mDate)).toString());

                           }
                        } catch (Exception e) {
                           app.helpers.AppUtils.logError(true,e,context);
                           //ano padrão
                           item.put(MediaStore.Audio.Media.YEAR, "2000");
                        }
                        addFolder = true;
                     }

                     if (addFolder) {
                        folderItems.add(item);
                     }
                  }
               }

               //pego o size
               itemCount = folderItems.size();

            }
            else {
               //lista não nula mas vazia

               mainItems = new ArrayList();


               // Every other scope copies each audio row into mainItems, followed by each video
               // row.
               if (cursorFinal != null) {
                  int musicIndex = cursorFinal.getCount() - 1;
                  for (int j = 0; j <= musicIndex; j++) {
                     cursorFinal.moveToPosition(j);
                     HashMap songsList = new HashMap();

                     //aqui pego os valores do cursor para o hashmap
                     songsList.put(MediaStore.Audio.Media.DISPLAY_NAME, AppUtils.titleOrDefault(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)), context));
                     songsList.put(MediaStore.Audio.Media.TITLE, AppUtils.titleOrDefault(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.TITLE)), context));
                     songsList.put(MediaStore.Audio.Media.TRACK, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.TRACK)));
                     songsList.put(MediaStore.Audio.Media.ARTIST, AppUtils.artistNameOrDefault(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.ARTIST))  ,context));
                     songsList.put(MediaStore.Audio.Media.DURATION, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DURATION)));

                     songsList.put(MediaStore.Audio.Media._ID, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media._ID)));
                     songsList.put(MediaStore.Audio.Media.DATA, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DATA)));
                     songsList.put(MediaStore.Audio.Media.ALBUM, AppUtils.albumNameOrDefault(cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.ALBUM))  ,context));
                     songsList.put(MediaStore.Audio.Media.DATE_ADDED, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));

                     songsList.put(MediaStore.Audio.Media.YEAR, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.YEAR)));

                     //outros casos da lista principal
                     songsList.put(MediaStore.Audio.Media.ALBUM_ID, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                     //outro casos específicos
                     if (tabType.equals(TabType.tabMusicasNormal)  || tabType.equals(TabType.tabNewsFiles)) {
                        // Only the song and new-files tabs store ARTIST_ID, since those are the
                        // tabs whose bindItem branch reads it for the row menu.
                        songsList.put(MediaStore.Audio.Media.ARTIST_ID, cursorFinal.getString(cursorFinal.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)));
                     }
                     mainItems.add(songsList);

                  }
               }
               if (cursor2Final != null) {
                  //video list

                  int total2 = total + cursor2Final.getCount() - 1;

                  // total is 0, so this runs over every video row from 0 to count minus 1.
                  for (int j = 0; j <= total2; j++) {
                     cursor2Final.moveToPosition(j);

                     HashMap videosList = new HashMap();
                     videosList.put(MediaStore.Audio.Media.DISPLAY_NAME, AppUtils.titleOrDefault(cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)), context));
                     videosList.put(MediaStore.Audio.Media.TITLE,AppUtils.titleOrDefault( cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.TITLE)), context));
                     videosList.put(MediaStore.Audio.Media.TRACK, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.TITLE)));
                     videosList.put(MediaStore.Audio.Media.ARTIST, AppUtils.artistNameOrDefault(cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.ARTIST)),context));
                     videosList.put(MediaStore.Audio.Media.DURATION, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DURATION)));
                     videosList.put(MediaStore.Audio.Media._ID, "v" + cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media._ID)));
                     videosList.put(MediaStore.Audio.Media.DATA, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DATA)));
                     //preencho a mesma coisa
                     videosList.put(MediaStore.Audio.Media.ALBUM, AppUtils.albumNameOrDefault(cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.ALBUM)),context));
                     videosList.put(MediaStore.Audio.Media.DATE_ADDED, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
                     //preencho as duas com album por não ter nada específico
                     videosList.put(MediaStore.Audio.Media.ALBUM_ID, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.ALBUM)));

                     try {

                           String mDataAdded = cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));

                           if (mDataAdded == null) {
                              videosList.put(MediaStore.Audio.Media.YEAR, "2000");
                           } else {
                              long mDate = Long.valueOf(mDataAdded) * 1000;
                              videosList.put(MediaStore.Audio.Media.YEAR, DateFormat.format("yyyy", new Date(mDate)).toString());
                           }

                     } catch (Exception e) {
                        app.helpers.AppUtils.logError(true,e,context);
                        videosList.put(MediaStore.Audio.Media.YEAR, "2000");
                     }

                     //outros casos específicos
                     if (tabType.equals(TabType.tabMusicasNormal) || tabType.equals(TabType.tabNewsFiles)) {
                        // Videos have no artist id, so the artist name is stored in its place, as
                        // in the playlist branch.
                        videosList.put(MediaStore.Audio.Media.ARTIST_ID, cursor2Final.getString(cursor2Final.getColumnIndex(MediaStore.Video.Media.ARTIST)));
                     }


                     mainItems.add(videosList);
                  }

               }
               //pego o size
               itemCount = mainItems.size();

            }

            //ordem das musicas
            try {
               // Each tab has its own stored sort setting, picked by this number. Any other tab
               // keeps 0.
               int orderSet = 0;

               if (tabType.equals(TabType.tabMusicasNormal)) {
                  orderSet = 1;
               }
               else if (tabType.equals(TabType.tabNewsFiles)) {
                  orderSet = 7;
               }
               else if (tabType.equals(TabType.TabAlbunsNormal)) {
                  orderSet = 20;
               }
               else if (tabType.equals(TabType.TabAlbunsFromArtist)) {
                  orderSet = 21;
               }
               else if (tabType.equals(TabType.TabPastas)) {
                  orderSet = 22;
               }
               else if (tabType.equals(TabType.TabAlbunsFromGeneros)) {
                  orderSet = 23;
               }

               // The list that was filled is sorted by the column the database setting names for
               // this tab.
               if (folderPath != null) {
                  Collections.sort(folderItems, new AppUtils.SortComparator(AppUtils.getSortColumn(database,orderSet), false));
               }
               else {
                  Collections.sort(mainItems, new AppUtils.SortComparator(AppUtils.getSortColumn(database,orderSet), false));

               }

               // A tab's stored "inverse" setting reverses the sorted list. New files are always
               // reversed, whatever the setting says.
               if ((Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForMusics)) && tabType.equals(TabType.tabMusicasNormal))
                     || (Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbuns)) && tabType.equals(TabType.TabAlbunsNormal))
                     || (Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbunsFromArtist)) && tabType.equals(TabType.TabAlbunsFromArtist))
                     || (Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForMusicFolder)) && tabType.equals(TabType.TabPastas))
                     || (Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbunsFromGenre)) && tabType.equals(TabType.TabAlbunsFromGeneros))
                     || tabType.equals(TabType.tabNewsFiles)) {

                  if (folderPath != null) {
                     folderItems = AppUtils.reverseList(folderItems);
                  }
                  else {
                     mainItems = AppUtils.reverseList(mainItems);
                  }

               }
            }
            catch (Exception ex) {
               // Sort errors are logged with the scope arguments. The lists keep whatever order
               // they had before the error.
               try {
                  FirebaseCrashlytics.getInstance().setCustomKey("Tipo", " mIdAlbum = " + albumId + " mIdArtista =" + idArtista + " mIdGenero = " + genreId + " mIdPlaylist =" + playlistId + " isCallFromNewFiles =" + iscallFromNewFiles);
               }
               catch (Exception ex2) {
               }
               app.helpers.AppUtils.logError(true,ex,context);
            }


               // The cursors are closed once the rows have been copied into maps, since the
               // adapter reads only the lists after this.
               if (cursor != null && !cursor.isClosed()) {
                  cursor.close();
               }



            if (cursor2 != null && !cursor2.isClosed()) {
               cursor2.close();
            }


            return;

         } catch (Exception ex) {
            // A failure while building rows resets the count to 0 so the list shows nothing
            // instead of reading partial data.
            itemCount = 0;
            app.helpers.AppUtils.logError(true,ex,context);
         }


         return;
      } catch (Exception ex) {
         // Errors before the result handling, such as a failed query, are only logged, and
         // itemCount keeps its starting 0.
         app.helpers.AppUtils.logError(true,ex,context);
      }
      return;

   }

}
