/*
 * Hosts the new-files screen: a song list, a mini player and an options popup over an image
 * background. Each onStart applies the background through ImageLoader and registers the screen
 * with the music service. When the loader reports done, loaderCallback sets up the toolbar, swaps
 * in a fresh SmallScreenPlayerFragment and then a fresh MusicasFragment. The popup either starts a
 * library scan, whose finish reloads the list, or opens a countdown timer dialog. onStop dismisses
 * the popup and unregisters the screen under the same class name used in onStart.
 */
package com.lorverix.musicplayer.tabNewFiles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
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

import app.dialogs.AppUtils;
import app.dialogs.CountdownTimerDialog;
import app.dialogs.ImageLoader;
import app.fullplayer.ui.SmallScreenPlayerFragment;
import app.helpers.CrashReporter;
import mediascan.MediaLibraryScanner;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.tabMusicas.MusicasFragment;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.facebook.drawee.view.SimpleDraweeView;

public class tabNewFilesAsActivity extends AppCompatActivity {
    // The scanner holds its callback weakly, so the screen keeps the one of its running scan.
    private MediaLibraryScanner.ScanCallback scanCallback;

    MusicasFragment musicListFragment;

    /**
     * Replaces whatever sits in the list container with a new MusicasFragment. It is called from
     * loaderCallback.onDone and again when a scan finishes, so an earlier list may already be
     * there.
     */
    private void loadMusicFragment()
    {
        musicListFragment = new MusicasFragment();

        Bundle args = new Bundle();
        // Tells the list which screen opened it, keyed by enum names from tabMusicasAsActivity so
        // the fragment can read them back as strings.
        args.putString(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name()
                , com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_NewFiles.name());
        musicListFragment.setArguments(args);

        try {
            Fragment fragmentAntigo =
                    getSupportFragmentManager().findFragmentById(R.id.activity_newFiles_aqui_vai_fragment_lista_musicas);
            if (fragmentAntigo != null) {
                // Clearing the old fragment's transitions makes it vanish at once instead of
                // sliding out while the new one slides in.
                fragmentAntigo.setEnterTransition(null);
                fragmentAntigo.setExitTransition(null);
                // commitAllowingStateLoss does not throw if state was already saved, as can happen
                // when a scan finishes after the screen has stopped. The removal may then be lost
                // on restore.
                getSupportFragmentManager().beginTransaction().remove(fragmentAntigo).commitAllowingStateLoss();
            }

            // The same slide_from_bottom transition serves for both enter and exit, so the list
            // slides up on arrival and back down when it leaves.
            Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.slide_from_bottom);
            musicListFragment.setEnterTransition(transition);
            musicListFragment.setExitTransition(transition);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.activity_newFiles_aqui_vai_fragment_lista_musicas, musicListFragment)
                    .commitAllowingStateLoss();
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, tabNewFilesAsActivity.this);
        }


    }

    /**
     * Sets a transparent app bar and a light title color. onStart calls this right after asking
     * ImageLoader for the background.
     */
    private void applyThemeColors()
    {
        View appbar = findViewById(R.id.activity_newFiles_appbar);
        appbar.setBackground(new ColorDrawable(getResources().getColor(AppUtils.transparentColor)));

        TextView txtToolbarLabel = (TextView)findViewById(R.id.activity_newFiles_toolbar_title);
        txtToolbarLabel.setTextColor(getResources().getColor(AppUtils.lightTextColor));
    }

    ImageLoader imageLoader;
    /**
     * Only onDone is acted on; the bitmap results are ignored here.
     */
    ImageLoader.ImageCallback loaderCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) { }

        @Override
        public void onSuccessWithPath(Bitmap source, String path) {

        }

        // Runs when the background load ends. Its state argument is not checked, so the toolbar
        // and fragments are built whether or not the load succeeded.
        @Override
        public void onDone(Boolean state) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.activity_newFiles_toolbar);
            TextView txtToolbarLabel = (TextView)findViewById(R.id.activity_newFiles_toolbar_title);

            // Sets the title to white at high alpha. applyThemeColors, called in onStart after
            // applyBackground, sets lightTextColor on the same view, so the visible color depends
            // on whether onDone runs before or after it.
            txtToolbarLabel.setTextColor(getResources().getColor(AppUtils.whiteColor));
            txtToolbarLabel.setAlpha(AppUtils.alphaHigh);

            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar was just given the
            // toolbar. The up arrow leads to onSupportNavigateUp.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(getResources().getColor(AppUtils.whiteColor));


            //Adicionando o 'fragment' para tratar o comportamento dos btns Play-Stop-etc.
            try {
                // A mini player left by an earlier onDone is removed first so the container is not
                // stacked. Plain commit throws if state is already saved, and the catch below only
                // logs that.
                Fragment fragmentAntigo = getSupportFragmentManager().findFragmentById(R.id.activity_newFiles_smallscreen);
                if(fragmentAntigo!=null) {
                    fragmentAntigo.setEnterTransition(null);
                    fragmentAntigo.setExitTransition(null);
                    getSupportFragmentManager().beginTransaction().remove(fragmentAntigo).commit();
                }
                Fragment smallScreenPlayerFragment = new SmallScreenPlayerFragment();
                smallScreenPlayerFragment.setEnterTransition(null);
                smallScreenPlayerFragment.setExitTransition(null);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.activity_newFiles_smallscreen, smallScreenPlayerFragment)
                        .commit();
            }catch(Exception ex){
                app.helpers.AppUtils.logError(true, ex, tabNewFilesAsActivity.this);
            }

            // The list is loaded after the mini player transaction is queued, so both containers
            // are refilled on each onDone.
            loadMusicFragment();
        }
    };

    @Override
    public void onBackPressed() {
        // finishAfterTransition plays the return transition enabled by
        // FEATURE_ACTIVITY_TRANSITIONS in onCreate, instead of closing at once.
        finishAfterTransition(); //Para animar a saida da Activity
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CrashReporter.init(getApplicationContext(), false);

        AppUtils.setScreenName(this.getLocalClassName());

        imageLoader = ImageLoader.getInstance(getApplicationContext());
        // Window features must be requested before any content is added, so these calls precede
        // super.onCreate and setContentView, or the window throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newfiles);

        final SimpleDraweeView sdv_btn_options = (SimpleDraweeView)findViewById(R.id.activity_newFiles_options_icon);

        sdv_btn_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new popup is built on each tap and kept in optionsMenu so onStop can dismiss
                // it.
                optionsMenu = new PopupMenu(tabNewFilesAsActivity.this, v);

                optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if(tabNewFilesAsActivity.this == null) {
                            return true;
                        }
                        switch (item.getItemId()) {
                            case R.id.menu_options_scan_file_scan:
                                // Runs an UpdateAndShow scan using the main content and scan
                                // progress bar ids. The callback is stored in scanCallback as it
                                // is passed, and when the scan ends the song list is rebuilt so
                                // the new files appear.
                                MediaLibraryScanner.getInstance().scan(tabNewFilesAsActivity.this, MediaLibraryScanner.ScanMode.UpdateAndShow, scanCallback = new MediaLibraryScanner.ScanCallback() {
                                    @Override
                                    public void onScanFinished() {
                                        try {
                                            loadMusicFragment();
                                        } catch (Exception ex) {
                                            app.helpers.AppUtils.logError(true, ex, tabNewFilesAsActivity.this);
                                        }
                                    }
                                }, R.id.activity_newFiles_main_content, R.id.activity_newFiles_progressBar_scan);
                                return true;
                            case R.id.menu_options_scan_file_temporizador:
                                // The dialog is built with the activity as context; no reference
                                // to it is kept.
                                new CountdownTimerDialog(tabNewFilesAsActivity.this);

                                return true;
                            default:
                                // Returning false leaves unknown items unhandled.
                                return false;
                        }
                    }
                });

                optionsMenu.inflate(R.menu.menu_options_scan_file);
                // Icons are forced visible and then tinted with the accent color. SRC_IN keeps
                // each icon's shape but replaces its colors, and items without an icon are
                // skipped.
                app.helpers.AppUtils.forceShowMenuIcons(optionsMenu);
                for(int i=0;i<optionsMenu.getMenu().size();i++)
                {
                    if (optionsMenu.getMenu().getItem(i).getIcon() != null)
                        optionsMenu.getMenu().getItem(i)
                                .getIcon()
                                .setColorFilter(getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                }

                try {
                    optionsMenu.show();
                }catch(Exception ex){
                    app.helpers.AppUtils.logError(true, ex, tabNewFilesAsActivity.this);
                }
            }
        });

        SimpleDraweeView sdvBtnSearch = (SimpleDraweeView)findViewById(R.id.activity_newFiles_btn_search);
        sdvBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(tabNewFilesAsActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });


    }

    SimpleDraweeView backgroundView;
    PopupMenu optionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no action items; the
        // screen's options live in the popup instead.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through onBackPressed so it gets the same animated exit.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onStart() {
        super.onStart();
        backgroundView = (SimpleDraweeView)findViewById(R.id.activity_newFiles_background);
        // The background is reapplied on each start, and through loaderCallback this rebuilds the
        // mini player and the list whenever the loader reports done.
        imageLoader.applyBackground(backgroundView, loaderCallback);
        applyThemeColors();

        try {
            // Registers this screen with the music service under its class name. onStop removes
            // the same name, so the two strings must stay equal.
            AppUtils.startMusicService(this, null, null, tabNewFilesAsActivity.class.getName(), AppUtils.SetAction.Add);
        } catch (Exception ex) {
            app.helpers.AppUtils.logError(true, ex, tabNewFilesAsActivity.this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try{
            // The popup is dismissed on stop so it does not outlive the visible screen.
            // optionsMenu stays null until the options button is first tapped.
            if(optionsMenu!=null)
                optionsMenu.dismiss();
        }catch(Exception ex){
            app.helpers.AppUtils.logError(true, ex, tabNewFilesAsActivity.this);
        }

        AppUtils.removeConnectedItem(this, tabNewFilesAsActivity.class.getName());
    }

}
