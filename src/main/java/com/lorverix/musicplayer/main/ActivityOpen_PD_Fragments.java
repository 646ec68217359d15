/*
 * Shows one library section full-screen, chosen by the ViewID and Title extras from the main
 * screen, with play-all and shuffle buttons, a sort button, a search button and a mini player.
 * onCreate reads the extras, sizes the buttons and wires up sort and search. onStart hands
 * imageCallback to the shared ImageLoader to paint the background, and registers with the music
 * service. When the loader calls onDone, the toolbar is set up, the mini player fragment is
 * swapped in, and loadSectionFragment builds the section fragment; a sort change rebuilds that
 * fragment as well. The play and shuffle buttons act on whatever fragment currentFragment holds at
 * click time.
 */
package com.lorverix.musicplayer.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ads.banner.InterstitialManager;
import app.dialogs.ImageLoader;
import app.dialogs.SortMenu;
import app.folder.FolderAdapter;
import app.folder.LibraryFragment;
import app.fullplayer.ui.SmallScreenPlayerFragment;
import app.genres.GenreAdapter;
import app.genres.GenreFragment;
import app.helpers.AppUtils;
import app.helpers.CrashReporter;
import app.list.ArtistAdapter;
import app.list.MusicListFragment;
import altaria.PlaylistAdapter;
import altaria.PlaylistTabFragment;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.tabAlbuns.AlbumsAdapter;
import com.lorverix.musicplayer.tabAlbuns.AlbumsFragment;
import com.lorverix.musicplayer.tabMusicas.MusicasFragment;
import com.lorverix.musicplayer.tabMusicas.TabMusicasAdapter;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.facebook.drawee.view.SimpleDraweeView;

public class ActivityOpen_PD_Fragments extends AppCompatActivity {

    // FRAGMENTS DECLARATIONS
    Fragment currentFragment;

    /**
     * ViewID extra: either a ViewType name or "User_" followed by a playlist id. It picks both the
     * section fragment and the sort type.
     */
    private String sectionId;

    private RelativeLayout shuffleContainer;
    private RelativeLayout playContainer;
    /**
     * Title extra, shown in the toolbar once onDone runs.
     */
    private String sectionTitle;

    TextView titleView;
    PopupMenu popupMenu;
    ImageLoader imageLoader;
    public RelativeLayout buttonsContainer;
    SimpleDraweeView backgroundView;
    /**
     * Created in onCreate if absent; released and cleared in onDestroy.
     */
    public InterstitialManager interstitialAdController;

