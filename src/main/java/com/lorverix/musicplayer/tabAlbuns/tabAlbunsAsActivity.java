/*
 * Hosts a screen listing albums for an artist or genre, with a small player docked at the bottom.
 * onCreate enables window transitions, sets the layout and gives the card and album image their
 * shared-element transition names. onStart passes imageListener to ImageLoader.applyBackground;
 * its onDone callback does the rest of the setup: it sets up the toolbar and play-all button,
 * fills the header from the intent extras and swaps in fresh player and album-list fragments.
 * onStart and onStop register and unregister this screen with the music service under its class
 * name. Back navigation uses cameFromFullPlayer, which onDone sets from the extras, to decide
 * whether to reopen the full player, relaunch Main or just finish.
 */
package com.lorverix.musicplayer.tabAlbuns;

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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.SharedElementCallback;
import androidx.fragment.app.Fragment;

import app.billing.AppPreferences;
import app.dialogs.AppUtils;
import app.dialogs.AppUtils.SetAction;
import app.dialogs.ImageLoader;
import app.fullplayer.ui.SmallScreenPlayerFragment;
import app.helpers.CrashReporter;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.main.Main;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.tabAlbuns.AlbumsAdapter.AlbumAction;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import static app.dialogs.AppUtils.removeConnectedItem;
import static app.dialogs.AppUtils.startMusicService;
import static app.dialogs.AppUtils.transparentColor;
import static app.helpers.AppUtils.logError;

public class tabAlbunsAsActivity extends AppCompatActivity {

    SimpleDraweeView background;
    ImageLoader imageLoader;
    AlbumsFragment albumsFragment;
    FloatingActionButton btnPlayAll;

    /**
     * Stays false unless onDone sees a positive WidthImage extra together with the fullplayer
     * origin; onBackPressed reads it.
     */
    private boolean cameFromFullPlayer = false;

