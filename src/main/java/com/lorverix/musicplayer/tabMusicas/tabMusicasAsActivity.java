/*
 * Shows the songs of one album, artist album, genre album, folder or playlist, with the source
 * chosen by the intent extras. onCreate sets the shared-element transition names, the options
 * popup and the interstitial manager. onStart hands musicListBackgroundCallback to the image
 * loader. The callback's onDone builds the toolbar, the play-all button and the header, decides
 * currentListSource, swaps in a fresh small player fragment, wires the sort button and ends by
 * calling showMusicFragment. showMusicFragment is called again after a sort change or a finished
 * scan, and back navigation reads currentListSource to decide where to return.
 */
package com.lorverix.musicplayer.tabMusicas;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ads.banner.InterstitialManager;
import app.helpers.CrashReporter;
import mediascan.MediaLibraryScanner;
import app.fullplayer.ui.SmallScreenPlayerFragment;
import app.billing.AppPreferences;
import app.dialogs.AppUtils;
import app.dialogs.CountdownTimerDialog;
import app.dialogs.ImageLoader;
import app.dialogs.SortMenu;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class tabMusicasAsActivity extends AppCompatActivity {
    // The scanner holds its callback weakly, so the screen keeps the one of its running scan.
    private MediaLibraryScanner.ScanCallback scanCallback;
    /**
     * Filled in onCreate and handed whole as the arguments of every new MusicasFragment, so keys
     * this class never reads still reach the list.
     */
    public Bundle extras;
    /**
     * Replaced on each showMusicFragment call; the play-all click reaches whichever instance is
     * current at click time.
     */
    MusicasFragment musicListFragment;
    SimpleDraweeView backgroundImage;
    public FloatingActionButton playAllButton;
    /**
     * Kept in a field so onStop can dismiss a popup that is still open.
     */
    PopupMenu optionsMenu;
    public InterstitialManager interstitialManager;
    /**
     * Stays null when WidthImage is missing or zero, or when the origin matches no branch in
     * onDone. While null, the sort key stays 0 and the sort button and reorder item are both
     * shown.
     */
    private ListSource currentListSource;
    ImageLoader imageLoader;

    /**
     * Only onDone does work, and it ignores the success flag, so the screen is set up whether or
     * not the background loaded.
     */
    ImageLoader.ImageCallback musicListBackgroundCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap resource) {

        }

        @Override
        public void onSuccessWithPath(Bitmap resource, String path) {

        }

        @Override
        public void onDone(Boolean success) {
            Toolbar toolbar = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar);
            // Once setSupportActionBar has run, getSupportActionBar on the next line returns that
            // toolbar's bar, so the call there does not see null.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            playAllButton = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_btnPlayAll);
            // The button starts with the disabled shuffle icon, tinted with the app accent color;
            // it is shown first and then hidden again when the play-button preference is set.
            playAllButton.setImageDrawable(getResources().getDrawable(R.drawable.shunfle_branco30dp_disabled));
            playAllButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(AppUtils.accentColor)));
            playAllButton.show();
            if (AppPreferences.getInstance(tabMusicasAsActivity.this).isPlayButtonAllScreen()) {
                playAllButton.hide();
            }
            if (playAllButton != null) {
                playAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click asks the current list fragment to play all songs shuffled.
                        musicListFragment.onPlayAction(TabMusicasAdapter.PlayAction.PlayAllButtonWithShuffle);
                    }
                });
            }

            // This local re-reads the intent extras and shadows the field inside the callback.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                int coverWidth = extras.getInt(ExtraKey.WidthImage.name());
                // A missing or zero WidthImage leaves the header untouched and currentListSource
                // unset; later steps compare it null-safely.
                if (coverWidth > 0) {
                    SimpleDraweeView coverImageView = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_img_album);
                    ImageLoader coverImageLoader = ImageLoader.getInstance(getApplicationContext());
                    TextView filterTextView = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_texto_secao);
                    filterTextView.setTextColor(getResources().getColor(AppUtils.whiteColor));
                    filterTextView.setAlpha(AppUtils.alphaHigh);
                    // The filter text and its spacer are hidden, although the branches below still
                    // fill in the filter text.
                    filterTextView.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_espaco_texto_secao)).setVisibility(View.GONE);

                    // Precondition: when WidthImage is positive, nomeClasseQChamou must be
                    // present, because every branch calls equals on its value. Each branch maps
                    // one or two OriginScreen names to a ListSource; for example,
                    // fullplayerForFolder gives FullPlayerFolder and tab_Pastas gives TabPastas.
                    if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.tab_Pastas.name())
                            || extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.fullplayerForFolder.name())) {
                        if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.fullplayerForFolder.name()))
                            currentListSource = ListSource.FullPlayerFolder;
                        else
                            currentListSource = ListSource.TabPastas;
                        // Folder lists show the display path and fall back to the folder
                        // placeholder drawable.
                        filterTextView.setText(getString(R.string.MusicsofFolder) + ": " + extras.getString(ExtraKey.CaminhoPastaMusicasDisplay.name()));

                        coverImageLoader.loadFileSquare(extras.getString(ExtraKey.CaminhoImagem.name()), coverWidth,
                                coverImageView, 0, -1, R.drawable.folder72dp, null, true);
                    } else if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.tab_Albuns_From_Generos.name())) {
                        currentListSource = ListSource.TabAlbunsFromGeneros;
                        // Genre and artist albums get a two-line filter text separated by "\r\n",
                        // with the album name on the second line.
                        filterTextView.setText(getString(R.string.MusicsofGenre) + ": " + extras.getString(ExtraKey.NomeGenero.name()) + "\r\n" +
                                getString(R.string.AlbumName) + ": " + extras.getString(ExtraKey.NomeAlbum.name()));
                        coverImageLoader.loadFileSquare(extras.getString(ExtraKey.CaminhoImagem.name()),
                                coverWidth, coverImageView, 0, -1,
                                R.drawable.cd72dp, null, true);
                    } else if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.tab_Albuns_From_Artists.name())) {
                        currentListSource = ListSource.TabAlbunsFromArtist;
                        filterTextView.setText(getString(R.string.MusicsofArtist) + ": " + extras.getString(ExtraKey.NomeArtista.name()) + "\r\n" +
                                getString(R.string.AlbumName) + ": " + extras.getString(ExtraKey.NomeAlbum.name()));

                        coverImageLoader.loadFileSquare(extras.getString(ExtraKey.CaminhoImagem.name()), coverWidth,
                                coverImageView, 0, -1, R.drawable.cd72dp, null, true);
                    } else if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.tab_Albuns_From_Albuns.name())
                            || extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.fullplayer.name())) {
                        // Both album origins load the same cover; only the source differs, and
                        // that later decides where back navigation goes.
                        if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.fullplayer.name()))
                            currentListSource = ListSource.FullPlayerAlbuns;
                        else
                            currentListSource = ListSource.TabAlbunsNormal;
                        filterTextView.setText(getString(R.string.MusicsofAlbum) + ": " + extras.getString(ExtraKey.NomeAlbum.name()));

                        coverImageLoader.loadFileSquare(extras.getString(ExtraKey.CaminhoImagem.name()),
                                coverWidth, coverImageView, 0, -1, R.drawable.cd72dp, null, true);
                    } else if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.tab_Playlists.name())
                            || extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.tab_Playlists_FromMain.name())) {
                        // Playlist origins must also carry idPlaylist, since its value is compared
                        // below.
                        if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(OriginScreen.tab_Playlists_FromMain.name()))
                            currentListSource = ListSource.TabPlayListMainScreen;
                        else
                            currentListSource = ListSource.TabPlayListNormal;

                        // Playlist id "-10" gets the heart placeholder, all others the playlist one
                        if (extras.getString(ExtraKey.idPlaylist.name()).equals("-10"))
                            coverImageLoader.loadFileSquare(extras.getString(ExtraKey.CaminhoImagem.name()), coverWidth,
                                    coverImageView, 0, -1, R.drawable.coracao72dp, null, true);
                        else
                            coverImageLoader.loadFileSquare(extras.getString(ExtraKey.CaminhoImagem.name()), coverWidth,
                                    coverImageView, 0, -1, R.drawable.playlist72dp, null, true);
                    }

                    // Titles are filled for any origin once the width is positive. The primary
                    // title uses alphaHigh and the secondary uses alphaFactor.
                    TextView titleTextView = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_titulo_principal);
                    titleTextView.setText(extras.getString(ExtraKey.TituloPrincipalAlbum.name()));
                    titleTextView.setTextColor(getResources().getColor(AppUtils.whiteColor));
                    titleTextView.setAlpha(AppUtils.alphaHigh);
                    TextView subtitleTextView = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_titulo_secundario);
                    subtitleTextView.setText(extras.getString(ExtraKey.TituloSecundarioAlbum.name()));
                    subtitleTextView.setTextColor(getResources().getColor(AppUtils.whiteColor));
                    subtitleTextView.setAlpha(AppUtils.alphaFactor);
                }
            }
            try {
                // Any small player fragment already in the container is removed before a new one
                // is added, so repeated runs of onDone leave one player, not a stack.
                Fragment oldPlayer = getSupportFragmentManager().findFragmentById(R.id.activity_albuns_e_lista_musicas_layout_principal_smallscreen);
                if (oldPlayer != null) {
                    oldPlayer.setEnterTransition(null);
                    oldPlayer.setExitTransition(null);
                    getSupportFragmentManager().beginTransaction().remove(oldPlayer).commit();
                }
                Fragment smallScreenPlayerFragment = new SmallScreenPlayerFragment();
                smallScreenPlayerFragment.setEnterTransition(null);
                smallScreenPlayerFragment.setExitTransition(null);
                // commit throws IllegalStateException if the activity state is already saved; the
                // catch only logs it, and the screen then goes on without the new player.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.activity_albuns_e_lista_musicas_layout_principal_smallscreen, smallScreenPlayerFragment)
                        .commit();
            } catch (Exception ex) {
                app.helpers.AppUtils.logError(true, ex, tabMusicasAsActivity.this);
            }

            SimpleDraweeView sortButton = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar_btn_sorts);
            // The empty branch leaves the sort button as the layout declares it for both playlist
            // sources; every other source, null included, makes it visible.
            if (ListSource.TabPlayListNormal.equals(currentListSource) || ListSource.TabPlayListMainScreen.equals(currentListSource)) {
            } else
                sortButton.setVisibility(View.VISIBLE);
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The key picks the stored sort setting per source: albums give 20, artist
                    // albums 21, folders 22, genre albums 23, and anything else 0. Example: opened
                    // from fullplayerForFolder, the source is FullPlayerFolder, so the key is 22.
                    int sortSettingKey = 0;
                    if (ListSource.TabAlbunsNormal.equals(currentListSource) || ListSource.FullPlayerAlbuns.equals(currentListSource))
                        sortSettingKey = 20;
                    else if (ListSource.TabAlbunsFromArtist.equals(currentListSource))
                        sortSettingKey = 21;
                    else if (ListSource.TabPastas.equals(currentListSource) || ListSource.FullPlayerFolder.equals(currentListSource))
                        sortSettingKey = 22;
                    else if (ListSource.TabAlbunsFromGeneros.equals(currentListSource))
                        sortSettingKey = 23;
                    new SortMenu(sortButton, tabMusicasAsActivity.this, sortSettingKey, new SortMenu.SortCallback() {
                        @Override
                        public void onSortChanged() {
                            // A changed sort order rebuilds the list fragment so it is read again
                            // with the new order.
                            showMusicFragment();
                        }
                    });
                }
            });

            showMusicFragment();
        }
    };

    /**
     * Swaps the song list for a fresh MusicasFragment built from the extras field. It returns
     * early while the activity is finishing, so late sort or scan callbacks add nothing.
     */
    private void showMusicFragment() {
        try {
            if (isFinishing())
                return;
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, tabMusicasAsActivity.this);
        }

        musicListFragment = new MusicasFragment();
        musicListFragment.setArguments(extras);

        try {
            // The old list is removed with its transitions cleared, so only the new fragment
            // animates in.
            Fragment oldMusicList = getSupportFragmentManager().findFragmentById(R.id.activity_albuns_e_lista_musicas_layout_principal_aqui_vai_fragment_lista_musicas);
            if (oldMusicList != null) {
                oldMusicList.setEnterTransition(null);
                oldMusicList.setExitTransition(null);
                // commitAllowingStateLoss lets the swap go through even after the state is saved,
                // as can happen when a scan or sort callback arrives; the cost is that the change
                // is not kept in that saved state.
                getSupportFragmentManager().beginTransaction().remove(oldMusicList).commitAllowingStateLoss();
            }
            // Despite the name fade, the slide_from_bottom transition is used for both entering
            // and leaving.
            Transition fade = TransitionInflater.from(this).inflateTransition(R.transition.slide_from_bottom);
            musicListFragment.setEnterTransition(fade);
            musicListFragment.setExitTransition(fade);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_albuns_e_lista_musicas_layout_principal_aqui_vai_fragment_lista_musicas, musicListFragment)
                    .commitAllowingStateLoss();
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, tabMusicasAsActivity.this);
        }
    }

    /**
     * Makes the app bar background transparent and the toolbar title light; onStart runs this each
     * time the screen starts.
     */
    private void applyAppBarColors() {
        View appBarLayout = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_appbar);
        appBarLayout.setBackground(new ColorDrawable(getResources().getColor(AppUtils.transparentColor)));
        TextView toolbarTitle = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar_title);
        toolbarTitle.setTextColor(getResources().getColor(AppUtils.lightTextColor));
    }

    /**
     * The activity finishes first. Only for the two full-player sources does it then reopen
     * FullScreenPlayerActivity, or, when that player's wasBackPressed flag is set and this is the
     * task root, start Main. Every other source, and a null source, just finishes.
     */
    @Override
    public void onBackPressed() {
        finishAfterTransition();
        if (currentListSource != null && (currentListSource.equals(ListSource.FullPlayerAlbuns) || currentListSource.equals(ListSource.FullPlayerFolder))) {
            if (!FullScreenPlayerActivity.wasBackPressed) {
                Intent intent = new Intent(this, FullScreenPlayerActivity.class);
                // CLEAR_TOP brings back an existing player instance by closing the activities
                // above it, and NO_ANIMATION skips the switch animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                if (isTaskRoot()) {
                    Intent intent = new Intent(this, Main.class);
                    // NEW_TASK together with CLEAR_TASK starts Main as the root of a new, empty
                    // task, so the user does not leave the app on an empty screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashReporter.init(getApplicationContext(), false);
        AppUtils.setScreenName(this.getLocalClassName());

        imageLoader = ImageLoader.getInstance(getApplicationContext());

        // Window features must be requested before any content is set, so these calls come before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albuns_e_lista_musicas_layout_principal);

        extras = getIntent().getExtras();

        // The card and album image take fixed transition names from string resources, so they pair
        // with the caller's shared elements.
        String transitionName = getString(R.string.link_toMusics);
        CarvalhoCardView linearLayout = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_card_view);
        // A non-zero AppUtils.adCountA is used as a color resource id for the card background,
        // with the card made fully opaque.
        if (AppUtils.adCountA != 0) {
            linearLayout.setAlpha(1);
            linearLayout.setBackgroundColor(getResources().getColor(AppUtils.adCountA));
        }
        linearLayout.setTransitionName(transitionName);

        String albumImageTransitionName = getString(R.string.link_toMusics2);
        SimpleDraweeView albumImageLayout = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_img_album);
        albumImageLayout.setTransitionName(albumImageTransitionName);

        SimpleDraweeView optionsButton = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar_btn_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click and stored in the field, which replaces any
                // earlier reference.
                optionsMenu = new PopupMenu(tabMusicasAsActivity.this, v);
                optionsMenu.inflate(R.menu.menu_options_main);
                optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_options_main_temporizador:
                                new CountdownTimerDialog(tabMusicasAsActivity.this);
                                return true;
                            case R.id.menu_options_main_scan:
                                // The callback is kept in scanCallback; when the scan finishes,
                                // the song list is rebuilt. The two ids name the content view and
                                // the progress bar that the scanner is given.
                                MediaLibraryScanner.getInstance().scan(tabMusicasAsActivity.this, MediaLibraryScanner.ScanMode.UpdateAndShow,
                                        scanCallback = new MediaLibraryScanner.ScanCallback() {
                                            @Override
                                            public void onScanFinished() {
                                                showMusicFragment();
                                            }
                                        },
                                        R.id.activity_albuns_e_lista_musicas_layout_principal_main_content,
                                        R.id.activity_albuns_e_lista_musicas_layout_principal_progressBar_scan);
                                return true;
                        }
                        return false;
                    }
                });
                // Scan is always shown; reorder is shown for every source except the two playlist
                // ones.
                optionsMenu.getMenu().findItem(R.id.menu_options_main_scan).setVisible(true);
                if (!ListSource.TabPlayListNormal.equals(currentListSource) && !ListSource.TabPlayListMainScreen.equals(currentListSource)) {
                    optionsMenu.getMenu().findItem(R.id.menu_options_main_reorder).setVisible(true);
                }
                // Icons are forced visible before showing, and a failure to show is logged instead
                // of crashing.
                app.helpers.AppUtils.forceShowMenuIcons(optionsMenu);
                try {
                    optionsMenu.show();
                } catch (Exception ex) {
                    app.helpers.AppUtils.logError(true, ex, tabMusicasAsActivity.this);
                }
            }
        });

        // The manager is created once per instance and released in onDestroy.
        if (interstitialManager == null)
            interstitialManager = new InterstitialManager(this);
    }

    @Override
    public void onDestroy() {
        if (interstitialManager != null) {
            // Release comes before the field is cleared, so no manager is left unreleased when the
            // activity goes away.
            interstitialManager.release(false);
        }
        interstitialManager = null;
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
    }

    /**
     * Returning true without inflating anything leaves the action bar with no menu items; the
     * options and sort buttons come from the layout.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        backgroundImage = findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_background);
        // The background is applied on each start, and the callback's onDone does the screen
        // setup, so that setup can run again after the activity returns from the background.
        imageLoader.applyBackground(backgroundImage, musicListBackgroundCallback);
        applyAppBarColors();

        try {
            // This registers the screen with the music service under its class name; onStop
            // removes the same name, so the two calls stay paired.
            AppUtils.startMusicService(this, null, null, tabMusicasAsActivity.class.getName(), AppUtils.SetAction.Add);
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, this);
        }
    }

    @Override
    protected void onStop() {
        // An open popup is dismissed on stop, and the screen is removed from the service's
        // connected items.
        super.onStop();
        try {
            if (optionsMenu != null)
                optionsMenu.dismiss();
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, this);
        }

        AppUtils.removeConnectedItem(this, tabMusicasAsActivity.class.getName());
    }

    /**
     * The toolbar up arrow does the same as back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Derived in onDone from the origin screen name; it drives the sort key, the sort and reorder
     * visibility and back navigation.
     */
    private enum ListSource {
        TabAlbunsNormal,
        TabAlbunsFromArtist,
        TabPastas,
        TabAlbunsFromGeneros,
        FullPlayerFolder,
        FullPlayerAlbuns,
        TabPlayListNormal,
        TabPlayListMainScreen
    }

    /**
     * Intent extras use these constant names as keys. Keys not read here, such as idAlbum or
     * IdGenero, reach the list fragment only through the bundle set as its arguments.
     */
    public enum ExtraKey {
        nomeClasseQChamou,
        idAlbum,
        WidthImage,
        CaminhoImagem,
        TituloPrincipalAlbum,
        TituloSecundarioAlbum,
        IdArtista,
        NomeArtista,
        CaminhoPastaMusicasCompleto,
        CaminhoPastaMusicasDisplay,
        IdGenero,
        NomeGenero,
        NomeAlbum,
        idPlaylist
    }

    /**
     * Callers send one of these names as nomeClasseQChamou. Eight of them map to a ListSource. The
     * other four, tab_NewFiles, tab_MainFragments_PD, tab_MainFragments_NewFiles_PD and
     * tab_MostPlayed, leave currentListSource null, and their header keeps its filter text and
     * cover unset.
     */
    public enum OriginScreen {
        tab_Albuns_From_Albuns,
        tab_Albuns_From_Artists,
        tab_Albuns_From_Generos,
        tab_Pastas,
        tab_Playlists,
        tab_Playlists_FromMain,
        tab_NewFiles,
        fullplayer,
        fullplayerForFolder,
        tab_MainFragments_PD,
        tab_MainFragments_NewFiles_PD,
        tab_MostPlayed
    }
}
