/*
 * Builds and shows a popup menu that lets the user pick the sort field and toggle reverse order
 * for one kind of list, chosen by the integer sortType. The constructor reads the current choices
 * for that list from MusicDatabase settings, makes the matching menu items visible and marks the
 * active ones with icons. A click listener then writes the new choice back to the same settings
 * and, in most cases, calls SortCallback so the caller can reload its list. Sort fields are stored
 * as SortField enum names and the reverse flag as the text "true" or "false", so the reader and
 * writer code here must use the same keys and string forms.
 */
package app.dialogs;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.helpers.AppUtils;
import app.dialogs.AppUtils.SortField;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

public class SortMenu {
    /**
     * All work happens in the constructor: creating the object configures the popup, installs the
     * listener and shows it at once, so callers need not keep the instance. The view is the anchor
     * the popup is shown against, and callback may be null.
     */
    public SortMenu(View view, final Activity activity, final int sortType, SortCallback callback) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.inflate(R.menu.menu_options_order);

        // The database handle is also used later inside the click listener; it is never
        // reassigned, so the anonymous class can capture it without a final copy.
        MusicDatabase db = MusicDatabase.getInstance(activity);

        // Each recognised sortType branch below gives orderBy a non-empty value, using a per-list
        // default when the stored setting is null or the empty string.
        String orderBy = null;
        // Stays false for sortType 0, which has no reverse option; the other branches replace it
        // with the stored flag.
        Boolean isOrderInverse = false;