    /**
     * Only onDone does any work. It ignores its success flag, so the screen is built the same way
     * whatever the background load returned.
     */
    ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) {

        }

        @Override
        public void onSuccessWithPath(Bitmap bitmap, String path) {

        }

        @Override
        public void onDone(Boolean success) {
            Toolbar myToolbar = findViewById(R.id.activity_open_pd_fragments_toolbar);
            titleView = findViewById(R.id.activity_open_pd_fragments_toolbar_title);
            // The colour and alpha constants come from app.dialogs.AppUtils, while the text style
            // comes from app.helpers.AppUtils.
            titleView.setTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
            titleView.setText("");
            titleView.setAlpha(app.dialogs.AppUtils.alphaHigh);
            // The toolbar must be installed as the action bar before getSupportActionBar is used
            // to show the up arrow.
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            myToolbar.setTitleTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
            titleView.setText(sectionTitle);
            AppUtils.applyTextStyle(ActivityOpen_PD_Fragments.this, titleView, getResources().getDimension(R.dimen.fonte_destaque));

            // LOAD SMALL SCREEN PLAYER
            try {


                Fragment fragmentSmallScreenPlayer;


                // REMOVE O FRAGMENT ANTERIOR ------------------------------------------------
                fragmentSmallScreenPlayer = getSupportFragmentManager().findFragmentById(R.id.activity_open_pd_fragments_smallscreen);
                if (fragmentSmallScreenPlayer != null) {

                    fragmentSmallScreenPlayer.setEnterTransition(null);
                    fragmentSmallScreenPlayer.setExitTransition(null);

                    getSupportFragmentManager().beginTransaction().remove(fragmentSmallScreenPlayer).commit();

                }

                fragmentSmallScreenPlayer = new SmallScreenPlayerFragment();
                fragmentSmallScreenPlayer.setEnterTransition(null);
                fragmentSmallScreenPlayer.setExitTransition(null);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.activity_open_pd_fragments_smallscreen, fragmentSmallScreenPlayer)
                        .commit();

            } catch (Exception ex) {
                AppUtils.logError(true, ex, ActivityOpen_PD_Fragments.this);
            }

            loadSectionFragment();

        }
    };

    /**
     * Builds a fragment for sectionId, points the play and shuffle buttons at it, and replaces
     * whatever the list container holds. Called from onDone and again after each sort change, so
     * every matched id gets a brand-new fragment instance.
     */
    private void loadSectionFragment() {


        // A null id is only logged. With no branch taken, currentFragment keeps its previous value
        // for the add below.
        if (sectionId == null) {

            AppUtils.logError(true, new Exception("invalid id"), this);

        } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.Musicas.toString())) {

            currentFragment = new MusicasFragment();
            // The lambdas read currentFragment when clicked, not now. The cast matches because the
            // field and both listeners are set together in each branch.
            playContainer.setOnClickListener(view -> ((MusicasFragment) currentFragment).onPlayAction(TabMusicasAdapter.PlayAction.PlayAllButton));
            shuffleContainer.setOnClickListener(view -> ((MusicasFragment) currentFragment).onPlayAction(TabMusicasAdapter.PlayAction.PlayAllButtonWithShuffle));

        } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.Pastas.toString())) {

            currentFragment = new LibraryFragment();
            playContainer.setOnClickListener(view -> ((LibraryFragment) currentFragment).performAction(FolderAdapter.PlayAction.PlayAllButton));
            shuffleContainer.setOnClickListener(view -> ((LibraryFragment) currentFragment).performAction(FolderAdapter.PlayAction.PlayAllButtonWithShuffle));


        } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.Artistas.toString())) {

            currentFragment = new MusicListFragment();
            playContainer.setOnClickListener(view -> ((MusicListFragment) currentFragment).dispatchAction(ArtistAdapter.ArtistAction.PlayAllButton));
            shuffleContainer.setOnClickListener(view -> ((MusicListFragment) currentFragment).dispatchAction(ArtistAdapter.ArtistAction.PlayAllButtonWithShuffle));


        } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.Albuns.toString())) {

            currentFragment = new AlbumsFragment();
            playContainer.setOnClickListener(view -> ((AlbumsFragment) currentFragment).onPlayAction(AlbumsAdapter.AlbumAction.PlayAllButton));
            shuffleContainer.setOnClickListener(view -> ((AlbumsFragment) currentFragment).onPlayAction(AlbumsAdapter.AlbumAction.PlayAllButtonWithShuffle));



        } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.Generos.toString())) {

            currentFragment = new GenreFragment();
            playContainer.setOnClickListener(view -> ((GenreFragment) currentFragment).playAll(GenreAdapter.PlayAction.PlayAllButton));
            shuffleContainer.setOnClickListener(view -> ((GenreFragment) currentFragment).playAll(GenreAdapter.PlayAction.PlayAllButtonWithShuffle));


        } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.AllPlaylists.toString())) {

            currentFragment = new PlaylistTabFragment();
            playContainer.setOnClickListener(view -> ((PlaylistTabFragment) currentFragment).performAction(PlaylistAdapter.PlaybackAction.PlayAllButton));
            shuffleContainer.setOnClickListener(view -> ((PlaylistTabFragment) currentFragment).performAction(PlaylistAdapter.PlaybackAction.PlayAllButtonWithShuffle));

        } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.Favoritos.toString())
                || sectionId.equals(Adapter_principal_pd_linha1.ViewType.MaisOuvidas.toString())
                || sectionId.equals(Adapter_principal_pd_linha1.ViewType.NewFiles.toString())
                || sectionId.startsWith(Adapter_principal_pd_linha1.ViewType.User_.toString())) {

            // Favourites, most played, new files and user playlists all reuse the song list
            // fragment. They are told apart only by the arguments bundle built here.
            currentFragment = new MusicasFragment();
            playContainer.setOnClickListener(view -> ((MusicasFragment) currentFragment).onPlayAction(TabMusicasAdapter.PlayAction.PlayAllButton));
            shuffleContainer.setOnClickListener(view -> ((MusicasFragment) currentFragment).onPlayAction(TabMusicasAdapter.PlayAction.PlayAllButtonWithShuffle));

            Bundle b = new Bundle();

            if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.Favoritos.toString())) {
                // Favourites pass the fixed id "-10". Most played and new files pass null and
                // differ only in the nomeClasseQChamou value set below.
                b.putString(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.idPlaylist.name(), "-10");

            } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.MaisOuvidas.toString())) {
                b.putString(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.idPlaylist.name(), null);

            } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.NewFiles.toString())) {
                b.putString(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.idPlaylist.name(), null);

            } else if (sectionId.startsWith(Adapter_principal_pd_linha1.ViewType.User_.toString())) {
                // For "User_42", indexOf("_") is 4, so the substring from index 5 gives "42" as
                // the playlist id.
                b.putString(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.idPlaylist.name(), sectionId.substring(sectionId.indexOf("_") + 1));

            }

            // Favourites and user playlists fall through to the last case and share
            // tab_MainFragments_PD.
            if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.NewFiles.toString())) {
                b.putString(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_MainFragments_NewFiles_PD.name());
            } else if (sectionId.equals(Adapter_principal_pd_linha1.ViewType.MaisOuvidas.toString())) {
                b.putString(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_MostPlayed.name());
            } else
                b.putString(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_MainFragments_PD.name());

            // Arguments are set here, before the fragment is added to the manager.
            currentFragment.setArguments(b);
        }


        try {

            Fragment currentFragmentSection;

            // REMOVE O FRAGMENT ANTERIOR -------------------------------------------------------
            currentFragmentSection = getSupportFragmentManager().findFragmentById(R.id.activity_open_pd_fragments_aqui_vai_fragment_lista_musicas);
            // The old fragment's transitions are cleared, so it is removed at once while the new
            // one slides in.
            if (currentFragmentSection != null) {

                currentFragmentSection.setEnterTransition(null);
                currentFragmentSection.setExitTransition(null);
                getSupportFragmentManager().beginTransaction().remove(currentFragmentSection).commit();

            }

            // AQUI VAI NO CONTAINER PRINCIPAL ------------------------------------------------


            Transition transition = TransitionInflater.from(this)
                    .inflateTransition(R.transition.slide_from_bottom);

            // The same slide_from_bottom transition serves both entering and leaving.
            currentFragment.setEnterTransition(transition);
            currentFragment.setExitTransition(transition);

            // commitAllowingStateLoss lets the add go through even when a sort callback or the
            // image loader finishes after the activity state has been saved; there commit would
            // throw.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_open_pd_fragments_aqui_vai_fragment_lista_musicas, currentFragment)
                    .commitAllowingStateLoss();

        } catch (Exception ex) {
            AppUtils.logError(true, ex, ActivityOpen_PD_Fragments.this);
        }

    }

    @Override
    public void onBackPressed() {
        // Plays the activity's return transition before closing, instead of finishing at once.
        finishAfterTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashReporter.init(getApplicationContext(), false);

        app.dialogs.AppUtils.setScreenName(getLocalClassName());

        // Fetched here because onStart uses it for the background on every start.
        imageLoader = ImageLoader.getInstance(getApplicationContext());

        setContentView(R.layout.activity_open_pd_fragments);

        // BTN SEARCH
        ImageView btnSearch = findViewById(R.id.activity_open_pd_fragments_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(ActivityOpen_PD_Fragments.this, SearchActivity.class);
                startActivity(in);
            }
        });

        // margemRight is the card padding plus 6 dp, and sortWidth is 37 dp, both converted to
        // pixels through the display density.
        int margemLeft = (int) (getResources().getDimension(R.dimen.padding_entre_cards));
        int margemRight = (int) (getResources().getDimension(R.dimen.padding_entre_cards) + 6 * getResources().getDisplayMetrics().density);
        int sortWidth = (int) (37 * getResources().getDisplayMetrics().density);
        float buttonWidth = getResources().getDisplayMetrics().widthPixels - margemLeft - getResources().getDimension(R.dimen.sort_dimen) - sortWidth;
        // The int cast applies to the difference, then integer division halves it and drops any
        // odd pixel. Example: a 1080 px screen at density 3, with padding_entre_cards 24 px and
        // sort_dimen 48 px, gives margemRight 42, sortWidth 111, buttonWidth 897 and width
        // (897-24-42)/2 = 415.
        int width = (int) (buttonWidth - margemLeft - margemRight) / 2;
        shuffleContainer = findViewById(R.id.activity_open_pd_fragments_container_shuffle);
        RelativeLayout.LayoutParams lp_shuffle = (RelativeLayout.LayoutParams) shuffleContainer.getLayoutParams();
        lp_shuffle.leftMargin = margemLeft;
        lp_shuffle.rightMargin = margemRight;
        lp_shuffle.width = width;
        shuffleContainer.setLayoutParams(lp_shuffle);

        playContainer = findViewById(R.id.activity_open_pd_fragments_container_playcontinuo);
        RelativeLayout.LayoutParams lp_play = (RelativeLayout.LayoutParams) playContainer.getLayoutParams();
        lp_play.width = width;
        playContainer.setLayoutParams(lp_play);

        buttonsContainer = findViewById(R.id.activity_open_pd_fragments_container_btns_lista);


        // getExtras() is used without a check, so the intent must carry extras. ViewID must also
        // be non-null, because the comparisons below call equals on it.
        sectionId = getIntent().getExtras().getString(Adapter_principal_pd_linha1.ItemKey.ViewID.toString());
        sectionTitle = getIntent().getExtras().getString(Adapter_principal_pd_linha1.ItemKey.Title.toString());

        final ImageView sortButton = findViewById(R.id.activity_open_pd_fragments_btn_sort);
        RelativeLayout.LayoutParams paramsSort = (RelativeLayout.LayoutParams) sortButton.getLayoutParams();
        // Right margin is margemLeft minus padding_reorderbtn; it goes negative if that padding is
        // the larger of the two.
        paramsSort.rightMargin = (int) ((margemLeft) - (getResources().getDimension(R.dimen.padding_reorderbtn)));
        sortButton.setLayoutParams(paramsSort);
        final String tempSectionId = sectionId;

        final int sectionType;

        // Sort codes handed to SortMenu: 1 songs, 2 albums, 3 artists, 4 folders, 5 genres, 6
        // playlists. Every other id, including user playlists, gets -1.
        if (tempSectionId.equals(Adapter_principal_pd_linha1.ViewType.Musicas.toString())) {
            sectionType = 1;
        } else if (tempSectionId.equals(Adapter_principal_pd_linha1.ViewType.Pastas.toString())) {
            sectionType = 4;
        } else if (tempSectionId.equals(Adapter_principal_pd_linha1.ViewType.Artistas.toString())) {
            sectionType = 3;
        } else if (tempSectionId.equals(Adapter_principal_pd_linha1.ViewType.Albuns.toString())) {
            sectionType = 2;
        } else if (tempSectionId.equals(Adapter_principal_pd_linha1.ViewType.Generos.toString())) {
            sectionType = 5;
        } else if (tempSectionId.equals(Adapter_principal_pd_linha1.ViewType.AllPlaylists.toString())) {
            sectionType = 6;
        } else {
            sectionType = -1;
        }

        if (sectionType == -1) {
            // INVISIBLE rather than GONE, so the button keeps its space in the layout.
            sortButton.setVisibility(View.INVISIBLE);
        }

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SortMenu(sortButton, ActivityOpen_PD_Fragments.this, sectionType, new SortMenu.SortCallback() {
                    @Override
                    public void onSortChanged() {
                        // A sort change rebuilds the section fragment from scratch, so the list is
                        // built anew after the setting changes.
                        loadSectionFragment();
                    }
                });

            }
        });

        AppUtils.applyTextStyle(this, (TextView) findViewById(R.id.activity_open_pd_fragments_container_txt_shuffle), getResources().getDimension(R.dimen.fonte_destaque));
        AppUtils.applyTextStyle(this, (TextView) findViewById(R.id.activity_open_pd_fragments_container_txt_playcontinuo), getResources().getDimension(R.dimen.fonte_destaque));


        // Guarded so that only one controller exists per activity instance until onDestroy clears
        // it.
        if (interstitialAdController == null) {
            interstitialAdController = new InterstitialManager(this);
        }

    }

    @Override
    protected void onDestroy() {
        if (interstitialAdController != null) {
            interstitialAdController.release(false);
        }
        // Cleared after release, so a later null check in this activity sees no controller.
        interstitialAdController = null;
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still allows the menu to be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        backgroundView = findViewById(R.id.activity_open_pd_fragments_background);
        // Each start reloads the background. Its onDone callback then rebuilds the toolbar, the
        // mini player and the section list.
        imageLoader.applyBackground(backgroundView, imageCallback);

        try {
            // Registers this activity with the music service under its class name; onStop removes
            // the same name.
            app.dialogs.AppUtils.startMusicService(this, null, null, ActivityOpen_PD_Fragments.class.getName(), app.dialogs.AppUtils.SetAction.Add);
        } catch (Exception ex) {
            AppUtils.logError(true, ex, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Any open popup is closed when the screen stops, and failures are only logged.
            if (popupMenu != null) {
                popupMenu.dismiss();
            }
        } catch (Exception ex) {
            AppUtils.logError(true, ex, this);
        }

        // Undoes the registration made in onStart, using the same class name.
        app.dialogs.AppUtils.removeConnectedItem(this, ActivityOpen_PD_Fragments.class.getName());

    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like back, including the return transition.
        onBackPressed();
        return true;
    }

}
