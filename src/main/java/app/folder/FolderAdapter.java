/*
 * Builds a grid of the device folders that hold music files, and video files when that preference
 * is on, for a RecyclerView with ad slots mixed in, and runs play, queue and playlist actions on
 * the songs of chosen folders. The constructor queries MediaStore once and groups files by parent
 * directory into folders/folderList (path, count, video art path) and musicListsByFolder (path to
 * media IDs), then sorts them by a stored setting. Binding and actions read only these lists. View
 * positions pass through the AppUtils ad helpers with spanLarge and spanSmall to reach a folder
 * index. A long press starts an ActionMode whose selection, held in selectedItems, feeds
 * startAction; startAction gathers IDs on a background thread and hands them to the player, the
 * queue or the playlist picker on the UI thread.
 */
package app.folder;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import org.greenrobot.eventbus.EventBus;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.collect.Multimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import app.billing.AppPreferences;
import app.dialogs.AppUtils;
import app.dialogs.ImageLoader;
import app.dialogs.ImagePickerDialog;
import app.dialogs.ItemViewHolder;
import app.dialogs.PlaylistPickerDialog;
import toast.Toaster;

/**
 * Serves both the folder rows and the fast scroller's section letters through getSectionName.
 */
public class FolderAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.SectionProvider {
	/**
	 * These spans are passed with adItems to every ad helper here (section index, binding, view
	 * type, item count), so all of them work from the same layout.
	 */
	private static int spanSmall = 4;
	private static int spanLarge = 3;
	/**
	 * Maps the scroller position past ad slots to a folder index, then returns the upper-cased
	 * first letter of that folder's name, e.g. "/sdcard/Rock" gives "R". A null or empty name
	 * gives "". Any failure records the positions and list state to Crashlytics and also returns
	 * "".
	 */
	@Override
	public String getSectionName(int position) {
		int lClone =0;
		try {
			lClone = AppUtils.adjustIndexForAds(adItems, spanLarge, position, spanSmall);

			String lName = PathUtils.getFolderName(folderList.get(lClone).get(FOLDER_PATH_ANDROID));
			if (lName == null || lName.equals("")) {
				return "";
			}
			// Locale.US keeps the upper-casing the same whatever the device language is.
			return lName.substring(0, 1).toUpperCase(Locale.US);
		} catch (Exception e) {
			try {
				FirebaseCrashlytics.getInstance().setCustomKey("positionFixed", String.valueOf(lClone));
				FirebaseCrashlytics.getInstance().setCustomKey("position", String.valueOf(position));
				FirebaseCrashlytics.getInstance().setCustomKey("mDatasetdadospastaclone", String.valueOf(folderList.toString()));
				if (adItems != null) {
					FirebaseCrashlytics.getInstance().setCustomKey("mListaAds.size", String.valueOf(adItems.size()));
				} else {
					FirebaseCrashlytics.getInstance().setCustomKey("mListaAds.size", "null");
				}
				FirebaseCrashlytics.getInstance().setCustomKey("mQtdeItens", String.valueOf(itemCount));
			} catch (Exception ignored) {
			}
			app.helpers.AppUtils.logError(true,e, context);
		}
		return "";
	}

	/**
	 * Ad list read by the ad helpers; it may be null, as the Crashlytics branch checks.
	 */
	public ArrayList adItems;


	/**
	 * Time in milliseconds of the last accepted startAction, shared with row clicks as a
	 * two-second guard; hideProgress sets it back to 0 when an action ends.
	 */
	public long lastActionTime;

	private int imageWidth;
	/**
	 * One map per folder with the keys FOLDER_PATH_ANDROID, FOLDER_MUSIC_COUNT and VIDEO_ART_URL.
	 * When files were found, folderList points to this same list once construction ends; with no
	 * files, both stay null.
	 */
	private ArrayList<HashMap<String, String>> folders;
	private static final String FOLDER_PATH_ANDROID = "PASTA";
	private static final String FOLDER_MUSIC_COUNT = "QTDEMUSICAS";
	private static final String VIDEO_ART_URL = "ART_URL_FOR_VIDEO";
	/**
	 * Folder path to the ALBUM_ID values of its files, in first-seen order. LinkedHashMultimap
	 * keeps each pair only once, so a folder of ten songs from one album stores one ID.
	 */
	private Multimap<String, String> folderArtMap;
	private ArrayList<HashMap<String, String>> folderList;

	/**
	 * Folder count plus ad slots. It is boxed, so every constructor path sets it before
	 * getItemCount unboxes it.
	 */
	private Integer itemCount;

	/**
	 * One map per folder: FOLDER_PATH_ANDROID holds a one-element list with the path, and
	 * "MUSICAS" holds that folder's media IDs. getFolderMusics finds entries by path.
	 */
	private ArrayList<HashMap<String, ArrayList>> musicListsByFolder;

	/**
	 * All MediaStore querying, grouping and sorting happen here, synchronously, on the calling
	 * thread.
	 */
	public FolderAdapter(Context pContext, FragmentActivity pStoryInstance, LibraryFragment pFragmentTab){
		AppUtils.setScreenName("Pastas Frag");
		context=pContext;
		fragment=pStoryInstance;
		host =pFragmentTab;
		imageLoader = ImageLoader.getInstance(pContext.getApplicationContext());
		database = MusicDatabase.getInstance(context.getApplicationContext());
		settings= AppPreferences.getInstance(context);

		// Pixel size from the dimension resource, used for every folder image load and passed on
		// to the songs screen.
		imageWidth =(int) fragment.getResources().getDimension(R.dimen.size_imageview_pasta);

		String pastas_projection[] = { MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media._ID };
		ContentResolver cr = context.getContentResolver();
		String minSize=settings.getMinSecsMusic(context);
		// Keeps only rows flagged as music that are at least minSize long. The preference value is
		// spliced into the SQL text, and the exclude filter's clause is appended after it.
		String audioSelection = MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " +minSize ;
		audioSelection += AppUtils.buildExcludeFilter(pContext,false);

		// Sorting by DATA ascending places files of one directory next to each other, which the
		// grouping loop below relies on.
		Cursor cursor = cr.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				pastas_projection,
				audioSelection,
				null,
				MediaStore.Audio.Media.DATA + " ASC");

