/*
 * Lists the device's audio genres in a RecyclerView and lets the user play, queue or add them to a
 * playlist. The constructor queries MediaStore once. Each genre with at least one member of the
 * minimum duration becomes a map holding its id, its name and a "qtdemusicas" count. When video
 * files are shown, one extra entry with id "v<unknown>" stands for all qualifying videos. That
 * list is sorted, possibly reversed, and then read by row binding and by the fast scroller's
 * section names. Row taps open the genre's album screen. Menu choices and play-all go through
 * startGenreAction, which resolves track ids off the UI thread via getGenreIds and hands them to
 * the player on the UI thread.
 */
package app.genres;

import app.billing.AppPreferences;
import app.dialogs.AppUtils;
import app.dialogs.ImageLoader;
import app.dialogs.PlaylistPickerDialog;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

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
import com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Implements SectionProvider so the fast scroller can show one letter per row. The constructor
 * runs blocking content queries, so GenreFragment builds it on a background thread.
 */
public class GenreAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.SectionProvider {

    /**
     * Genre rows as HashMaps with keys Genres._ID, "name" and "qtdemusicas". Stays null when the
     * constructor finds neither audio nor video.
     */
    private ArrayList genreMaps = null;
    /**
     * Becomes the same list object as genreMaps once built. getSectionName reads it while
     * bindGenre reads genreMaps.
     */
    private ArrayList visibleGenres = null;
    private Context context = null;
    private FragmentActivity fragment = null;
    /**
     * Start time of the last accepted genre action. startGenreAction and row taps use it as a 2000
     * ms double-tap guard, and it is reset to 0 when the action's task finishes.
     */
    private long lastClickTime;
    /**
     * Row count returned by getItemCount. It is set to 0 on the early return, so an empty adapter
     * reports no rows.
     */
    private Integer genreCount;
    private AppPreferences settings = null;

    private MusicDatabase database;

    public GenreAdapter(Context context, FragmentActivity fragment) {
        AppUtils.setScreenName("Genre Frag");
        this.context = context;
        this.fragment = fragment;
        this.database = MusicDatabase.getInstance(context.getApplicationContext());

        settings = AppPreferences.getInstance(this.context);

        //Constrói uma lista de mapas, para armazenar informacoes sobre genre...
        final String[] essentials = new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        // Genres come back ordered by name, but this order is replaced later by the configured
        // sort.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, essentials, null, null, MediaStore.Audio.Genres.NAME + " ASC");
        String minSecs = settings.getMinSecsMusic(context);
        final String[] essentials2 = new String[] {MediaStore.Video.Media._ID};
        // minSecs is spliced straight into the selection, so shorter rows are skipped. The exclude
        // filter is requested with true for video queries and with false for audio member queries.
        String where = MediaStore.Video.Media.DURATION + " >= " + minSecs + AppUtils.buildExcludeFilter(context, true);

        //mostra videos na lista de localizar\musicas?
        Cursor cursorVideos = null;
        if (settings.isShowVideoFiles()) {
            cursorVideos = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, essentials2, where, null, null);
        }

        // Nothing to list: genreMaps and visibleGenres stay null, whichever cursor was opened is
        // closed, and the adapter has zero rows.
        if ((cursor == null || cursor.getCount() == 0) && (cursorVideos == null || cursorVideos.getCount() == 0)) {
            genreCount = 0;
            if (cursor != null) cursor.close();
            if (cursorVideos != null) cursorVideos.close();
            return;
        }

