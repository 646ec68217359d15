/*
 * Main screen of the music player: a seven-tab library pager with a navigation drawer, toolbar
 * buttons and a small player fragment, tied to background library scans, ads and billing. onCreate
 * decides from stored timestamps whether to start a silent scan, wires the toolbar, and then asks
 * the image loader to paint the background. The pager, tabs, drawer and small player are built
 * only in that loader's onDone callback, so viewPager and pagerAdapter stay null until it runs. A
 * finished scan and a sort change both build a new pagerAdapter and call setupTabs(false), raising
 * suppressTabUpdate first so the next page selection skips one tab refresh. Selecting a page
 * closes action modes in the tabs and then refreshes the selected tab through refreshTab.
 */
package com.lorverix.musicplayer.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.SharedElementCallback;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ads.banner.BannerAdManager;
import app.ads.banner.InterstitialManager;
import app.billing.BillingManager;
import app.billing.RemoteConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import app.dialogs.CountdownTimerDialog;
import app.dialogs.AppUtils.SetAction;
import app.dialogs.ImageLoader;
import app.dialogs.ImageLoader.ImageCallback;
import app.dialogs.ImageLoader.ImageEvent;
import app.dialogs.SortMenu;
import app.dialogs.SortMenu.SortCallback;
import app.helpers.AppUtils;
import app.helpers.StringUtils;
import mediascan.MediaLibraryScanner;
import mediascan.MediaLibraryScanner.ScanCallback;
import mediascan.MediaLibraryScanner.ScanMode;
import app.fullplayer.ui.SmallScreenPlayerFragment;
import tabs.TabPagerAdapter;
import toast.Toaster;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.global.database.MusicDatabase.SettingKey;
import com.lorverix.global.utils.ViewPagerFixed;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.RewardedAdManager;
import com.lorverix.musicplayer.ads.SelfAds_License;
import com.lorverix.musicplayer.equalizer.EqualizerActivity;
import com.lorverix.musicplayer.preferences.PrefActivity;
import com.lorverix.musicplayer.premium.PremiumScreenActivity;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.skinManagerNew.NewSkinManagerActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen;
import com.lorverix.musicplayer.tabNewFiles.tabNewFilesAsActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Main extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener
{

	/**
	 * Set by updatePromoButton when no promo-click time is stored and AppUtils.enabled is false;
	 * sent as SHOW_B_NEW when the promo button opens its screen.
	 */
	private boolean mShowB_New = false;

	/**
	 * Set by updatePromoButton when a rewarded ad is ready and the network is up; sent as
	 * SHOW_V_NEW.
	 */
	private boolean mShowV_New = false;
	/**
	 * False during the first onResume, so applyPageStyles runs there only on later resumes.
	 */
	private boolean mWasOnResumed = false;
	private AsyncTask asyncTask;

	/**
	 * Raised by setupTabs when it resets to the songs page; the next selection of page 1 clears it
	 * and returns early.
	 */
	private boolean mTabReset;
	TabLayout tabLayout;
	private BillingManager billingManager;
	private BannerAdManager bannerAdController;
	/**
	 * Raised with mTabReset by setupTabs and cleared whenever page 0 is selected.
	 */
	public static boolean forceReload;
	public InterstitialManager interstitialAdController;
	public static boolean reloadAll01;
	private PopupMenu popupOptionsMenu;
	private ImageView imgPremium;
	/**
	 * Stays null until the background loader's onDone; replaced with a new instance after each
	 * scan finish or sort change.
	 */
	private TabPagerAdapter pagerAdapter;

	/**
	 * Assigned in onDone, which is why the sort and options buttons return early while it is still
	 * null.
	 */
	public ViewPagerFixed viewPager;
	SimpleDraweeView imgBackground;
	ImageLoader imageLoad;
	private ImageView btnOrdenarMusicas;
	private MusicDatabase db;

	/**
	 * Valid indexes are 0..6: favorites, songs, albums, artists, folders, genres and playlists.
	 * Any other value does nothing. Each getter is called twice, once for the null check and once
	 * for the reload. isHardReset reaches only the songs tab.
	 */
	private void refreshTab(int index, boolean isFullReload, boolean isHardReset)
	{

		if (index == 0)
		{
			if (pagerAdapter.getFavoritesTab(Main.this, true) != null) pagerAdapter.getFavoritesTab(Main.this, true)
					.reload();
		} else if (index == 1)
		{
			if (pagerAdapter.getSongsTab(Main.this, true, isHardReset) != null) pagerAdapter.getSongsTab(
					Main.this,
					true,
					isHardReset)
					.refresh();
		} else if (index == 2)
		{
			if (pagerAdapter.getAlbumsTab(Main.this, true) != null) pagerAdapter.getAlbumsTab(Main.this, true)
					.reloadAlbums();
		} else if (index == 3)
		{
			if (pagerAdapter.getArtistsTab(Main.this, true) != null) pagerAdapter.getArtistsTab(Main.this, true)
					.reload();
		} else if (index == 4)
		{
			if (pagerAdapter.getFoldersTab(Main.this, true) != null) pagerAdapter.getFoldersTab(Main.this, true)
					.reload();
		} else if (index == 5)
		{
			if (pagerAdapter.getGenresTab(Main.this, true) != null) pagerAdapter.getGenresTab(Main.this, true)
					.reload();
		} else if (index == 6)
		{
			if (pagerAdapter.getPlaylistsTab(Main.this, true) != null) pagerAdapter.getPlaylistsTab(Main.this, true)
					.reload();
		}
	}

	/**
	 * Recarrega a tela porem mantem os fragments para nao dar erro de time nao
	 * null object
	 */
	private static boolean mIsReloadMoreThanOneTime;
	private int mlastPagePosition = 0;

	/**
	 * Only onDone does work, and it runs whether or not the background loaded; the whole tab UI is
	 * built from here.
	 */
	ImageCallback imgBackgroundCallBack = new ImageCallback()
	{

		@Override
		public void onSuccess(Bitmap bitmap)
		{
		}

		@Override
		public void onSuccessWithPath(
				Bitmap bitmap,
				String path)
		{
		}

		@Override
		public void onDone(Boolean isLoad)
		{
			// A failed load leaves a solid colour behind the tabs instead of an empty image.
			if (!isLoad)
			{
				imgBackground.setImageResource(R.color.knob_black);
			}

			// Substitui o fragment do player pequeno
			try
			{
				// A fragment restored by the FragmentManager may already sit in the container, so
				// it is removed before a fresh player is added; otherwise two players could stack
				// in the same container.
				Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.activity_main_layout_principal_smallscreen);
				if (f1 != null)
				{
					// Transitions are cleared on both the old and new fragment so the swap shows
					// no animation.
					f1.setEnterTransition(null);
					f1.setExitTransition(null);
					// Garante que removeu o fragment
					getSupportFragmentManager().beginTransaction().remove(f1).commit();
				}

				SmallScreenPlayerFragment fragSmallPlayer1 = new SmallScreenPlayerFragment();
				fragSmallPlayer1.setEnterTransition(null);
				fragSmallPlayer1.setExitTransition(null);
				getSupportFragmentManager().beginTransaction()
						.add(
								R.id.activity_main_layout_principal_smallscreen,
								fragSmallPlayer1)
						.commit();
			} catch (Exception e)
			{
				AppUtils.logError(true, e, Main.this);
			}

			Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_layout_restante_toolbar);
			TextView titulo = (TextView) findViewById(R.id.activity_main_layout_restante_toolbar_title);
			titulo.setTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
			titulo.setAlpha(app.dialogs.AppUtils.alphaHigh);

			// The toolbar becomes the action bar only after its title colour is set; the drawer
			// toggle below needs this toolbar.
			setSupportActionBar(toolbar);
			toolbar.setTitleTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));

			// The adapter must exist before setupTabs, which attaches it to the pager.
			pagerAdapter = new TabPagerAdapter(Main.this.getSupportFragmentManager(), Main.this);
			viewPager = (ViewPagerFixed) findViewById(R.id.activity_main_layout_restante_host_tabs);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{

				// Despite its name, state is the selected page index, 0 to 6, matching
				// refreshTab's indexes.
				@Override
				public void onPageSelected(final int state)
				{

					// This is the selection of page 1 caused by setupTabs' reset. It clears both
					// flags and skips closing action modes and the refresh, so the reset does not
					// reload the songs tab a second time.
					if (state == 1 && mTabReset)
					{
						// Significa que é a segunda chamada
						mTabReset = false;
						suppressTabUpdate = false;
						return;
					}

					// Como ele vai fechar vou dizer pro refresh sair.
					if (state == 0)
					{
						Main.forceReload = false;
					}

					// Each tab's action mode is closed in its own try, so a failure in one tab
					// still lets the later tabs close theirs.
					try
					{
						if (pagerAdapter.getSongsTab(Main.this, false, true) != null) pagerAdapter.getSongsTab(Main.this, false, true)
								.stopActionMode();
					} catch (Exception e)
					{
						AppUtils.logError(true, e, Main.this);
					}

					try
					{
						if (pagerAdapter.getFavoritesTab(Main.this, false) != null) pagerAdapter.getFavoritesTab(Main.this, false)
								.finishActionMode();
					} catch (Exception e)
					{
						AppUtils.logError(true, e, Main.this);
					}

					try
					{
						if (pagerAdapter.getAlbumsTab(Main.this, false) != null) pagerAdapter.getAlbumsTab(Main.this, false)
								.finishActionMode();
					} catch (Exception e)
					{
						AppUtils.logError(true, e, Main.this);
					}

					try
					{
						if (pagerAdapter.getArtistsTab(Main.this, false) != null) pagerAdapter.getArtistsTab(Main.this, false)
								.finishActionMode();
					} catch (Exception e)
					{
						AppUtils.logError(true, e, Main.this);
					}

					try
					{
						if (pagerAdapter.getFoldersTab(Main.this, false) != null) pagerAdapter.getFoldersTab(Main.this, false)
								.dismissActionMode();
					} catch (Exception e)
					{
						AppUtils.logError(true, e, Main.this);
					}

					// The scan progress bar stays visible while a scan runs and on pages 1 and 4;
					// on any other page it is hidden.
					try
					{
						// Some o progress bar
						if (!Main.scanRunning && state
							!= 1 && state != 4) ((ProgressBar) findViewById(
						    R.id.activity_main_layout_principal_progressBar_scan)).setVisibility(View.GONE);
					} catch (Exception e1)
					{
					}

					// suppressTabUpdate is consumed once. For example, after a scan finish sets
					// it, the next selection of page 3 skips refreshTab(3) and clears the flag, so
					// a later selection of page 3 refreshes it.
					if (!suppressTabUpdate)
					{
						refreshTab(state, false, true);
					}
					suppressTabUpdate = false;

					mlastPagePosition = state;
				}

				@Override
				public void onPageScrolled(
						int position,
						float positionOffset,
						int positionOffsetPixels)
				{
				}

				@Override
				public void onPageScrollStateChanged(int position)
				{
				}
			});

			// setupTabs reads viewPager and pagerAdapter, so it must follow their assignment.
			// applyTabColors tints the icons that setupTabs sets, so it must come after.
			setupTabs(true);
			applyPageStyles();
			if (tabLayout != null) applyTabColors();

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.activity_main_layout_principal_drawer_layout);
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
					Main.this,
					drawer,
					toolbar,
					R.string.navigation_drawer_open,
					R.string.navigation_drawer_close);
			drawer.setDrawerListener(toggle);
			toggle.syncState();

			NavigationView navigationView = (NavigationView) findViewById(R.id.activity_main_layout_principal_drawer_view);
			navigationView.setNavigationItemSelectedListener(Main.this);

			AppUtils.checkRatingPrompt(Main.this);
		}
	};

	/**
	 * Main is finished before the skin manager starts, so leaving the skin manager does not return
	 * to this instance.
	 */
	private void openSkinManager()
	{
		finishAfterTransition();
		startActivity(new Intent(this, NewSkinManagerActivity.class));
	}

	/**
	 * Attaches the adapter and restores the page. With isFirstTime and RemoteConfig.rule56 == 1,
	 * it raises the reset flags and opens page 1. On a rebuild while on page 1, it raises the
	 * flags but stays on 1. On a rebuild from page 3, it raises no flags and returns to page 3.
	 */
	private void setupTabs(boolean isFirstTime)
	{
		int lastIndex = viewPager.getCurrentItem();
		boolean goFirst = isFirstTime && RemoteConfig.rule56 == 1;
		boolean needsReset = goFirst || lastIndex == 1;

		if (needsReset)
		{
			mTabReset = true;
			reloadAll01 = true;
			forceReload = true;
		}

		// Callers set suppressTabUpdate just before a rebuild; when the rebuild happens on page 0,
		// the flag is cleared here, so the next selection is not skipped.
		if (!isFirstTime && lastIndex == 0)
		{
			suppressTabUpdate = false;
		}

		try
		{
			// Each successful attach clears the restart marker, so a later failure counts as a
			// first one again.
			viewPager.setAdapter(pagerAdapter);
			mIsReloadMoreThanOneTime = false;
		} catch (Exception e)
		{
			// On failure the pager is detached and attached once more before giving up.
			try
			{
				viewPager.setAdapter(null);
				viewPager.setAdapter(pagerAdapter);
				mIsReloadMoreThanOneTime = false;
			} catch (Exception e1)
			{
				// The first failure with this null-Handler message is not reported; any other
				// failure, or a repeat, writes Crashlytics keys and logs the error.
				if (!mIsReloadMoreThanOneTime && e1.getMessage() != null && e1.getMessage().contains(
				    "Attempt to invoke virtual method 'android.os.Handler android.support.v4.app.s.h()' on a null" +
				        " object reference"))
				{
				} else
				{
					FirebaseCrashlytics.getInstance().setCustomKey(
							"mIsReloadMoreThanOneTime",
							String.valueOf(mIsReloadMoreThanOneTime));

					if (e.getMessage() != null) FirebaseCrashlytics.getInstance().setCustomKey("e", e.getMessage());

					AppUtils.logError(true, e1, Main.this);
				}
				// Either way the activity restarts itself. The static marker survives into the new
				// instance, so a second failure there gets reported. If even the restart fails,
				// the activity finishes.
				try
				{
					// Salva a informacao de um erro de time aqui e reload na activity
					mIsReloadMoreThanOneTime = true;
					Intent restartIntent = new Intent(Main.this, Main.class);
					restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(restartIntent);
					return;
				} catch (Exception e2)
				{
					AppUtils.logError(true, e2, Main.this);
					finish();
					return;
				}
			}
		}

		if (goFirst)
		{
			viewPager.setCurrentItem(1);
		} else
		{
			viewPager.setCurrentItem(lastIndex);
		}

		// setupWithViewPager rebuilds the tabs from the adapter, so the icons are set again
		// afterward. The adapter must supply at least seven pages, since getTabAt returns null
		// past the last tab.
		tabLayout = (TabLayout) findViewById(R.id.activity_main_layout_restante_tabs_no_menu);
		tabLayout.setTabTextColors(getResources().getColor(app.dialogs.AppUtils.whiteColor),
		    getResources().getColor(R.color.colorTextTab));

		tabLayout.setupWithViewPager(viewPager);

		tabLayout.getTabAt(0).setIcon(R.drawable.star24dp);
		tabLayout.getTabAt(1).setIcon(R.drawable.music24dp);
		tabLayout.getTabAt(2).setIcon(R.drawable.cd24dp);
		tabLayout.getTabAt(3).setIcon(R.drawable.artist24dp);
		tabLayout.getTabAt(4).setIcon(R.drawable.folder24dp);
		tabLayout.getTabAt(5).setIcon(R.drawable.genre24dp);
		tabLayout.getTabAt(6).setIcon(R.drawable.playlist24dp);
	}

	private void applyPageStyles()
	{
	}

	/**
	 * Makes the app bar transparent and tints the seven tab icons and texts; it relies on the
	 * icons set by setupTabs.
	 */
	private void applyTabColors()
	{
		findViewById(R.id.activity_main_layout_restante_appbar).setBackground(new ColorDrawable(getResources().getColor(
				app.dialogs.AppUtils.transparentColor)));

		tabLayout.setTabTextColors(
				app.dialogs.AppUtils.getTranslucentColor(this, app.dialogs.AppUtils.lightTextColor),
				getResources().getColor(app.dialogs.AppUtils.lightTextColor));
		tabLayout.setSelectedTabIndicatorColor(getResources().getColor(app.dialogs.AppUtils.primaryColor));

		tabLayout.getTabAt(0).getIcon().setTint(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
		tabLayout.getTabAt(1).getIcon().setTint(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
		tabLayout.getTabAt(2).getIcon().setTint(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
		tabLayout.getTabAt(3).getIcon().setTint(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
		tabLayout.getTabAt(4).getIcon().setTint(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
		tabLayout.getTabAt(5).getIcon().setTint(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
		tabLayout.getTabAt(6).getIcon().setTint(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
	}

	/**
	 * Hides the promo button when preset 1 is owned or RemoteConfig.secondaryFlag is off.
	 * Otherwise it counts badges and picks one of three images. For example, no stored click time
	 * and AppUtils.enabled false gives one badge; if a rewarded ad is also ready online with
	 * timedOverride set, it gives two.
	 */
	private void updatePromoButton()
	{
		mShowB_New = false;
		mShowV_New = false;
		int leds = 0;

		if (BillingManager.hasPreset(Main.this, 1) || !RemoteConfig.secondaryFlag)
		{
			imgPremium.setVisibility(View.GONE);
		} else
		{
			// The promo click stores the current time with its digits reversed, which still parses
			// to a nonzero long, so after any click the first badge stops showing. A missing,
			// empty or unparseable value counts as zero.
			String data = db.getSetting(SettingKey.EqPresetBaseA2);
			data = (data == null || data.equals("")) ? "0" : data;
			long startTimeStamp = 0;
			try
			{
				startTimeStamp = Long.parseLong(data);
			} catch (Exception e)
			{
			}

			if (startTimeStamp == 0 && !AppUtils.enabled)
			{
				mShowB_New = true;
				leds = leds + 1;
			}

			RewardedAdManager rewardedAd = RewardedAdManager
					.getInstance(this);

			if (RemoteConfig.timedOverride && !AppUtils.enabled && rewardedAd != null && rewardedAd
					.isAdReady() && app.dialogs.AppUtils.isNetworkConnected(this))
			{
				mShowV_New = true;
				leds = leds + 1;
			}

			if (leds == 0)
			{
				Drawable myImage = getResources().getDrawable(R.drawable.btnpromo_none_30dp);
				imgPremium.setImageDrawable(myImage);
			} else if (leds == 1)
			{
				Drawable myImage = getResources().getDrawable(R.drawable.btnpromo_one_30dp);
				imgPremium.setImageDrawable(myImage);
			} else
			{
				Drawable myImage = getResources().getDrawable(R.drawable.btnpromo_two_30dp);
				imgPremium.setImageDrawable(myImage);
			}
		}

	}

	/**
	 * Disparado caso o usuario solicite atraves do menu.
	 */
	public void startRescan()
	{
		// A user-requested scan that shows progress in the given drawer and progress bar and
		// reports back through scanCallback.
		MediaLibraryScanner.getInstance().scan(
				this,
				ScanMode.UpdateAndShow,
				scanCallback,
				R.id.activity_main_layout_principal_drawer_layout,
				R.id.activity_main_layout_principal_progressBar_scan);
	}

	/**
	 * After a scan, builds a fresh adapter so the tabs show the new library. The flag is raised
	 * first so the page selection during the rebuild does not also refresh a tab.
	 */
	MediaLibraryScanner.ScanCallback scanCallback = new ScanCallback()
	{

		@Override
		public void onScanFinished()
		{

			suppressTabUpdate = true;
			pagerAdapter = null;

			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), Main.this);
			setupTabs(false);
		}
	};

	/**
	 * Every branch is a separate if, and each id matches at most one; whichever runs, the drawer
	 * is closed and true is returned.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId == R.id.nav_favoritos)
		{

			// The same id, -10, is used for this query and for the idPlaylist extra, so the list
			// screen opens on the songs counted here. A null or empty list only shows a toast.
			ArrayList<HashMap<String, String>> listSongs = this.db.getPlaylistSongIds(
					-10,
					false);

			if (listSongs == null || listSongs.size() == 0)
			{
				Toaster.makeText(this, R.string.msg_no_musics_in_playlist, Toast.LENGTH_SHORT).show();
			} else
			{
				Intent i = new Intent(
						Main.this,
						tabMusicasAsActivity.class);
				i.putExtra(ExtraKey.idPlaylist.name(), "-10");
				i.putExtra(
						ExtraKey.WidthImage.name(),
						(int) Main.this.getResources().getDimension(R.dimen.size_imageview_albuns_e_artistas));
				i.putExtra(
						ExtraKey.TituloPrincipalAlbum.name(),
						getString(R.string.PlaylistName) + ": " + getString(R.string.favorite));
				i.putExtra(ExtraKey.TituloSecundarioAlbum.name(), listSongs.size() + " " + getString(R.string.musicas));

				i.putExtra(
						ExtraKey.nomeClasseQChamou.name(),
						OriginScreen.tab_Playlists_FromMain.name());

				startActivity(i);

			}
		}

		if (itemId == R.id.nav_news)
		{

			Intent incTabA = new Intent(
					Main.this,
					tabNewFilesAsActivity.class);
			startActivity(incTabA);
		}

		if (itemId == R.id.nav_skin)
		{

			openSkinManager();
		}

		if (itemId == R.id.nav_equalizer)
		{

			Intent equalizerIntent = new Intent(Main.this, EqualizerActivity.class);
			Bundle equalizerExtras = new Bundle();
			equalizerExtras.putBoolean("CallFromMain", true);
			equalizerIntent.putExtras(equalizerExtras);
			startActivity(equalizerIntent);

			// The interstitial is requested after the equalizer starts, so it appears over the new
			// screen.
			if (interstitialAdController != null) interstitialAdController.show(RemoteConfig.pageLimit, this, false);
		}

		if (itemId == R.id.nav_cache)
		{

			Fresco.getImagePipeline().clearCaches();
			Toaster.makeText(this, "Cleared", Toast.LENGTH_SHORT).show();
		}

		if (itemId == R.id.nav_support)
		{
			// SENDTO with a bare mailto: URI limits the choice to email apps. The resolveActivity
			// check skips the start when no app can handle it, instead of throwing.
			Intent emailIntent = new Intent(
					Intent.ACTION_SENDTO,
					Uri.parse("mailto:"));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
			{ "support@mail.example" });
			// The subject begins "V.." when preset 1 is owned and "V." otherwise, followed by the
			// version, support label and app name.
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					"V" + (BillingManager.hasPreset(this, 1) ? ".." : ".") + " " + getString(R.string.app_version_name)
					    + " " + getString(R.string.act_support) + " " + getString(R.string.app_name));
			if (emailIntent.resolveActivity(getPackageManager()) != null)
			{
				startActivity(emailIntent);
			}
		}

		if (itemId == R.id.nav_premium)
		{

			Intent PremiumScreenAsIntent = new Intent(
					Main.this,
					PremiumScreenActivity.class);
			startActivity(PremiumScreenAsIntent);
		}

		if (itemId == R.id.nav_rescan)
		{

			startRescan();
		}

		if (itemId == R.id.nav_countDown)
		{

			new CountdownTimerDialog(this);
		}

		if (itemId == R.id.nav_preferences)
		{

			try
			{
				// As with the skin manager, Main finishes before preferences open.
				this.finishAfterTransition();

				Intent PrefActivityAsIntent = new Intent(
						Main.this,
						PrefActivity.class);

				app.dialogs.AppUtils.flagThree = false;

				startActivity(PrefActivityAsIntent);
				if (interstitialAdController != null) interstitialAdController.show(RemoteConfig.pageLimit, this, false);
			} catch (Exception e)
			{
				AppUtils.logError(true, e, this);
			}
		}

		// This item and the next two are made visible only when RemoteConfig.debugMode is set in
		// onCreate.
		if (itemId == R.id.nav_revoge)
		{

			if (billingManager != null) billingManager.release();
		}

		if (itemId == R.id.nav_rename)
		{

			AppUtils.checkAndClearDatabase(this, true);

		}
		if (itemId == R.id.nav_rating)
		{

			// Clears the stored rating state.
			db.saveSetting(SettingKey.Rating, "");
		}

		if (itemId == R.id.nav_share)
		{

			Intent shareIntentAsIntent = new Intent(Intent.ACTION_SEND);
			shareIntentAsIntent.setType("text/plain");
			shareIntentAsIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					"Equalizer HD Music Player");
			shareIntentAsIntent.putExtra(
					Intent.EXTRA_TEXT,
					(getResources().getString(R.string.shareMsg)) + " " + ("https://play.google.com/store/apps/details?id=" + getPackageName()));
			// A chooser lets the user pick a target even when a default share app is set.
			startActivity(Intent.createChooser(
					shareIntentAsIntent,
					getResources().getString(R.string.shareVia)));

		}
		((DrawerLayout) findViewById(R.id.activity_main_layout_principal_drawer_layout)).closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open drawer. Only when the drawer is closed does it trim the
		// loader's memory and finish.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.activity_main_layout_principal_drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
			return;
		}

		imageLoad.trimMemory(ImageEvent.MainExit);
		finishAfterTransition();
		System.gc();
	}

	/**
	 * Scan policy: nothing runs if the last update scan is at most one day old. Otherwise a
	 * complete rebuild runs if the last complete scan is over seven days old; if not, a silent
	 * update runs. For example, 30 hours since update and 3 days since complete gives an update; 8
	 * days gives a rebuild. A missing, empty or unparseable timestamp is 0, so both gaps exceed
	 * their limits and a rebuild runs. Math.abs counts a future timestamp by its distance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app.dialogs.AppUtils.initialize(this, true);
		app.dialogs.AppUtils.setScreenName(getLocalClassName());

		db = MusicDatabase.getInstance(this);

		String strUpdateScan = db.getSetting(SettingKey.UpdateScan);

		strUpdateScan = (strUpdateScan == null || strUpdateScan.equals("")) ? "0" : strUpdateScan;

		long lastUpdateScan = 0;
		try
		{
			lastUpdateScan = Long.parseLong(strUpdateScan);
		} catch (Exception e)
		{
		}

		long timestamp = System.currentTimeMillis();
		long milliseconds = Math.abs(timestamp - lastUpdateScan);

		// Intervalo minimo entre varreduras (1 dia)
		long fCompleteScan = AppUtils.dayInMillis;

		if (milliseconds > fCompleteScan)
		{
			String strCompleteScan = db.getSetting(SettingKey.CompleteScan);
			strCompleteScan = (strCompleteScan == null || strCompleteScan.equals("")) ? "0" : strCompleteScan;

			long lastCompleteScan = 0;
			try
			{
				lastCompleteScan = Long.parseLong(strCompleteScan);
			} catch (Exception e)
			{
			}

			long millisecondsFromCompleteScan = Math.abs(timestamp - lastCompleteScan);

			// Intervalo para uma varredura completa
			long fCompleteUpdate = AppUtils.dayInMillis * 7; // 7 DIAS

			if (millisecondsFromCompleteScan > fCompleteUpdate)
			{

				// Mais de 7 dias então faz uma varredura completa
				MediaLibraryScanner.getInstance().scan(
						this,
						ScanMode.SilenceRebuild,
						null,
						-1,
						-1);

			} else
			{
				// apena uma atualziação em segundo plano
				MediaLibraryScanner.getInstance().scan(this, ScanMode.SilenceUpdate, null, -1, -1);
			}
		}

		// Created here because onResume calls checkPurchaseAndQuery on it without a null check.
		billingManager = new BillingManager(this, false);

		try
		{
			RewardedAdManager rewardedAd = RewardedAdManager
					.getInstance(this);

			// The ad is loaded early so updatePromoButton in onResume can find it ready.
			if (rewardedAd != null && !AppUtils.enabled) rewardedAd.loadAd();
		} catch (Exception e)
		{
			AppUtils.logError(true, e, this);
		}

		imageLoad = ImageLoader.getInstance(getApplicationContext());

		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.activity_main_layout_principal);

		bannerAdController = new BannerAdManager();

		Menu menu = ((NavigationView) findViewById(R.id.activity_main_layout_principal_drawer_view)).getMenu();

		menu.findItem(R.id.nav_favoritos).setVisible(true);
		menu.findItem(R.id.nav_news).setVisible(true);
		if (RemoteConfig.debugMode)
		{
			Menu menuAdmin = ((NavigationView) findViewById(R.id.activity_main_layout_principal_drawer_view)).getMenu();
			menuAdmin.findItem(R.id.nav_revoge).setVisible(true);
			menuAdmin.findItem(R.id.nav_rename).setVisible(true);
			menuAdmin.findItem(R.id.nav_rating).setVisible(true);
		}

		ImageView toolBarBtnSearch = (ImageView) findViewById(R.id.activity_main_layout_restante_toolbar_btn_search);

		toolBarBtnSearch.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				Intent incTabA = new Intent(
						Main.this,
						SearchActivity.class);

				startActivity(incTabA);
			}
		});

		// Pega a chamada do botao
		imgPremium = (ImageView) findViewById(R.id.activity_main_layout_restante_toolbar_btn_promo);
		// Storing the click time here is what turns off the first badge on the next
		// updatePromoButton.
		imgPremium.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				//Atualiza a coisa de tempo
				db.saveSetting(
						SettingKey.EqPresetBaseA2,
						StringUtils.reverse(String.valueOf(System.currentTimeMillis())));

				Intent incEqA = new Intent(Main.this, SelfAds_License.class);
				Bundle incD = new Bundle();
				incD.putBoolean("SHOW_V", RemoteConfig.timedOverride);
				incD.putBoolean("SHOW_V_NEW", mShowV_New);
				incD.putBoolean("SHOW_B_NEW", mShowB_New);
				incD.putBoolean("CALL_F_MAIN", true);
				incEqA.putExtras(incD);
				startActivity(incEqA);

			}
		});

		btnOrdenarMusicas = (ImageView) findViewById(R.id.activity_main_layout_restante_toolbar_btn_ordenar);
		btnOrdenarMusicas.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v1)
			{
				if (viewPager == null) return;
				// The sort menu receives the current page, and a change rebuilds the adapter the
				// same way a finished scan does.
				new SortMenu(btnOrdenarMusicas, Main.this, viewPager.getCurrentItem(), new SortCallback() {
					
					@Override
					public void onSortChanged() {
						suppressTabUpdate = true;
						pagerAdapter = null;

						pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), Main.this);
						setupTabs(false);
						
					}
				});
			}
		});

		ImageView toolBarBtnOptions = (ImageView) findViewById(R.id.activity_main_layout_restante_toolbar_btn_options);

		toolBarBtnOptions.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{

				if (viewPager == null) return;
				popupOptionsMenu = new PopupMenu(Main.this, v);
				popupOptionsMenu.inflate(R.menu.menu_options_main);
				popupOptionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						if (item.getItemId() == R.id.menu_options_main_scan)
						{
							startRescan();
							return true;
						}
						if (item.getItemId() == R.id.menu_options_main_temporizador)
						{
							new CountdownTimerDialog(Main.this);
							return true;
						}
						return false;
					}
				});

				// Every page from 0 to 6 shows the scan item; any other index leaves the menu as
				// inflated.
				int iPage = viewPager.getCurrentItem();

				if (iPage == 0)
				{

					popupOptionsMenu.getMenu().findItem(R.id.menu_options_main_scan).setVisible(true);
				} else if (iPage == 1)
				{

					popupOptionsMenu.getMenu().findItem(R.id.menu_options_main_scan).setVisible(true);
				} else if (iPage == 2)
				{

					popupOptionsMenu.getMenu().findItem(R.id.menu_options_main_scan).setVisible(true);
				} else if (iPage == 3)
				{

					popupOptionsMenu.getMenu().findItem(R.id.menu_options_main_scan).setVisible(true);
				} else if (iPage == 4)
				{

					popupOptionsMenu.getMenu().findItem(R.id.menu_options_main_scan).setVisible(true);
				} else if (iPage == 5)
				{

					popupOptionsMenu.getMenu().findItem(R.id.menu_options_main_scan).setVisible(true);
				} else if (iPage == 6)
				{

					popupOptionsMenu.getMenu().findItem(R.id.menu_options_main_scan).setVisible(true);
				}

				AppUtils.forceShowMenuIcons(popupOptionsMenu);
				try
				{
					popupOptionsMenu.show();
				} catch (Exception e)
				{
					AppUtils.logError(true, e, Main.this);
				}
			}
		});

		setExitSharedElementCallback(new SharedElementCallback()
		{
			@Override
			public void onSharedElementEnd(
					List<String> names,
					List<android.view.View> sharedElements,
					List<android.view.View> snapshots)
			{
				// Garante que no animation da activity prepara a main para deixar as imagens visiveis

				for (final View view : sharedElements)
				{

					// Drawee views are made visible again on the UI thread once the shared-element
					// exit finishes, so returning images are not left hidden.
					if (view instanceof SimpleDraweeView)
					{
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{

								view.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		});

		if (interstitialAdController == null) interstitialAdController = new InterstitialManager(this);

		imgBackground = (SimpleDraweeView) findViewById(R.id.activity_main_layout_restante_background);

		// Loading the background triggers imgBackgroundCallBack.onDone, which builds the pager,
		// tabs, drawer and small player.
		imageLoad.applyBackground(imgBackground, imgBackgroundCallBack);

		// On the very first launch the flag is saved before opening the skin manager, which
		// finishes Main, so this happens only once.
		String strFirstAccess = db.getSetting(SettingKey.SkinMFirstAccess);
		strFirstAccess = (strFirstAccess == null || strFirstAccess.equals("")) ? "" : strFirstAccess;
		if (strFirstAccess.equals(""))
		{
			db.saveSetting(SettingKey.SkinMFirstAccess, "true");
			openSkinManager();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		return false; // não passar por aqui
	}

	/**
	 * Releases the ad and billing helpers and nulls them, so the null checks elsewhere see them as
	 * gone.
	 */
	@Override
	public void onDestroy()
	{
		// Tenta destruir a camada

		if (interstitialAdController != null) interstitialAdController.release(false);

		interstitialAdController = null;

		if (billingManager != null)
		{
			billingManager.disconnect();
			billingManager = null;
		}

		if (bannerAdController != null) bannerAdController.destroy();
		bannerAdController = null;

		if (asyncTask != null) asyncTask.cancel(true);
		asyncTask = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		AppUtils.appendLog(
				Main.this,
				"RD_1001",
				Main.class.getName(),
				"ponto",
				null,
				null,
				"1",
				null,
				null);

		// The two log calls bracket the banner pause with markers "1" and "2".
		bannerAdController.pause();

		AppUtils.appendLog(
				Main.this,
				"RD_1001",
				Main.class.getName(),
				"ponto",
				null,
				null,
				"2",
				null,
				null);

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	/**
	 * Raised before each adapter rebuild and consumed by the next onPageSelected.
	 */
	private boolean suppressTabUpdate = false;
	/**
	 * While true, page selection leaves the scan progress bar visible.
	 */
	public static boolean scanRunning;

	/**
	 * If super.onResume throws, the error is logged and finish is requested, but the rest of the
	 * method still runs. The numbered log markers bracket each ad and billing step.
	 */
	@Override
	protected void onResume()
	{

		try
		{
			super.onResume();
		} catch (Exception e)
		{
			AppUtils.logError(true, e, this);
			finish();
		}

		AppUtils.appendLog(
				Main.this,
				"RD_1004",
				Main.class.getName(),
				"ponto",
				null,
				null,
				"1",
				null,
				null);

		// Some o progress bar

		try
		{
			((ProgressBar) findViewById(R.id.activity_main_layout_principal_progressBar_scan)).setVisibility(View.GONE);
		} catch (Exception e1)
		{
		}

		if (mWasOnResumed)
		{
			applyPageStyles();
		}
		mWasOnResumed = true;

		billingManager.checkPurchaseAndQuery(this, 1);

		AppUtils.appendLog(
				Main.this,
				"RD_1004",
				Main.class.getName(),
				"ponto",
				null,
				null,
				"2",
				null,
				null);

		bannerAdController.showMainScreenBanner(this);

		AppUtils.appendLog(
				Main.this,
				"RD_1004",
				Main.class.getName(),
				"ponto",
				null,
				null,
				"3",
				null,
				null);

		bannerAdController.resume();

		AppUtils.appendLog(
				Main.this,
				"RD_1004",
				Main.class.getName(),
				"ponto",
				null,
				null,
				"4",
				null,
				null);

		// Runs last, after billing and ads are refreshed, so the badge count reflects their
		// current state.
		updatePromoButton();

	}

	@Override
	protected void onStart()
	{

		super.onStart();

		AppUtils.appendLog(
				Main.this,
				"RD_1003",
				Main.class.getName(),
				null,
				null,
				null,
				null,
				null,
				null);

		try
		{
			// Registers this screen with the music service under its class name; onStop removes
			// the same name.
			app.dialogs.AppUtils.startMusicService(
					this,
					null,
					null,
					Main.class.getName(),
					SetAction.Add);
		} catch (Exception e)
		{
			AppUtils.logError(true, e, this);
		}

	}

	@Override
	protected void onStop()
	{

		super.onStop();

		AppUtils.appendLog(
				Main.this,
				"RD_1005",
				Main.class.getName(),
				null,
				null,
				null,
				null,
				null,
				null);

		//Limpa o menu aberto
		try {
			// A popup left open would outlive the visible screen, so it is dismissed on stop.
			if (popupOptionsMenu != null) popupOptionsMenu.dismiss();
		} catch (Exception e) {
			AppUtils.logError(true, e, this);
		}

		AppUtils.checkAndClearDatabase(this, false);

		
		app.dialogs.AppUtils.removeConnectedItem(this, Main.class.getName());
	}
}