		String videoProjection[] = { MediaStore.Video.Media.DATA,MediaStore.Video.Media._ID };
		String videoSelection = MediaStore.Video.Media.DURATION + " >= " +minSize;
		videoSelection += AppUtils.buildExcludeFilter(pContext,true);

		Cursor cursorVideos = null;
		// Videos are queried only when the preference allows them; otherwise cursorVideos stays
		// null and both loops below skip it.
		if (settings.isShowVideoFiles())
		{
			cursorVideos = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					videoProjection,
					videoSelection,
					null,
					MediaStore.Video.Media.DATA + " ASC");
		}
		List<HashMap<String, String>> array = null;
		try {
			array = new ArrayList<HashMap<String, String>>();
			if (cursor != null) {
				// Loop through the dataArray cursor, save each item in a hashtable and add to a dataArray
				for (int i = 0; i <= cursor.getCount() - 1; i++) {
					cursor.moveToPosition(i);
					HashMap<String, String> songRecord = new HashMap<String, String>();
					// Each audio record keeps its path, ID and album ID. VIDEO_ART_URL is left
					// empty, so audio never sets a folder's video art.
					songRecord.put(MediaStore.Audio.Media.DATA, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
					songRecord.put(MediaStore.Audio.Media._ID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
					songRecord.put(MediaStore.Audio.Media.ALBUM_ID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
					songRecord.put(VIDEO_ART_URL, "");
					array.add(songRecord);
				}
			}

			if (cursorVideos != null) {
				// Loop through the dataArray cursor, save each item in a hashtable and add to a dataArray
				for (int i = 0; i <= cursorVideos.getCount() - 1; i++) {
					cursorVideos.moveToPosition(i);
					HashMap<String, String> songRecord = new HashMap<String, String>();
					songRecord.put(MediaStore.Video.Media.DATA, cursorVideos.getString(cursorVideos.getColumnIndex(MediaStore.Video.Media.DATA)));
					// Video IDs get a "v" prefix so they stay distinct from audio IDs in the same
					// lists. ALBUM_ID is a fixed value for all videos, and VIDEO_ART_URL is the
					// video's own path.
					songRecord.put(MediaStore.Video.Media._ID, "v" + cursorVideos.getString(cursorVideos.getColumnIndex(MediaStore.Video.Media._ID)));
					songRecord.put(MediaStore.Audio.Media.ALBUM_ID, "-19");
					songRecord.put(VIDEO_ART_URL, cursorVideos.getString(cursorVideos.getColumnIndex(MediaStore.Video.Media.DATA)));
					array.add(songRecord);
				}
			}

			// Each cursor is sorted on its own, but once the video rows are appended after the
			// audio rows the whole list is out of order, so it is sorted by DATA again only when
			// videos were added.
			if (cursorVideos != null && cursorVideos.getCount() > 0) {
				Collections.sort(array, new AppUtils.SortComparator(MediaStore.Audio.Media.DATA, false));
			}
		} catch (Exception ex) {
			app.helpers.AppUtils.logError(true,ex, context);
		} finally {
			// Both cursors are closed even when reading fails; array keeps whatever was read
			// before the failure.
			if (cursor != null) {
				cursor.close();
			}

			if (cursorVideos != null) {
				cursorVideos.close();
			}
		}

		List<HashMap<String, String>> dataArray = array;
		// With no files at all, folders and folderList stay null and itemCount is 0.
		if (dataArray != null && dataArray.size() != 0) {

			folders = new ArrayList();
			folderArtMap = LinkedHashMultimap.create();
			int mQtdeMusicaPorPasta = 0;
			int iterations = 0;
			ArrayList listIDMusicsForFolder = new ArrayList();
			// The first file's folder seeds the current run, so the first pass through the loop
			// does not flush an empty run.
			String nomePastaOld = PathUtils.getFolderPath(dataArray.get(0).get(MediaStore.Audio.Media.DATA));
			if (nomePastaOld == null || nomePastaOld.equals("")) {
				nomePastaOld = "";
			}
			String videoArtUrlForFolder = "";
			musicListsByFolder = new ArrayList();
			// Walks the files in path order and flushes one folder entry each time the parent
			// directory changes.
			for (int i = 0; i <= dataArray.size() - 1; i++) {
				String nomeMusica = dataArray.get(i).get(MediaStore.Audio.Media.DATA);
				if (nomeMusica == null) {
					nomeMusica = "";
				}
				// Every file's album ID is recorded under its folder, whether or not the folder
				// changes at this file.
				folderArtMap.put(PathUtils.getFolderPath(nomeMusica), dataArray.get(i).get(MediaStore.Audio.Media.ALBUM_ID));
				if (!nomePastaOld.equals(PathUtils.getFolderPath(nomeMusica))) {
					// Sorting by full path can split a folder into several runs. For example,
					// /m/a.mp3, /m/b/x.mp3, /m/c.mp3 gives runs /m (1), /m/b (1), /m (1). The
					// earlier entry's count and songs are merged in, so /m ends at 2 and is re-added
					// once, and musicListsByFolder keeps one entry per folder.
					// iterations ends as the total number of files across all folders, so each run is
					// added before an earlier run's count is merged in.
					iterations += mQtdeMusicaPorPasta;
					// Looks for an earlier run of the same folder. Its songs are inserted at index
					// 0, so they stay ahead of this run's songs, and its entries are removed from
					// both lists.
					for (int t = 0; t < folders.size(); t++) {
						if (folders.get(t).get(FOLDER_PATH_ANDROID).equals(nomePastaOld)) {
							mQtdeMusicaPorPasta += Integer.parseInt(folders.get(t).get(FOLDER_MUSIC_COUNT));
							listIDMusicsForFolder.addAll(0, musicListsByFolder.remove(app.helpers.AppUtils.indexOfStringList(musicListsByFolder, nomePastaOld, FOLDER_PATH_ANDROID)).get("MUSICAS"));
							folders.remove(t);
							break;
						}
					}

					// The flushed run becomes one folder entry and one song-list entry under the
					// old path, after which the per-run state is reset for the new folder.
					HashMap<String, String> songRecord = new HashMap<String, String>();
					songRecord.put(FOLDER_PATH_ANDROID, nomePastaOld);
					songRecord.put(FOLDER_MUSIC_COUNT, String.valueOf(mQtdeMusicaPorPasta));
					songRecord.put(VIDEO_ART_URL, videoArtUrlForFolder);
					folders.add(songRecord);
					HashMap<String, ArrayList> hashMusicas = new HashMap<String, ArrayList>();
					ArrayList<String> listaPasta = new ArrayList();
					listaPasta.add(nomePastaOld);
					hashMusicas.put(FOLDER_PATH_ANDROID, listaPasta);
					hashMusicas.put("MUSICAS", listIDMusicsForFolder);
					musicListsByFolder.add(hashMusicas);
					listIDMusicsForFolder = new ArrayList();
					nomePastaOld = PathUtils.getFolderPath(dataArray.get(i).get(MediaStore.Audio.Media.DATA));
					mQtdeMusicaPorPasta = 0;
					videoArtUrlForFolder = "";
				}

				// The current file's ID joins the run only after any flush, so it is counted in
				// its own folder.
				listIDMusicsForFolder.add(dataArray.get(i).get(MediaStore.Audio.Media._ID));

				// The last non-empty video path seen in a run becomes the folder's video art; e.g.
				// audio, video A, audio, video B gives B.
				String videoArtUrlAux = dataArray.get(i).get(VIDEO_ART_URL);
				if (videoArtUrlAux != null && !videoArtUrlAux.equals("")) {
					videoArtUrlForFolder = videoArtUrlAux;
				}

				mQtdeMusicaPorPasta ++;

			}
			// After the loop the final run is still pending, so it goes through the same merge and
			// flush as inside the loop.
			iterations += mQtdeMusicaPorPasta;
			for (int t = 0; t < folders.size(); t++) {
				if (folders.get(t).get(FOLDER_PATH_ANDROID).equals(nomePastaOld)) {
					mQtdeMusicaPorPasta += Integer.parseInt(folders.get(t).get(FOLDER_MUSIC_COUNT));
					listIDMusicsForFolder.addAll(0, musicListsByFolder.remove(app.helpers.AppUtils.indexOfStringList(musicListsByFolder, nomePastaOld, FOLDER_PATH_ANDROID)).get("MUSICAS"));
					folders.remove(t);
					break;
				}
			}
			HashMap<String, String> songRecord = new HashMap<String, String>();
			songRecord.put(FOLDER_PATH_ANDROID, nomePastaOld);
			songRecord.put(FOLDER_MUSIC_COUNT, String.valueOf(mQtdeMusicaPorPasta));
			songRecord.put(VIDEO_ART_URL, videoArtUrlForFolder);
			folders.add(songRecord);
			HashMap<String, ArrayList> hashMusicas = new HashMap<String, ArrayList>();
			ArrayList<String> listaPasta = new ArrayList();
			listaPasta.add(nomePastaOld);
			hashMusicas.put(FOLDER_PATH_ANDROID, listaPasta);
			hashMusicas.put("MUSICAS", listIDMusicsForFolder);
			musicListsByFolder.add(hashMusicas);

			try {
				// The sort column comes from getSortColumn with 4, and a stored setting can
				// reverse the order. A failure here keeps the grouped order and is only logged.
				Collections.sort(folders, new AppUtils.SortComparator(AppUtils.getSortColumn(database,4),true));
				if (Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForFolder))){
					folders=AppUtils.reverseList(folders);
				}
			}catch (Exception ex){
				app.helpers.AppUtils.logError(true,ex,context);
			}
			itemCount = folders.size();

			// host receives the total number of files, not the number of folders.
			host.onSelectionChanged(iterations);
			// Ad slots are added on top of the folder count, e.g. 20 folders and 3 ad slots give
			// 23 rows.
			int adCount= AppUtils.countIntervalItems(adItems,itemCount,spanLarge,spanSmall);
			itemCount+=adCount;
			this.folderList=folders;

		} else {
			itemCount = 0;
		}
	}

	private FragmentActivity fragment;
	private LibraryFragment host;
	private ImageLoader imageLoader;
	private MusicDatabase database;
	private AppPreferences settings;
	private Context context;
	/**
	 * Row that opened the image picker from its menu; onImageSelected sends the chosen image to
	 * this row.
	 */
	private FolderViewHolder pendingHolder;
	/**
	 * True while the selection bar is in use; clicks and the options icon then toggle selection
	 * instead of opening menus or screens.
	 */
	private boolean multiSelectMode = false;
	/**
	 * Entries keyed by ItemKey names. The list is replaced, not cleared, when selection starts or
	 * ends, which is why startAction copies it first.
	 */
	private ArrayList<HashMap<String, String>> selectedItems = new ArrayList();
	/**
	 * Non-null while the selection bar is shown; toggleSelection writes the selected count into
	 * its title.
	 */
	ActionMode actionMode;
	private ActionMode.Callback actionCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_options_multi_select_action_bar, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			multiSelectMode = false;
			selectedItems = new ArrayList();
			host.refreshItems();
			if(emptyView != null){
				emptyView.setVisibility(View.VISIBLE);
			}

			try {
				if(host.playAllButton != null){
					if (AppPreferences.getInstance(context).isPlayButtonAllScreen()) {
						host.playAllButton.show();
					}
				}
			}catch (Exception exb){
				app.helpers.AppUtils.logError(true,exb,context);
			}

		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem btOpcoes = menu.findItem(R.id.menu_options_multi_select_action_bar_play);
			btOpcoes.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			btOpcoes = menu.findItem(R.id.menu_options_multi_select_action_bar_delete);
			btOpcoes.setVisible(false);

			btOpcoes = menu.findItem(R.id.menu_options_multi_select_action_bar_addqueue);
			btOpcoes.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			btOpcoes = menu.findItem(R.id.menu_options_multi_select_action_bar_addplaylist);
			btOpcoes.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
				case R.id.menu_options_multi_select_action_bar_play:
					startAction(PlayAction.PlaySelectedItens,null,null);
					return true;
				case R.id.menu_options_multi_select_action_bar_shuffle:

					startAction(PlayAction.PlaySelectedItensWithShuffle,null,null);
					return true;
				case R.id.menu_options_multi_select_action_bar_addqueue:

					startAction(PlayAction.AddSelectedItensToQueue,null,null);
					return true;
				case R.id.menu_options_multi_select_action_bar_addplaylist:
					startAction(PlayAction.AddSelectedItensToPlaylist,null,null);
					return true;
				default:
					return false;
			}
		}
	};

	public enum PlayAction {
		PlayItem,
		PlayItemDontShowFullPlayer,
		PlaySelectedItens,
		PlaySelectedItensWithShuffle,
		AddToQueue,
		AddSelectedItensToQueue,
		AddToPlaylist,
		AddSelectedItensToPlaylist,
		PlayAllButton,
		PlayAllButtonWithShuffle;
	}

	// Define o que vai ser gravado na lista de Ids de selecionados. Os valores são os nomes dos registros.
	private enum ItemKey {
		PositionInAdapter,
		IDItem,
		ArtWorkUrl;
	}

	@Override
	public int getItemCount() {
		return itemCount;
	}

	private View emptyView;

	/**
	 * Finds the entry whose path equals the argument and returns its stored ID list itself, not a
	 * copy. If the lookup throws, e.g. for a path that is not in the list, it logs and returns
	 * null.
	 */
	private ArrayList getFolderMusics(String truePosition) { //Vai passar a pasta escolhida pelo usuario para exibir suas musicas
		int position = 0;//Para não dar erro!
		try {
			position = app.helpers.AppUtils.indexOfStringList(musicListsByFolder, truePosition, FOLDER_PATH_ANDROID);
			return musicListsByFolder.get(position).get("MUSICAS");
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("mListaMusicasDaPastaSize", String.valueOf(musicListsByFolder.size()));
			FirebaseCrashlytics.getInstance().setCustomKey("position", String.valueOf(position));
			FirebaseCrashlytics.getInstance().setCustomKey("caminhoPasta", String.valueOf(truePosition));
			app.helpers.AppUtils.logError(true, e,context);
		}
		return null;
	}

	// Runs the given action on the songs of the chosen folders in the background
	private void startAction(PlayAction pPlayAction, String pCaminhoPasta, String pUrlImagem) {
		// Check click time
		if(System.currentTimeMillis() - lastActionTime <= 2000){ //Tempo para evitar clicar várias vezes rapidamente
			return;
		}
		// Store click time
		lastActionTime = System.currentTimeMillis();

		try {
			// The progress bar is shown on every API level except 24 (Build.VERSION_CODES.N).
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
				fragment.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.VISIBLE);
			}
		}catch (Exception e){
			app.helpers.AppUtils.logError(true,e,context);
		}

		// The copy is taken on the UI thread because onDestroyActionMode swaps selectedItems while
		// the task may still be reading it.
		final ArrayList<HashMap<String, String>> selecionados = new ArrayList<HashMap<String, String>>(selectedItems);
		new AsyncTask(){
			@Override
			protected Object doInBackground(Object... voids) {
				// The arguments arrive through the varargs in the order passed to
				// executeOnExecutor: action, folder path, image URL.
				PlayAction pPlayAction = (PlayAction)voids[0];
				String pCaminhoPasta = (String)voids[1];
				String urlImagem = (String)voids[2];
				ArrayList mLista_IDs_Musicas = new ArrayList();
				// For the selected-items actions, IDItem holds the folder path of each selected
				// row, and the IDs of all these folders are joined in selection order.
				if (pPlayAction.equals(PlayAction.PlaySelectedItens) || pPlayAction.equals(PlayAction.PlaySelectedItensWithShuffle) || pPlayAction.equals(PlayAction.AddSelectedItensToQueue) || pPlayAction.equals(PlayAction.AddSelectedItensToPlaylist)){
					ArrayList listaPastas = AppUtils.extractColumn(selecionados, ItemKey.IDItem.name());

					if (listaPastas != null && listaPastas.size() > 0) {
						for (int i = 0; i < listaPastas.size(); i++) {
							ArrayList tmLista_IDs_Musicas = getFolderMusics((String) listaPastas.get(i));
							if (tmLista_IDs_Musicas != null) {
								mLista_IDs_Musicas.addAll(tmLista_IDs_Musicas);
								if (pPlayAction.equals(PlayAction.PlaySelectedItens) || pPlayAction.equals(PlayAction.PlaySelectedItensWithShuffle) || pPlayAction.equals(PlayAction.AddSelectedItensToQueue)) {
									// selecionados.get(i) is taken to be the entry
									// listaPastas.get(i) came from. Recents are recorded for play
									// and queue, not for playlist.
									database.addRecent(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()), selecionados.get(i).get(ItemKey.IDItem.name()), null);
								}
							}
						}
					}
				} else if (pPlayAction.equals(PlayAction.PlayAllButton) || pPlayAction.equals(PlayAction.PlayAllButtonWithShuffle)){
					// Play-all joins every folder in its current sorted order.
					ArrayList listaPastas = AppUtils.extractColumn(folders,FOLDER_PATH_ANDROID);

					if (listaPastas != null && listaPastas.size() > 0) {
						for (int i = 0; i < listaPastas.size(); i++) {
							ArrayList tmLista_IDs_Musicas = getFolderMusics((String) listaPastas.get(i));
							if (tmLista_IDs_Musicas != null) {
								mLista_IDs_Musicas.addAll(tmLista_IDs_Musicas);
							}
						}
					}
				} else {
					// Single-folder actions use the path taken from the row's tag.
					mLista_IDs_Musicas = getFolderMusics(pCaminhoPasta);
					if (pPlayAction.equals(PlayAction.PlayItem) || pPlayAction.equals(PlayAction.PlayItemDontShowFullPlayer) || pPlayAction.equals(PlayAction.AddToQueue)) {
						database.addRecent(String.valueOf(MusicDatabase.MediaKind.Folder.ordinal()), pCaminhoPasta, null);
					}
				}

				// With no IDs nothing is posted to the UI, but onPostExecute still runs and resets
				// the guard.
				if(mLista_IDs_Musicas == null || mLista_IDs_Musicas.size() == 0){
					return null;
				}

				// Playlist actions open the picker and end selection. The runnable below then
				// matches none of its branches and only finishes the ActionMode.
				if (pPlayAction.equals(PlayAction.AddSelectedItensToPlaylist) || pPlayAction.equals(PlayAction.AddToPlaylist)) {
					final ArrayList tmpLista_IDs_Musicas=mLista_IDs_Musicas;
					fragment.runOnUiThread(new Runnable() {
							   @Override
							   public void run() {
								   new PlaylistPickerDialog(context, tmpLista_IDs_Musicas, null);
								   if (actionMode != null) {
									   actionMode.finish();
								   }
							   }
						   });
				}

				final ArrayList tmLista_IDs_Musicas=mLista_IDs_Musicas;
				fragment.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Queue actions send the IDs through EventBus to the playback side,
						// starting at position 0.
						if (pPlayAction.equals(PlayAction.AddToQueue) || pPlayAction.equals(PlayAction.AddSelectedItensToQueue)) {
							android.os.Bundle mBundle = new android.os.Bundle();
							mBundle.putStringArrayList("lista_ids", tmLista_IDs_Musicas);
							mBundle.putInt("position_clicked",0);
							EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, mBundle));

						} else {
							// This variant starts the music service with a new list without
							// opening the full-screen player.
							if (pPlayAction.equals(PlayAction.PlayItemDontShowFullPlayer)) {
								android.os.Bundle bundle = new android.os.Bundle();
								bundle.putStringArrayList("lista_ids", tmLista_IDs_Musicas);
								bundle.putInt("position_clicked",0);
								bundle.putString("_CallScreen_", "Pastas ponto 2");
								AppUtils.startMusicService(context,bundle, BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist,fragment.getClass().getName(),AppUtils.SetAction.Add);
								AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.NovaPlaylist);
							} else if (pPlayAction.equals(PlayAction.PlayItem) || pPlayAction.equals(PlayAction.PlaySelectedItens) || pPlayAction.equals(PlayAction.PlaySelectedItensWithShuffle) || pPlayAction.equals(PlayAction.PlayAllButton) || pPlayAction.equals(PlayAction.PlayAllButtonWithShuffle)) {
								Intent intent = new Intent(context, FullScreenPlayerActivity.class);
								intent.putExtra("lista_ids", tmLista_IDs_Musicas);
								intent.putExtra("_CallScreen_", "Pastas ponto 1");
								intent.putExtra("position_clicked", 0);
								// Shuffle variants start at the middle of the list, e.g. 7 IDs
								// give position 3, and ask the player to turn shuffle on.
								if (pPlayAction.equals(PlayAction.PlayAllButtonWithShuffle) || pPlayAction.equals(PlayAction.PlaySelectedItensWithShuffle)) {
									intent.putExtra("position_clicked", tmLista_IDs_Musicas.size() / 2);
									intent.putExtra("LigarShuffleNovaLista", true);
								}
								context.startActivity(intent);
								AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.NovaPlaylist);
							}
						}
						if(actionMode != null) {
							actionMode.finish();
						}
					}
				});

				return null;
			}

			// Runs on the UI thread through onPostExecute. Setting lastActionTime to 0 ends the
			// guard as soon as the task finishes, whatever its result.
			protected void hideProgress(Void aVoid) {
				lastActionTime = 0;

				try {
					fragment.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.GONE);
				}catch (Exception e){
					app.helpers.AppUtils.logError(true,e,context);
				}

				super.onPostExecute(aVoid);
			}

			@Override
			protected void onPostExecute(Object o) {
				hideProgress((Void) o);
			}
		}.executeOnExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				Thread thread = new Thread(command);
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}
		},pPlayAction,pCaminhoPasta,pUrlImagem,null);

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int viewPosition) {
		if (holder==null){
			return;
		}
		if (getItemViewType(viewPosition) == 1) {
			try {
				AppUtils.fillAdView(context, adItems, (ItemViewHolder) holder, viewPosition, spanLarge, spanSmall);
			}catch (Exception ex){
				app.helpers.AppUtils.logError(true,ex,context);
			}
		}else {
			int clonePosition = AppUtils.adjustIndexForAds(adItems, spanLarge, viewPosition, spanSmall);
			FolderViewHolder viewHolder=(FolderViewHolder) holder;

			// The image is reset to the folder placeholder with a null tag first, so a recycled
			// row does not keep the previous folder's art or image path.
			viewHolder.getArtImage().setAlpha(0.8f);
			viewHolder.getArtImage().setTag(null);
			imageLoader.loadFileSquare("",imageWidth, viewHolder.getArtImage(), 0, R.drawable.folder72dp, -1, null, false);

			//Seta o Nome da Pasta
			String name = PathUtils.getFolderName(folders.get(clonePosition).get(FOLDER_PATH_ANDROID));
			viewHolder.getNameText().setText(name);
			viewHolder.getNameText().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
			viewHolder.getNameText().setAlpha(AppUtils.alphaHigh);

			//Seta o Caminho Escrito
			String caminhoToDisplay = PathUtils.getDisplayPath(folders.get(clonePosition).get(FOLDER_PATH_ANDROID));
			viewHolder.getPathText().setText(caminhoToDisplay);
			//Seta o Caminho Verdadeiro
			viewHolder.getPathText().setTag(folders.get(clonePosition).get(FOLDER_PATH_ANDROID));
			viewHolder.getPathText().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
			viewHolder.getPathText().setAlpha(AppUtils.alphaFactor);

			//Seta a qtde de musicas
			viewHolder.getCountText().setText(folders.get(clonePosition).get(FOLDER_MUSIC_COUNT) + " " + context.getResources().getString(R.string.musicas));
			viewHolder.getCountText().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
			viewHolder.getCountText().setAlpha(AppUtils.alphaFactor);

			// The host's batch loader loads the folder art using that folder's album IDs from
			// folderArtMap.
			host.getFolderBatchLoader().loadFolderArt(host.getImageCache(),viewHolder.getArtImage(),clonePosition, name,folders.get(clonePosition).get(FOLDER_PATH_ANDROID),folderArtMap);
			// The checkbox state follows selectedItems and multiSelectMode at bind time.
			viewHolder.updateCheckbox();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		if (viewType == 1) {
			View view =  LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.fragment_line_native_ads, null);
			try {
				final ViewGroup parent = (ViewGroup) view.getParent();
				if (parent != null) {
					parent.removeView(view);
				}
			}catch (Exception ex){
			}

			return new ItemViewHolder(view);
		} else {
			View view;
			try {
				view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.fragment_tab_pastas, null);
			} catch (Exception ex) {
				try {
					view = View.inflate(context,R.layout.fragment_tab_pastas, null);
				} catch (Exception ex2) {
					app.helpers.AppUtils.logError(true,ex2,context);
					return null;
				}
			}

			// Return a new holder instance
			return new FolderAdapter.FolderViewHolder(view);
		}
	}

	/**
	 * Sends a picked image path to the row saved in pendingHolder. With no row saved, an error
	 * toast is shown, but only while the activity is not finishing.
	 */
	public void onImageSelected(String imgURL) {
		FolderAdapter.FolderViewHolder pending = this.pendingHolder;
		if (pending == null) {
			Activity fragmentRef = this.fragment;
			if (fragmentRef != null && !fragmentRef.isFinishing()) {
				Toaster.error(this.fragment, R.string.msg_img_not_get, Toast.LENGTH_SHORT).show();
			}
		} else {
			pending.renameArtwork(imgURL);
		}
	}

	public void startActionSimple(PlayAction pPlayAction) {
		startAction(pPlayAction,null,null);
	}

	@Override
	public int getItemViewType(int position) {
		int itemType;
		itemType=AppUtils.isAdPosition(adItems, position, spanLarge, spanSmall);
		return itemType;
	}
	// Provide a direct reference to each of the views within a data item
	// Used to cache the views within the item layout for fast access
	public class FolderViewHolder extends RecyclerView.ViewHolder {
		// Your holder should contain a member variable
		// for any view that will be set as you render a row
		private final TextView nameText;
		private final TextView pathText;
		private final TextView countText;
		private final ImageView optionsIcon;
		private final SimpleDraweeView artImage;
		private final CarvalhoCardView cardView;
		/**
		 * Set when a new image load starts and cleared by the first onDone, so a repeated callback
		 * is ignored.
		 */
		private Boolean imageChangePending = false;
		private View rootView;

		// We also create a constructor that accepts the entire item row
		// and does the view lookups to find each subview
		public FolderViewHolder(View itemView) {
			// Stores the itemView in a public final member variable that can be used
			// to access the context from any ViewHolder instance.
			super(itemView);
			this.rootView=itemView;
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Check for slow clicks
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastActionTime <= 2000){
						return;
					}

					if (multiSelectMode) {
						toggleSelection(String.valueOf(getPathText().getTag().toString()), String.valueOf(getArtImage().getTag()));
					} else {
						// Outside selection mode, a click opens the folder's song list and passes
						// the name, count, full path, width and current image path.
						Intent intent = new Intent(fragment, tabMusicasAsActivity.class);
						intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Pastas.name());
						intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getResources().getString(R.string.Folder) + ": " + getNameText().getText().toString());
						intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), getCountText().getText());
						intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name(), getPathText().getTag().toString());
						intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasDisplay.name(), getNameText().getText().toString());
						intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.WidthImage.name(), imageWidth);

						if (getArtImage().getTag() != null) {
							intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), getArtImage().getTag().toString());
						} else {
							intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), "");
						}

						android.view.View mainContentView = getCardView();
						android.view.View imageView = getArtImage();
						String titulo = context.getString(R.string.link_toMusics);
						String imagem = context.getString(R.string.link_toMusics2);


						// The card and the image are paired with transition names from string
						// resources for the shared-element animation.
						Pair hero1 = Pair.create(mainContentView, titulo);
						Pair hero2 = Pair.create(imageView, imagem);
						ActivityOptions transitionAnimation = ActivityOptions.makeSceneTransitionAnimation(fragment, hero1, hero2);
						context.startActivity(intent, transitionAnimation.toBundle());
					}
				}
			});

			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// The first long press opens the selection bar with a fresh selection and asks
					// host to redraw every row in checkbox mode; later long presses only toggle
					// this row.
					multiSelectMode = true;
					if (actionMode == null) {
						selectedItems = new ArrayList();
						actionMode = fragment.startActionMode(actionCallback);
						host.refreshItems();
					}

					try {
						if (host.playAllButton != null) {
							host.playAllButton.hide();
						}
					}catch (Exception exb){
						app.helpers.AppUtils.logError(true,exb,context);
					}

					toggleSelection(String.valueOf(getPathText().getTag().toString()), String.valueOf(getArtImage().getTag()));
					return true;
				}
			});

			artImage =  itemView.findViewById(R.id.fragment_tab_pastas_img_pasta);
			cardView =  itemView.findViewById(R.id.fragment_tab_pastas_card_view);
			// When AppUtils.adCountA is non-zero, it is used as a color resource id for the card
			// background.
			if(AppUtils.adCountA != 0) {
				cardView.setAlpha(1f);
				cardView.setBackgroundColor(fragment.getResources().getColor(AppUtils.adCountA));
			}

			nameText =  itemView.findViewById(R.id.fragment_tab_pastas_nome_pasta);
			pathText =  itemView.findViewById(R.id.fragment_tab_pastas_caminho_pasta);
			countText =  itemView.findViewById(R.id.fragment_tab_pastas_qtde_musicas);
			optionsIcon =  itemView.findViewById(R.id.fragment_tab_pastas_options_icon);

			optionsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// In selection mode the options icon works as the row's checkbox; otherwise it
					// opens the folder's popup menu.
					if (multiSelectMode){
						toggleSelection(String.valueOf(getPathText().getTag().toString()),String.valueOf(getArtImage().getTag()));
					}else {
						PopupMenu popup = new PopupMenu(context, v);
						//registering popup with OnMenuItemClickListener
						popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								if (context == null) {
									return true;
								}
								switch (item.getItemId()) {
									case R.id.menu_options_file_add_fila:
										FolderAdapter.FolderViewHolder.this.getFolderAdapter().startAction(FolderAdapter.PlayAction.AddToQueue, FolderAdapter.FolderViewHolder.this.getPathText().getTag().toString(), String.valueOf(FolderAdapter.FolderViewHolder.this.getArtImage().getTag()));
										return true;
									case R.id.menu_options_file_add_playlist:
										FolderAdapter.FolderViewHolder.this.getFolderAdapter().startAction(FolderAdapter.PlayAction.AddToPlaylist, FolderAdapter.FolderViewHolder.this.getPathText().getTag().toString(), String.valueOf(FolderAdapter.FolderViewHolder.this.getArtImage().getTag()));
										return true;
									case R.id.menu_options_file_edit_img:
										// The row is saved as pendingHolder and is also given a
										// direct callback, so the image reaches renameArtwork by
										// either route.
										FolderAdapter.FolderViewHolder.this.getFolderAdapter().pendingHolder = FolderAdapter.FolderViewHolder.this;
										ImagePickerDialog picker = new ImagePickerDialog();
										picker.showFromFolders(FolderAdapter.this.host, null, null,
												FolderAdapter.FolderViewHolder.this.getNameText().getText().toString(),
												new ImagePickerDialog.PathCallback() {
													@Override
													public void onPathSelected(String p) {
														renameArtwork(p);
													}
												});
										return true;
									case R.id.menu_options_file_play:
										FolderAdapter.FolderViewHolder.this.getFolderAdapter().startAction(FolderAdapter.PlayAction.PlayItemDontShowFullPlayer, FolderAdapter.FolderViewHolder.this.getPathText().getTag().toString(), String.valueOf(FolderAdapter.FolderViewHolder.this.getArtImage().getTag()));
										return true;
								}

								return false;
							}
						});
						//inflating menu from xml resource
						popup.inflate(R.menu.menu_options_file);
						// The image-edit item is made visible for folder rows.
						MenuItem mEdit = popup.getMenu().findItem(R.id.menu_options_file_edit_img);
						mEdit.setVisible(true);
						app.helpers.AppUtils.forceShowMenuIcons(popup);
						//displaying the popup
						try {
							popup.show();
						} catch (Exception e) {
						}
					}
				}
			});


		}

		/**
		 * Selection is keyed by the adapter position as a string, so toggling the same row again
		 * removes it. The bar title shows the selected count, which needs actionMode to be
		 * non-null.
		 */
		private void toggleSelection(String pSelectedID, String pArtWorkUrl) {
			int pIndex=app.helpers.AppUtils.indexOfString(selectedItems,String.valueOf(getAdapterPosition()),ItemKey.PositionInAdapter.name());
			if (pIndex != -1) {
				selectedItems.remove(pIndex);
			} else {
				HashMap item = new HashMap();
				item.put(ItemKey.IDItem.name(), pSelectedID);
				item.put(ItemKey.PositionInAdapter.name(), String.valueOf(getAdapterPosition()));
				item.put(ItemKey.ArtWorkUrl.name(), pArtWorkUrl);
				selectedItems.add(item);
			}
			actionMode.setTitle(String.valueOf(selectedItems.size()));

			updateCheckbox();
		}

		/** Grava a nova imagem do alburm */
		private void renameArtwork(String pNewUrl) {
			File tempFile=new File(pNewUrl);
			try {
				host.getImageCache().deleteCachedAlbumArt(getNameText().getText().toString(), getPathText().getTag().toString(), database);
				File artURLDestiny = new File(host.getImageCache().newCachePath());
				// Any file already at the destination is removed first so renameTo can take its
				// place.
				if (artURLDestiny.exists()) {
					artURLDestiny.delete();
				}

				if (tempFile.renameTo(artURLDestiny)) {
					final String tmpImgURL = artURLDestiny.getPath();
					database.updateArtPath(getPathText().getTag().toString(), artURLDestiny.getPath());
						imageChangePending = true;

					imageLoader.trimMemory(ImageLoader.ImageEvent.ChangeImage);
						imageLoader.loadFileSquare(tmpImgURL, imageWidth, getArtImage(), 50, -1, R.drawable.folder72dp,new ImageLoader.ImageCallback()  {
								@Override
								public void onSuccess(Bitmap bitmap) {

								}

								@Override
								public void onSuccessWithPath(Bitmap bitmap, String url) {}

								@Override
								public void onDone(Boolean sucesso) {
									// Only the first onDone after a new load is handled.
									if (!imageChangePending) return;
									imageChangePending = false;
									if (sucesso){
										getArtImage().setTag(tmpImgURL);
										Toaster.success(context, context.getString(R.string.msg_no_sucesso_edit_Metadata), Toast.LENGTH_SHORT)
												.show();
										AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.OutraAcaoComAds);
									} else {
										// If the load fails, the moved file is deleted and the tag
										// is emptied, so the row no longer points at it.
										File fileTemp = new File(tmpImgURL);
										if (fileTemp.exists()) {
											fileTemp.delete();
										}
										getArtImage().setTag("");
										Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
										FirebaseCrashlytics.getInstance().setCustomKey("imgURL", pNewUrl);
										FirebaseCrashlytics.getInstance().setCustomKey("getIdAlbum()", String.valueOf(getNameText().getText()));
										app.helpers.AppUtils.logError(true,new Exception("Can't rename file"),context);
									}
								}
							}, true);

				} else {
					Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
					FirebaseCrashlytics.getInstance().setCustomKey("imgURL", pNewUrl);
					FirebaseCrashlytics.getInstance().setCustomKey("getIdAlbum()", String.valueOf(getNameText().getText()));
					app.helpers.AppUtils.logError(true,new Exception("Can't rename file"),context);
				}

				// After a successful move the temporary path no longer exists, so this delete only
				// matters when the move failed.
				tempFile.delete();
			}catch (Exception ex){
				FirebaseCrashlytics.getInstance().setCustomKey("imgURL", pNewUrl);
				FirebaseCrashlytics.getInstance().setCustomKey("getIdAlbum()", String.valueOf(getNameText().getText()));
				app.helpers.AppUtils.logError(true,ex,context);
				Toaster.error(context, R.string.msg_error_edit_file, Toast.LENGTH_SHORT).show();
			}
		}

		public TextView getPathText() {
			return pathText;
		}

		public CarvalhoCardView getCardView() {
			return cardView;
		}

		public TextView getNameText() {
			return nameText;
		}

		public TextView getCountText() {
			return countText;
		}

		public SimpleDraweeView getArtImage() {
			return artImage;
		}

		/**
		 * Shows three states: a checked or an unchecked box during selection mode, and options
		 * dots tinted with adCountB otherwise. rootView's selected state follows the box.
		 */
		public void updateCheckbox() {
			boolean isSelected = false;
			if (app.helpers.AppUtils.indexOfString(selectedItems, String.valueOf(getAdapterPosition()), ItemKey.PositionInAdapter.name()) != -1) {
				isSelected = true;
			}

			if (isSelected && multiSelectMode){
				Drawable vectorDrawable = ContextCompat.getDrawable(context, R.drawable.checkbox_checked_31dp);
				optionsIcon.setImageDrawable(vectorDrawable);
				rootView.setSelected(true);
			}else if (!isSelected && multiSelectMode){
				Drawable vectorDrawable = ContextCompat.getDrawable(context, R.drawable.checkbox_unchecked_31dp);
				optionsIcon.setImageDrawable(vectorDrawable);
				rootView.setSelected(false);
			}else {
				Drawable vectorDrawable = ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow);
				optionsIcon.setImageDrawable(vectorDrawable);
				optionsIcon.setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));
				rootView.setSelected(false);
			}
		}

		/**
		 * Lets listeners inside nested anonymous classes reach the outer adapter.
		 */
		final FolderAdapter getFolderAdapter() {
			return FolderAdapter.this;
		}
	}
}