        genreMaps = new ArrayList();
        try {
            if (cursor != null) {
                Cursor membersCursor = null;
                // Walks every genre row by position. A genre is kept only when its member query
                // returns at least one row.
                for (int i = 0; i <= cursor.getCount()-1; i++) {
                    cursor.moveToPosition(i);
                    String genreIdCursor = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
                    if ((genreIdCursor != null) || (android.os.Build.VERSION.SDK_INT < 30)) {
                        long genreId = Long.parseLong(genreIdCursor);
                        try {
                            String[] essentials1 = new String[]{MediaStore.Audio.Genres.Members._ID};
                            String selection = MediaStore.Audio.Genres.Members.DURATION + " >= " + minSecs + AppUtils.buildExcludeFilter(context, false);
                            // Counts this genre's members that pass the duration and exclude
                            // filter. There is one query per genre, so the constructor's cost
                            // grows with the number of genres.
                            membersCursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), essentials1, selection, null, null);

                            // Genres whose members are all filtered out get no entry, so a listed
                            // count is never 0.
                            if ((membersCursor != null) && (membersCursor.getCount() > 0)) {
                                // Insere nome do genero e a quantidade de musicas.
                                HashMap mapGeneros = new HashMap();
                                mapGeneros.put(MediaStore.Audio.Genres._ID, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres._ID)));
                                mapGeneros.put("name", AppUtils.genreNameOrDefault(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME)), context));
                                // The count is stored as text; bindGenre appends the
                                // R.string.musicas text to it.
                                mapGeneros.put("qtdemusicas", String.valueOf(membersCursor.getCount()));
                                genreMaps.add(mapGeneros);
                            }
                        } catch (Exception ex) {
                            // A failing genre is logged and skipped. The finally block below still
                            // closes its member cursor before the next genre reuses the variable.
                            app.helpers.AppUtils.logError(true, ex, context);
                        } finally {
                            if (membersCursor != null) {
                                membersCursor.close();
                            }
                        }
                    }
                }
            }

            //se encontrou videos... add um registro aqui para representar o genero de videos..
            if ((cursorVideos != null) && (cursorVideos.getCount() > 0)) {
                HashMap mapGeneros = new HashMap();
                // The "v" prefix marks the video pseudo-genre. getGenreIds tests for it with
                // startsWith("v") and switches to the video table.
                mapGeneros.put(MediaStore.Audio.Genres._ID, "v<unknown>");
                mapGeneros.put("name", AppUtils.genreNameOrDefault(MediaStore.UNKNOWN_STRING, context));
                // Its count is every video passing the duration and exclude filter, not a
                // per-genre count.
                mapGeneros.put("qtdemusicas", String.valueOf(cursorVideos.getCount()));
                genreMaps.add(mapGeneros);
            }

            //cria um objeto com Columnas do banco para ordenar a consulta.apartir de uma string
            try {
                // The sort key comes from a stored setting. If reading it or sorting throws, the
                // error is logged and the list keeps the order built above.
                String sorttt = AppUtils.getSortColumn(database, 5);
                Collections.sort(genreMaps, new AppUtils.SortComparator(sorttt, false));

                //carrega valor salvo de Reverter lista Musicas.
                if (Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForGenre))) {
                    genreMaps = AppUtils.reverseList(genreMaps);
                }
            } catch (Exception ex) {
                app.helpers.AppUtils.logError(true, ex, context);
            }
        }
        catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
        } finally {
            // Both top-level cursors are closed here on success and on failure; the member cursors
            // were already closed per genre.
            if (cursor != null) {
                cursor.close();
            }
            if (cursorVideos != null) {
                cursorVideos.close();
            }
        }

        genreCount = genreMaps.size();
        // Both fields now point at one list, so the sorting or reversing above is seen by binding
        // and by section names alike.
        visibleGenres = genreMaps;
    }

    /**
     * Returns the media ids to play for one row. For an audio genre, these are members flagged
     * is_music that pass the duration and exclude filter, ordered by album and then by display
     * name. For the "v" pseudo-genre, these are every qualifying video, each id prefixed "v":
     * video 42 becomes "v42". The list is empty when the audio id fails to parse, the query throws
     * or returns null, or videos are hidden.
     */
    private ArrayList getGenreIds(String genreId) {
        Cursor cursor = null;
        final String[] essentials2 = new String[]{MediaStore.Audio.Genres.Members._ID};
        String minSecs = settings.getMinSecsMusic(context);
        boolean isVideo = genreId != null && genreId.startsWith("v");

        if (!isVideo) {
            String where1 = "is_music AND " + MediaStore.Video.Media.DURATION + " >= " + minSecs + AppUtils.buildExcludeFilter(context, false);
            try {
                cursor = context.getContentResolver().query(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genreId)), essentials2, where1, null,
                        MediaStore.Audio.Genres.Members.ALBUM+" , "+ MediaStore.Audio.Genres.Members.DISPLAY_NAME +" ASC" );
            } catch (Exception ex) {
                return new ArrayList();
            }

        } else {
            String where1 = MediaStore.Video.Media.DURATION + " >= " + minSecs + AppUtils.buildExcludeFilter(context, true);
            if (settings.isShowVideoFiles()) {
                // The video query is sorted by the Genres.Members ALBUM and DISPLAY_NAME column
                // names, used here against the video table.
                cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, essentials2, where1, null,
                        MediaStore.Audio.Genres.Members.ALBUM+" , "+ MediaStore.Audio.Genres.Members.DISPLAY_NAME +" ASC" );
            }
        }

        if (cursor == null) {
            return new ArrayList();
        }

        ArrayList ids = new ArrayList();
        // Ids are collected as strings in cursor order, and the player side receives them
        // unchanged as "lista_ids".
        for (int i = 0; i <= cursor.getCount()-1; i++) {
            cursor.moveToPosition(i);
            if (!isVideo) {
                ids.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID)));
            }
            else {
                ids.add("v" + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.Members._ID)));
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * Selects what startGenreAction does with the resolved ids: queue them, start them without
     * opening the full player, or open the full player with every genre's tracks, optionally
     * shuffled.
     */
    public enum PlayAction {
        AddToQueue,
        PlayDontShowFullPlayer,
        PlayAllButton,
        PlayAllButtonWithShuffle
    }

    /**
     * Resolves ids on a background thread, then acts on them on the UI thread. clickId is the
     * row's genre id, or null for the two play-all actions. A call within 2000 ms of the last
     * accepted one returns at once. The window is cleared when the task finishes, so a new call is
     * accepted right after.
     */
    private void startGenreAction(String clickId, PlayAction clickAction) {
        if ((System.currentTimeMillis() - lastClickTime) <= 2000) { return; }
        lastClickTime = System.currentTimeMillis();

        AsyncTask task = new AsyncTask() {
            @Override
            protected Void doInBackground(Object... clickStart) {
                PlayAction clickAction = (PlayAction) clickStart[0];
                String clickId = (String) clickStart[1];
                ArrayList ids = new ArrayList();

                // Play-all concatenates ids from every listed genre in display order, including
                // the video pseudo-genre. A track in several genres therefore appears once per
                // genre.
                if (clickAction.equals(PlayAction.PlayAllButton) || clickAction.equals(PlayAction.PlayAllButtonWithShuffle)) {
                    if (genreMaps != null) {
                        for (int i = 0; i<genreMaps.size();i++) {
                            ids.addAll(getGenreIds((String) ((HashMap)genreMaps.get(i)).get(MediaStore.Audio.Genres._ID)));
                        }
                    }
                }
                else {
                    ids = getGenreIds(clickId);
                }

                // With no ids, nothing is played or recorded, but the task still finishes and
                // hides the progress bar.
                if ((ids != null) && (ids.size() != 0)) {
                    ArrayList idList = ids;
                    // The history write, playback command and activity start run on the UI thread.
                    // Only the clicked genre is recorded: play-all has no clickId.
                    fragment.runOnUiThread(new Runnable() {
                        public void run() {
                            if (clickAction.equals(PlayAction.AddToQueue) || clickAction.equals(PlayAction.PlayDontShowFullPlayer))
                                database.addRecent(String.valueOf(MusicDatabase.MediaKind.Genre.ordinal()), clickId, null);
                            if (clickAction.equals(PlayAction.AddToQueue)) {
                                Bundle b = new Bundle();
                                b.putStringArrayList("lista_ids", idList);
                                b.putInt("position_clicked", 0);
                                // Queueing is posted through EventBus as a PlaybackCommand,
                                // starting at the first id.
                                EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, b));
                            } else if (clickAction.equals(PlayAction.PlayDontShowFullPlayer)) {
                                Bundle b = new Bundle();
                                b.putStringArrayList("lista_ids", idList);
                                b.putInt("position_clicked", 0);
                                b.putString("_CallScreen_", "Generos ponto 1");
                                // Starts a new playlist in the music service without opening
                                // FullScreenPlayerActivity.
                                AppUtils.startMusicService(context, b, BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist, fragment.getClass().getName(), AppUtils.SetAction.Add);
                                AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.NovaPlaylist);
                            } else if (clickAction.equals(PlayAction.PlayAllButton) || clickAction.equals(PlayAction.PlayAllButtonWithShuffle)) {
                                Intent fullPlayer = new Intent(context, FullScreenPlayerActivity.class);
                                fullPlayer.putExtra("lista_ids", idList);
                                fullPlayer.putExtra("_CallScreen_", "Genre");
                                fullPlayer.putExtra("position_clicked", 0);
                                if (clickAction.equals(PlayAction.PlayAllButtonWithShuffle)) {
                                    // Shuffle starts from the middle id and overrides the 0 set
                                    // above: 9 ids give position 4. It also sets the
                                    // LigarShuffleNovaLista extra.
                                    fullPlayer.putExtra("position_clicked", idList.size() / 2);
                                    fullPlayer.putExtra("LigarShuffleNovaLista", true);
                                }
                                context.startActivity(fullPlayer);
                                AppUtils.showAdIfAllowed(fragment, -1, AppUtils.AdAction.NovaPlaylist);
                            }
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object param) {
                finishScan((Void) param);
            }

            protected void finishScan(Void param) {
                // Clearing the timestamp ends the double-tap window as soon as the work is done,
                // rather than after 2000 ms.
                lastClickTime = 0;

                //esconde progressbar
                try {
                    // The progress bar belongs to the host activity's layout. If it is missing,
                    // the error is logged and the action still completes.
                    fragment.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.GONE);
                }
                catch (Exception ex) {
                    app.helpers.AppUtils.logError(true, ex, context);
                }

                super.onPostExecute(param);
            }
        };

        try {
            // Shown before the task starts; finishScan hides it again.
            fragment.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
        }
        // Each run gets its own maximum-priority thread instead of AsyncTask's shared default
        // executor. The action and the id are passed as parameters and read back by position in
        // doInBackground.
        task.executeOnExecutor(
                new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        Thread t = new Thread(command);
                        t.setPriority(Thread.MAX_PRIORITY);
                        t.start();
                    }
                }, clickAction, clickId);
    }


    @Override
    public String getSectionName(int position) {
        String nomeGenero = "";

        try {
            nomeGenero =  (String) ((HashMap) visibleGenres.get(position)).get("name");
            if ((nomeGenero == null) || (nomeGenero.equals(""))) {
                nomeGenero = "";
            }
            else {
                nomeGenero = nomeGenero.substring(0, 1).toUpperCase(Locale.US);
            }
        }
        catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, context);
        }
        return nomeGenero;
    }

    @Override
    public int getItemCount() {
        // genreCount is set in the constructor on both the empty and the filled path.
        return genreCount;
    }

    /**
     * Fills one row from genreMaps. The genre id goes into the name view's tag, which the row and
     * menu click handlers read back to know which genre was touched.
     */
    public void bindGenre(GenreViewHolder holder, int position) {
        HashMap<String, String> genreMap = (HashMap) genreMaps.get(position);

        String genreName = genreMap.get("name");
        holder.getNameView().setText(genreName);
        holder.getNameView().setTag(genreMap.get(MediaStore.Audio.Genres._ID));
        holder.getNameView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
        holder.getNameView().setAlpha(AppUtils.alphaHigh);

        holder.getCountView().setText(genreMap.get("qtdemusicas") + " " + context.getResources().getString(R.string.musicas));
        holder.getCountView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
        holder.getCountView().setAlpha(AppUtils.alphaFactor);

        holder.getOptionsIcon().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow));
        holder.getOptionsIcon().setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));

        int sizeToRequest = (int) context.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas);
        // Every row is loaded with the same arguments: an empty path and R.drawable.genre72dp at
        // the albums-and-artists image size.
        ImageLoader.getInstance(context.getApplicationContext()).loadFileSquare("", sizeToRequest, holder.getImageView(), 0, R.drawable.genre72dp, -1, null, false);
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent. The check below detaches the row if it is attached anyway,
        // because RecyclerView rejects item views that already have a parent.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tab_generos, null);

        try {
            ViewGroup parentRow = (ViewGroup) row.getParent();
            if (parentRow != null) {
                parentRow.removeView(row);
            }
        } catch (Exception ex) {
        }
        return new GenreViewHolder(row);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGenre((GenreViewHolder) holder, position);
    }

    /**
     * Entry point for the play-all actions; it passes no genre id.
     */
    public void startAction(PlayAction action) {
        startGenreAction(null, action);
    }

    /**
     * Holds one row's views and wires its clicks. As an inner class, it reaches the adapter's
     * context, activity and lastClickTime directly.
     */
    public class GenreViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView countView;
        private final SimpleDraweeView imageView;
        private final CarvalhoCardView cardView;
        private final SimpleDraweeView optionsIcon;

        public GenreViewHolder(View row) {
            super(row);
            row.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(final View view) {
                                           // Row taps are ignored while a genre action started in
                                           // the last 2000 ms has not finished.
                                           if ((System.currentTimeMillis() - lastClickTime) <= 2000) { return;  }

                                           Intent intent = new Intent(fragment, tabAlbunsAsActivity.class);
                                           intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.TabOrigin.tab_Generos.name());
                                           // The title is built from the text already bound to the
                                           // row, not from genreMaps.
                                           intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.TituloPrincipal.name(), context.getResources().getString(R.string.Genre) + ": " + getNameView().getText().toString());
                                           intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.TituloSecundario.name(), getCountView().getText());
                                           intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.WidthImage.name(), getImageView().getWidth());
                                           intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.NomeGenero.name(), getNameView().getText());
                                           // The id read from the tag is "v<unknown>" for the
                                           // video row.
                                           intent.putExtra(com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.ExtraKey.idGenero.name(), getNameView().getTag().toString());

                                           // Definir as transições para elementos compartilhados
                                           Pair p1 = Pair.create(getCardView(), context.getString(R.string.link_toAlbuns));
                                           Pair p2 = Pair.create(getImageView(), context.getString(R.string.link_toAlbuns2));

                                           // The card and the image are shared elements, matched
                                           // in the opened screen by the R.string.link_toAlbuns
                                           // and link_toAlbuns2 transition names.
                                           ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(fragment, p1, p2);

                                           // Iniciar a nova atividade
                                           context.startActivity(intent, options.toBundle());
                                       }
                                   }
            );

            nameView = (TextView) row.findViewById(R.id.fragment_tab_generos_nome_genero);
            countView = (TextView) row.findViewById(R.id.fragment_tab_generos_qtde_musicas);
            imageView = (SimpleDraweeView) row.findViewById(R.id.fragment_tab_generos_img_genero);
            cardView = (CarvalhoCardView) row.findViewById(R.id.fragment_tab_generos_card_view);

            // The card color is changed only when AppUtils.adCountA is nonzero; otherwise the
            // layout's own background stays.
            if (AppUtils.adCountA != 0) {
                cardView.setAlpha(1);
                cardView.setBackgroundColor(fragment.getResources().getColor(AppUtils.adCountA));
            }

            optionsIcon = (SimpleDraweeView) row.findViewById(R.id.fragment_tab_generos_options_icon);
            optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PopupMenu popup = new PopupMenu(context, view);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (context == null) {
                                return true;
                            }
                            switch (item.getItemId()) {
                                case R.id.menu_options_file_play:
                                    GenreAdapter adapter = getOuterAdapter();
                                    adapter.startGenreAction(getNameView().getTag().toString(), PlayAction.PlayDontShowFullPlayer);
                                    return true;

                                case R.id.menu_options_file_add_fila:
                                    adapter = getOuterAdapter();
                                    adapter.startGenreAction(getNameView().getTag().toString(), PlayAction.AddToQueue);
                                    return true;

                                case R.id.menu_options_file_add_playlist:
                                    adapter = getOuterAdapter();
                                    // Here ids are resolved synchronously on the UI thread. Play
                                    // and queue instead go through the background task and the
                                    // 2000 ms guard.
                                    PlaylistPickerDialog dialogSelected = new PlaylistPickerDialog(context, adapter.getGenreIds(getNameView().getTag().toString()), null);
                                    return true;

                                default:
                                    return false;
                            }
                        }
                    });

                    popup.inflate(R.menu.menu_options_file);
                    app.helpers.AppUtils.forceShowMenuIcons(popup);

                    //colore os icones.
                    for (int i = 0; i < popup.getMenu().size(); i++) {
                        if (popup.getMenu().getItem(i).getIcon() != null) {
                            // SRC_IN keeps each icon's shape and replaces its color with the
                            // accent color.
                            popup.getMenu().getItem(i).getIcon().setColorFilter(fragment.getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                        }
                    }

                    try {
                        // A failure to show the menu is swallowed.
                        popup.show();
                    } catch (Exception ex) {
                    }
                }
            });
        }

        /**
         * Gives the anonymous listeners a named handle to the enclosing adapter.
         */
        final GenreAdapter getOuterAdapter() {
            return GenreAdapter.this;
        }

        public TextView getNameView() {
            return nameView;
        }

        public ImageView getOptionsIcon() {
            return optionsIcon;
        }

        public TextView getCountView() {
            return countView;
        }

        public CarvalhoCardView getCardView() {
            return cardView;
        }

        public SimpleDraweeView getImageView() {
            return imageView;
        }
    }

}