    /**
     * Only onDone does any work here; it ignores its flag, so the whole screen setup runs whatever
     * value the loader reports.
     */
    ImageLoader.ImageCallback imageListener = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) {

        }

        @Override
        public void onSuccessWithPath(Bitmap bitmap, String path) {

        }

        @Override
        public void onDone(Boolean sucess) {

            Toolbar toolbar = (Toolbar) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar);
            // Runs on every onDone, so the toolbar is attached again each time the background
            // loads.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            btnPlayAll = (FloatingActionButton) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_btnPlayAll);
            btnPlayAll.setImageDrawable(getResources().getDrawable(R.drawable.shunfle_branco30dp_disabled));
            btnPlayAll.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(AppUtils.accentColor)));
            // The button is shown first and then hidden when the preference places the play button
            // elsewhere.
            btnPlayAll.show();

            if (AppPreferences.getInstance(tabAlbunsAsActivity.this).isPlayButtonAllScreen()) {
                btnPlayAll.hide();
            }

            btnPlayAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // albumsFragment is only assigned a few lines below, but the click happens
                    // later, so it goes to the fragment created in this same onDone call.
                    albumsFragment.onPlayAction(AlbumAction.PlayAllButtonWithShuffle);
                }
            });

            Bundle extras = getIntent().getExtras();

            // A new fragment is built on each onDone and given the whole extras bundle. Keys this
            // activity never reads, such as idArtista or NomeGenero, still reach the fragment that
            // way.
            albumsFragment = new AlbumsFragment();
            if (extras != null) {

                albumsFragment.setArguments(extras);

                // getInt returns 0 for a missing key, so the header, titles and image are only
                // filled when the caller passed a positive width.
                int width = extras.getInt(ExtraKey.WidthImage.name());
                if (width > 0) {
                    SimpleDraweeView imgAlbum = (SimpleDraweeView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_img_album);

                    TextView header = (TextView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_texto_secao);
                    header.setTextColor(getResources().getColor(AppUtils.whiteColor));
                    header.setAlpha(AppUtils.alphaHigh);

                    ImageLoader imageLoader = ImageLoader.getInstance(getApplicationContext());

                    // With a positive width the caller must also pass nomeClasseQChamou, because
                    // equals is called on the returned string. A genre origin uses the genre
                    // placeholder icon, and every other origin uses the artist icon.
                    if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(TabOrigin.tab_Generos.name())) {
                        header.setText(getString(R.string.tabAlbunsName));

                        //carrega icone como imagem muito feio mas dá certo trocar melhorar ou mudar funcionalidde depois
                        imageLoader.loadFileSquare(extras.getString(ExtraKey.CaminhoImagem.name()), width,
                                imgAlbum, 0, -1, R.drawable.genre72dp, null, true);
                    } else {
                        // Only the fullplayer origin sets the flag. tab_Artistas or any other
                        // value clears it, so back navigation simply finishes.
                        if (extras.getString(ExtraKey.nomeClasseQChamou.name()).equals(TabOrigin.fullplayer.name())) {
                            cameFromFullPlayer = true;
                        } else {
                            cameFromFullPlayer = false;
                        }

                        header.setText(getString(R.string.tabAlbunsName));

                        //carrega icone como imagem muito feio mas dá certo trocar melhorar ou mudar funcionalidde depois
                        imageLoader.loadFileSquare(extras.getString(ExtraKey.CaminhoImagem.name()), width,
                                imgAlbum, 0, -1, R.drawable.artist72dp, null, true);
                    }

                    //Grid view Titulo Principal
                    TextView title = (TextView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_titulo_principal);
                    title.setText(extras.getString(ExtraKey.TituloPrincipal.name()));
                    title.setTextColor(getResources().getColor(AppUtils.whiteColor));
                    title.setAlpha(AppUtils.alphaHigh);

                    //Grid view Titulo Secundário(como arial qtd itens)
                    TextView iten = (TextView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_titulo_secundario);
                    iten.setText(extras.getString(ExtraKey.TituloSecundario.name()));
                    iten.setTextColor(getResources().getColor(AppUtils.whiteColor));
                    // The secondary title uses alphaFactor, while the header and main title use
                    // alphaHigh.
                    iten.setAlpha(AppUtils.alphaFactor);
                }
            }

            try {
                // Any player fragment already in the container is removed before a fresh one is
                // added, so a second onDone (for example after onStart runs again) does not stack
                // two players. Clearing the transitions keeps the swap from animating. Errors are
                // logged and not rethrown, so the list fragment below is still attempted.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.activity_albuns_e_lista_musicas_layout_principal_smallscreen);
                if (frag != null) {
                    frag.setEnterTransition(null);
                    frag.setExitTransition(null);
                    getSupportFragmentManager().beginTransaction().remove(frag).commit();
                }
                Fragment fragSmall = new SmallScreenPlayerFragment();
                fragSmall.setEnterTransition(null);
                fragSmall.setExitTransition(null);
                getSupportFragmentManager().beginTransaction().add(R.id.activity_albuns_e_lista_musicas_layout_principal_smallscreen, fragSmall).commit();
            } catch (Exception ex) {
                logError(true, ex,tabAlbunsAsActivity.this);
            }

            try {
                // Same replace pattern for the list container. Only the new album fragment gets
                // the slide_from_bottom transition, for both entering and leaving.
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.activity_albuns_e_lista_musicas_layout_principal_aqui_vai_fragment_lista_musicas);
                if (frag != null) {
                    frag.setEnterTransition(null);
                    frag.setExitTransition(null);
                    getSupportFragmentManager().beginTransaction().remove(frag).commit();
                }
                Transition trasition = TransitionInflater.from(tabAlbunsAsActivity.this).inflateTransition(R.transition.slide_from_bottom);
                albumsFragment.setEnterTransition(trasition);
                albumsFragment.setExitTransition(trasition);
                getSupportFragmentManager().beginTransaction().add(R.id.activity_albuns_e_lista_musicas_layout_principal_aqui_vai_fragment_lista_musicas, albumsFragment).commit();
            } catch (Exception ex) {
                logError(true, ex,tabAlbunsAsActivity.this);
            }
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through onBackPressed, so it follows the same full-player
        // and task-root routing.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu items.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstaneState) {
        super.onCreate(savedInstaneState);

        // Enable content and activity transitions for the shared element animation.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // Window features have to be requested before setContentView below adds content.
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        CarvalhoCardView cardView;
        SimpleDraweeView resizedImg;
        String extraName;

        CrashReporter.init(getApplicationContext(), false);
        AppUtils.setScreenName(this.getLocalClassName());

        imageLoader = ImageLoader.getInstance(this.getApplicationContext());

        setContentView(R.layout.activity_albuns_e_lista_musicas_layout_principal);

        // The card and image take their transition names from string resources. These must match
        // the names the launching activity uses, or the shared-element animation has nothing to
        // pair with.
        extraName = getString(R.string.link_toAlbuns);
        cardView = (CarvalhoCardView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_card_view);
        // adCountA is used as a color resource id; when it is nonzero the card becomes fully
        // opaque with that color.
        if (AppUtils.adCountA != 0) {
            cardView.setAlpha(1);
            cardView.setBackgroundColor(getResources().getColor(AppUtils.adCountA));
        }
        cardView.setTransitionName(extraName);

        extraName = getString(R.string.link_toAlbuns2);
        resizedImg = (SimpleDraweeView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_img_album);
        resizedImg.setTransitionName(extraName);

        // Keeps the shared image views visible once the shared element transition ends.
        setExitSharedElementCallback(new SharedElementCallback() {

            @Override
            public void onSharedElementEnd(List<String> names, final List<View> sharedImages, List<View> sharedElements) {

                // Each shared SimpleDraweeView is made visible again through runOnUiThread once
                // the exit shared-element transition ends.
                for (final View sharedImage : sharedImages) {
                    if (sharedImage instanceof SimpleDraweeView) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                sharedImage.setVisibility(View.VISIBLE);

                            }
                        });

                    }
                }
            }
        });
    }

    @Override
    public void onEnterAnimationComplete(){
        super.onEnterAnimationComplete();
    }

    @Override
    protected void onStart() {
        super.onStart();

        background = (SimpleDraweeView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_background);
        // background is looked up on every start, and applyBackground receives imageListener, so
        // onDone and its fragment rebuild can run again each time the activity returns to the
        // foreground.
        imageLoader.applyBackground(background, imageListener);

        applyAppBarStyle();
        try {
            // The class name passed here is the same key onStop hands to removeConnectedItem, so
            // each start is paired with one removal.
            startMusicService(tabAlbunsAsActivity.this, null, null, tabAlbunsAsActivity.class.getName(), SetAction.Add);
        }
        catch (Exception ex)
        {
            logError(true, ex,tabAlbunsAsActivity.this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        removeConnectedItem(tabAlbunsAsActivity.this, tabAlbunsAsActivity.class.getName());
    }

private void applyAppBarStyle() {
    // The app bar is given the transparent color, so the loaded background shows behind it.
    findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_appbar).setBackground(new ColorDrawable(getResources().getColor(transparentColor)));

    TextView toolbarTitle = ((TextView) findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar_title));
    toolbarTitle.setTextColor(getResources().getColor(AppUtils.lightTextColor));
}

@Override
public void onBackPressed() {
        // The finish transition is started first, and any new activity is launched afterwards. If
        // the screen was not opened from the full player, finishing is all that happens.
        finishAfterTransition();
    if (cameFromFullPlayer) {
        // When the full player has not recorded a back press, it is reopened with CLEAR_TOP, which
        // removes activities stacked above an existing instance. Otherwise, Main is started in a
        // new cleared task only when this activity is the task root.
        if (!FullScreenPlayerActivity.wasBackPressed) {
            Intent intent = new Intent(this, FullScreenPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
        else
            { if (isTaskRoot()) {
                Intent intent = new Intent(this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);// This will clear the back stack and takes the user to launch activity
            } }
    }
}
    /**
     * Values are compared through name() against the nomeClasseQChamou extra.
     */
    public enum TabOrigin{
        tab_Artistas,
        tab_Generos,
        fullplayer
    }

    /**
     * Each constant's name() is used as a Bundle key, so callers must put values under these exact
     * strings.
     */
    public enum ExtraKey {
        nomeClasseQChamou,
        WidthImage,
        CaminhoImagem,

        TituloPrincipal,
        TituloSecundario,

        idArtista,
        NomeArtista,

        NomeGenero,
        idGenero




    }
}