        // This code only switches items on; any item not named in the chosen branch keeps the
        // visibility the inflated menu resource gives it. sortType 0 is the one branch that
        // explicitly hides the reverse item.
        if (sortType == 0) {
            popup.getMenu().findItem(R.id.menu_options_order_recents).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_recents_tipos).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_inverso).setVisible(false);

            // Recents use their own setting key and default to Recentes when nothing has been
            // saved yet.
            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForRecents);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.Recentes.name();
        } else if (sortType == 1) {
            popup.getMenu().findItem(R.id.menu_options_order_nome_arquivo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_titulo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_numero).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_artista).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_album).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_data_adicionado).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_ano).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForMusics);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.NomeArq.name();
            // Boolean.valueOf(String) gives true only for "true", ignoring case, so a missing
            // setting (null) or any other text reads as false.
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForMusics));
        } else if (sortType == 2) {
            // sortType 2 offers only artist and album fields, and defaults to Album.
            popup.getMenu().findItem(R.id.menu_options_order_artista).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_album).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForAlbun);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.Album.name();
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForAlbun));
        } else if (sortType == 3) {
            // sortType 3 offers only the artist field, and defaults to Artista.
            popup.getMenu().findItem(R.id.menu_options_order_artista).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForArtist);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.Artista.name();
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForArtist));
        } else if (sortType == 4) {
            // sortTypes 4, 5 and 6 each offer only the title field, default to Titulo and keep
            // their own order and reverse keys.
            popup.getMenu().findItem(R.id.menu_options_order_titulo).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForFolder);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.Titulo.name();
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForFolder));
        } else if (sortType == 5) {
            popup.getMenu().findItem(R.id.menu_options_order_titulo).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForGenre);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.Titulo.name();
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForGenre));
        } else if (sortType == 6) {
            popup.getMenu().findItem(R.id.menu_options_order_titulo).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForPlaylist);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.Titulo.name();
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForPlaylist));
        } else if (sortType == 20) {
            // sortTypes 20 to 23 show the same seven fields as sortType 1 and default to NomeArq,
            // but each reads separate order and reverse keys, so the same menu can hold a
            // different sort for each of these lists.
            popup.getMenu().findItem(R.id.menu_options_order_nome_arquivo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_titulo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_numero).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_artista).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_album).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_data_adicionado).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_ano).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.NomeArq.name();
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbuns));
        } else if (sortType == 21) {
            popup.getMenu().findItem(R.id.menu_options_order_nome_arquivo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_titulo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_numero).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_artista).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_album).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_data_adicionado).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_ano).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.NomeArq.name();
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbunsFromArtist));
        } else if (sortType == 22) {
            popup.getMenu().findItem(R.id.menu_options_order_nome_arquivo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_titulo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_numero).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_artista).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_album).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_data_adicionado).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_ano).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.NomeArq.name();
            // The reverse key here is InverseForMusicFolder, and the click handler below writes
            // the same key for mode 22, so reading and writing stay paired.
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForMusicFolder));
        } else if (sortType == 23) {
            popup.getMenu().findItem(R.id.menu_options_order_nome_arquivo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_titulo).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_numero).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_artista).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_album).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_data_adicionado).setVisible(true);
            popup.getMenu().findItem(R.id.menu_options_order_ano).setVisible(true);

            orderBy = db.getSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre);
            if (orderBy == null || orderBy.equals("")) orderBy = SortField.NomeArq.name();
            isOrderInverse = Boolean.valueOf(db.getSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbunsFromGenre));
        }

        // The anonymous listener can only capture effectively final locals, and isOrderInverse is
        // reassigned in the branches above, so this final copy carries the value read at
        // construction into the click handler.
        final Boolean finalIsOrderInverse = isOrderInverse;
        // The else-if chain puts the mark icon on at most one item, the one whose SortField name
        // equals orderBy. For example, sortType 2 with no saved setting gives orderBy "Album", so
        // only the album item is marked. A stored value that matches none of these names leaves
        // every item unmarked.
        final Drawable markIcon = activity.getResources().getDrawable(R.drawable.mark_31dp_check);
        if (orderBy.equals(SortField.NomeArq.name())) popup.getMenu().findItem(R.id.menu_options_order_nome_arquivo).setIcon(markIcon);
        else if (orderBy.equals(SortField.Titulo.name())) popup.getMenu().findItem(R.id.menu_options_order_titulo).setIcon(markIcon);
        else if (orderBy.equals(SortField.Numero.name())) popup.getMenu().findItem(R.id.menu_options_order_numero).setIcon(markIcon);
        else if (orderBy.equals(SortField.Artista.name())) popup.getMenu().findItem(R.id.menu_options_order_artista).setIcon(markIcon);
        else if (orderBy.equals(SortField.Album.name())) popup.getMenu().findItem(R.id.menu_options_order_album).setIcon(markIcon);
        else if (orderBy.equals(SortField.Data_Add.name())) popup.getMenu().findItem(R.id.menu_options_order_data_adicionado).setIcon(markIcon);
        else if (orderBy.equals(SortField.Ano.name())) popup.getMenu().findItem(R.id.menu_options_order_ano).setIcon(markIcon);
        else if (orderBy.equals(SortField.Recentes.name())) popup.getMenu().findItem(R.id.menu_options_order_recents).setIcon(markIcon);
        else if (orderBy.equals(SortField.TiposRecentes.name())) popup.getMenu().findItem(R.id.menu_options_order_recents_tipos).setIcon(markIcon);

        final Drawable checkIcon = activity.getResources().getDrawable(R.drawable.check_31dp_check);
        // The check icon appears on the reverse item only when the stored flag is true; for
        // sortType 0 the flag is false and the item is hidden anyway.
        if (isOrderInverse) popup.getMenu().findItem(R.id.menu_options_order_inverso).setIcon(checkIcon);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Each item branch picks the setting key from this mode, so the value the user
                // chooses is saved under the same key that the constructor read for this sortType.
                int modo = sortType;
                int itemId = item.getItemId();

                // If the mode matches none of the listed values for the clicked item, nothing is
                // saved, but the callback further down is still called.
                if (itemId == R.id.menu_options_order_nome_arquivo) {
                    if (modo == 1) db.saveSetting(MusicDatabase.SettingKey.OrderForMusics, SortField.NomeArq.name());
                    else if (modo == 20) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns, SortField.NomeArq.name());
                    else if (modo == 21) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist, SortField.NomeArq.name());
                    else if (modo == 22) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder, SortField.NomeArq.name());
                    else if (modo == 23) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre, SortField.NomeArq.name());
                } else if (itemId == R.id.menu_options_order_titulo) {
                    if (modo == 1) db.saveSetting(MusicDatabase.SettingKey.OrderForMusics, SortField.Titulo.name());
                    // Folder, genre and playlist lists return without notifying the callback
                    else if (modo == 4) { db.saveSetting(MusicDatabase.SettingKey.OrderForFolder, SortField.Titulo.name()); return true; }
                    else if (modo == 5) { db.saveSetting(MusicDatabase.SettingKey.OrderForGenre, SortField.Titulo.name()); return true; }
                    else if (modo == 6) { db.saveSetting(MusicDatabase.SettingKey.OrderForPlaylist, SortField.Titulo.name()); return true; }
                    else if (modo == 20) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns, SortField.Titulo.name());
                    else if (modo == 21) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist, SortField.Titulo.name());
                    else if (modo == 22) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder, SortField.Titulo.name());
                    else if (modo == 23) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre, SortField.Titulo.name());
                } else if (itemId == R.id.menu_options_order_numero) {
                    // The number, date-added and year fields are saved only for modes 1 and 20 to
                    // 23, which are the only sortTypes that make these items visible.
                    if (modo == 1) db.saveSetting(MusicDatabase.SettingKey.OrderForMusics, SortField.Numero.name());
                    else if (modo == 20) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns, SortField.Numero.name());
                    else if (modo == 21) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist, SortField.Numero.name());
                    else if (modo == 22) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder, SortField.Numero.name());
                    else if (modo == 23) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre, SortField.Numero.name());
                } else if (itemId == R.id.menu_options_order_artista) {
                    if (modo == 1) db.saveSetting(MusicDatabase.SettingKey.OrderForMusics, SortField.Artista.name());
                    else if (modo == 2) db.saveSetting(MusicDatabase.SettingKey.OrderForAlbun, SortField.Artista.name());
                    // The artist list returns without notifying the callback
                    else if (modo == 3) { db.saveSetting(MusicDatabase.SettingKey.OrderForArtist, SortField.Artista.name()); return true; }
                    else if (modo == 20) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns, SortField.Artista.name());
                    else if (modo == 21) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist, SortField.Artista.name());
                    else if (modo == 22) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder, SortField.Artista.name());
                    else if (modo == 23) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre, SortField.Artista.name());
                } else if (itemId == R.id.menu_options_order_album) {
                    // Album can be saved for the albums list (mode 2) as well as for the song
                    // lists; the artist branch above does the same and also covers mode 3.
                    if (modo == 1) db.saveSetting(MusicDatabase.SettingKey.OrderForMusics,  SortField.Album.name());
                    else if (modo == 2) db.saveSetting(MusicDatabase.SettingKey.OrderForAlbun,  SortField.Album.name());
                    else if (modo == 20) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns, SortField.Album.name());
                    else if (modo == 21) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist, SortField.Album.name());
                    else if (modo == 22) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder, SortField.Album.name());
                    else if (modo == 23) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre, SortField.Album.name());
                } else if (itemId == R.id.menu_options_order_data_adicionado) {
                    if (modo == 1) db.saveSetting(MusicDatabase.SettingKey.OrderForMusics, SortField.Data_Add.name());
                    else if (modo == 20) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns, SortField.Data_Add.name());
                    else if (modo == 21) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist, SortField.Data_Add.name());
                    else if (modo == 22) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder, SortField.Data_Add.name());
                    else if (modo == 23) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre, SortField.Data_Add.name());
                } else if (itemId == R.id.menu_options_order_ano) {
                    if (modo == 1) db.saveSetting(MusicDatabase.SettingKey.OrderForMusics, SortField.Ano.name());
                    else if (modo == 20) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbuns, SortField.Ano.name());
                    else if (modo == 21) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromArtist, SortField.Ano.name());
                    else if (modo == 22) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromFolder, SortField.Ano.name());
                    else if (modo == 23) db.saveSetting(MusicDatabase.SettingKey.OrderForMusicFromAlbunsFromGenre, SortField.Ano.name());
                } else if (itemId == R.id.menu_options_order_recents) {
                    // The recents keys are written without checking the mode, since only sortType
                    // 0 makes these two items visible.
                    db.saveSetting(MusicDatabase.SettingKey.OrderForRecents, SortField.Recentes.name());
                } else if (itemId == R.id.menu_options_order_recents_tipos) {
                    db.saveSetting(MusicDatabase.SettingKey.OrderForRecents, SortField.TiposRecentes.name());
                } else if (itemId == R.id.menu_options_order_inverso) {
                    // The reverse flag is toggled by writing the opposite of the value read when
                    // the popup was built, not a fresh read. For example, a stored "true" becomes
                    // "false", which Boolean.valueOf reads back as false the next time the menu is
                    // built.
                    if (modo == 1) db.saveSetting(MusicDatabase.SettingKey.InverseForMusics, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 2) db.saveSetting(MusicDatabase.SettingKey.InverseForAlbun, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 3) db.saveSetting(MusicDatabase.SettingKey.InverseForArtist, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 4) db.saveSetting(MusicDatabase.SettingKey.InverseForFolder, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 5) db.saveSetting(MusicDatabase.SettingKey.InverseForGenre, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 6) db.saveSetting(MusicDatabase.SettingKey.InverseForPlaylist, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 20) db.saveSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbuns, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 21) db.saveSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbunsFromArtist, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 22) db.saveSetting(MusicDatabase.SettingKey.InverseForMusicFolder, String.valueOf(!finalIsOrderInverse));
                    else if (modo == 23) db.saveSetting(MusicDatabase.SettingKey.InverseForMusicFromAlbunsFromGenre, String.valueOf(!finalIsOrderInverse));
                }

                // Reached after every click except the early returns above for title in modes 4 to
                // 6 and artist in mode 3. The callback gets no arguments, so the receiver has to
                // read the changed settings from the database itself.
                if (callback != null) callback.onSortChanged();

                // Returning true tells PopupMenu the click was handled.
                return true;
            }
        });

        // This call comes after the icons are assigned and before show(), so the marks set above
        // are on the items before the menu appears.
        AppUtils.forceShowMenuIcons(popup);
        // Set color to menu
        for(int q = 0; q < popup.getMenu().size(); q++) {
            // Only items that were given a mark or check icon have a non-null icon, so this loop
            // tints just those. SRC_IN keeps the icon's shape and fills it with the accent color.
            if (popup.getMenu().getItem(q).getIcon() != null)
                popup.getMenu().getItem(q).getIcon().setColorFilter(activity.getResources().getColor(app.dialogs.AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
        }

        // Showing the popup is the last step, after visibility, icons, tint and the listener are
        // all in place, so the menu opens fully set up.
        popup.show();
    }


    /**
     * Implemented by the screen that owns the sorted list; onSortChanged is called on the click
     * path after a setting has been saved, so the receiver can reload its list in the new order.
     */
    public interface SortCallback {
        void onSortChanged();
    }
}
