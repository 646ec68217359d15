/*
 * Runs the premium screen. onCreate builds five pack rows (type, drawable name, billing product
 * ID), creates two BillingManager instances and asks the ImageLoader to apply the background. When
 * loading reports done, setupFragments puts one PremiumFragment per row into fixed layout slots,
 * then loads prices and matches them by ID to fill in each fragment's price text. premiumProducts
 * is public so PurchaseClickListener can launch purchases through it, and both managers are
 * disconnected in onDestroy.
 */
package com.lorverix.musicplayer.premium;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.billing.BillingManager;
import app.helpers.AppUtils;
import app.helpers.CrashReporter;
import app.dialogs.ImageLoader;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.RewardedAdManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

public class PremiumScreenActivity extends AppCompatActivity {
	/**
	 * Set by setupFragments in row order and read back by the price callback; with the five rows
	 * built in onCreate, packFragment6 stays null.
	 */
	PremiumFragment packFragment1,packFragment2,packFragment3, packFragment4, packFragment5,packFragment6;
	/**
	 * HashMap rows with keys TYPE, VALUE and ID, filled in onCreate; row order decides which
	 * layout slot each pack gets.
	 */
	private ArrayList items;
	/**
	 * The TYPE strings stored in the rows are these constants' names, produced with name().
	 */
	public enum PremiumType{
		Pre_L1,Pre_F1,ImagePkg1_Autumn,ImagePkg2_Beach,ImagePkg3_Cities,ImagePkg4_Nature
	}

	private MusicDatabase database;
	private ImageLoader imageLoader;
	public BillingManager premiumProducts;
	private BillingManager standardProducts;
	private SimpleDraweeView background;
	/**
	 * Only onDone acts: once the background request reports done, setupFragments runs whatever the
	 * Boolean is, so fragments and prices appear only after background loading finishes.
	 */
	ImageLoader.ImageCallback imageLoadListener = new ImageLoader.ImageCallback() {
		@Override
		public void onSuccess(Bitmap bitmap) {

		}

		@Override
		public void onSuccessWithPath(Bitmap bitmap, String path) {

		}

		@Override
		public void onDone(Boolean done) {
			setupFragments();
		}
	};

	/**
	 * Scans the price list for the first row whose ID equals id and returns its PRICE; a null id,
	 * null list or no match gives null, and that null is passed on to the fragment as the price.
	 */
	private String findPrice(ArrayList list, String id) {
		if (id == null)
			return null;

		if (list == null)
			return null;

		for (int x=0; x < list.size(); x++) {
			HashMap item = (HashMap) list.get(x);
			// Rows without an ID are skipped instead of being compared.
			if (item.get("ID") != null && ((String)item.get("ID")).equals(id))
				return (String)item.get("PRICE");
		}

		return null;

	}

	/**
	 * Called at the end of onCreate, so the lightTextColor set here replaces the white title
	 * colour set earlier.
	 */
	private void applyTheme() {
		//appbar
		findViewById(R.id.activity_premium_appbar).setBackground(new ColorDrawable(getResources().getColor(app.dialogs.AppUtils.transparentColor)));
		((TextView)findViewById(R.id.activity_premium_toolbar_title)).setTextColor(getResources().getColor(app.dialogs.AppUtils.lightTextColor));
	}

	/**
	 * Each fragment gets TYPE, VALUE and PRICE as arguments. PRICE is null here because the rows
	 * built in onCreate have no PRICE key; the real price arrives later through setPriceText.
	 */
	public void setupFragments(){
		for (int i=0;i<items.size();i++){
			PremiumFragment fragment = new PremiumFragment();
			Bundle bundle = new Bundle();
			bundle.putString("TYPE", (String)((HashMap)items.get(i)).get("TYPE"));
			bundle.putString("VALUE", (String)((HashMap)items.get(i)).get("VALUE"));
			bundle.putString("PRICE", ((String)((HashMap)items.get(i)).get("PRICE")));
			fragment.setArguments(bundle);
			// Index i chooses both the field and the container id; a row past index 5 has no slot
			// and is skipped by continue.
			int resource = 0;
			if (i == 0) {
				packFragment1 = fragment;
				resource = R.id.activity_premium_aqui_vai_fragment_dados1;
			} else if (i == 1) {
				packFragment2 = fragment;
				resource = R.id.activity_premium_aqui_vai_fragment_dados2;
			} else if (i == 2) {
				packFragment3 = fragment;
				resource = R.id.activity_premium_aqui_vai_fragment_dados3;
			} else if (i == 3) {
				packFragment4 = fragment;
				resource = R.id.activity_premium_aqui_vai_fragment_dados4;
			} else if (i == 4) {
				packFragment5 = fragment;
				resource = R.id.activity_premium_aqui_vai_fragment_dados5;
			} else if (i == 5) {
				packFragment6 = fragment;
				resource = R.id.activity_premium_aqui_vai_fragment_dados6;
			} else {
				continue;
			}

			// A fragment already in the slot is removed, with its transitions cleared, so a
			// repeated call replaces fragments instead of stacking them.
			Fragment existingFragment = getSupportFragmentManager().findFragmentById(resource);
			if (existingFragment != null) {
				existingFragment.setEnterTransition(null);
				existingFragment.setExitTransition(null);
				getSupportFragmentManager().beginTransaction().remove(existingFragment).commit();
			}
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// A failing add, such as a commit after the state has been saved, is logged, and that
			// slot stays empty for this pass.
			try {
				transaction.add(resource, fragment).commit();
			} catch (Exception e) {
				AppUtils.logError(true, e, this);
			}
		}

		// The callback's items parameter is the returned price list and hides the activity field,
		// which is why the pack rows are reached as PremiumScreenActivity.this.items.
		standardProducts.loadPrices(false, this, new BillingManager.PriceCallback() {
			@Override
			public void onPricesLoaded(ArrayList items) {
				// Fewer than four prices is logged but not treated as fatal; missing entries just
				// resolve to null in findPrice.
				if (items != null && items.size() < 4)
					AppUtils.logError(true, new Exception("PremiumScreen small itens"), PremiumScreenActivity.this);

				// For slot i, the pack's ID picks its price from the returned list, and
				// setPriceText receives it with the pack's TYPE; slots whose fragment is null are
				// skipped.
				for (int i=0;i<PremiumScreenActivity.this.items.size();i++){
					if (i == 0) {
						if (packFragment1 != null)
							packFragment1.setPriceText(findPrice(items, (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("ID")), (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("TYPE"));
					} else if (i == 1) {
						if (packFragment2 != null)
							packFragment2.setPriceText(findPrice(items, (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("ID")), (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("TYPE"));
					} else if (i == 2) {
						if (packFragment3 != null)
							packFragment3.setPriceText(findPrice(items, (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("ID")), (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("TYPE"));
					} else if (i == 3) {
						if (packFragment4 != null)
							packFragment4.setPriceText(findPrice(items, (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("ID")), (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("TYPE"));
					} else if (i == 4) {
						if (packFragment5 != null)
							packFragment5.setPriceText(findPrice(items, (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("ID")), (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("TYPE"));
					} else if (i == 5) {
						if (packFragment6 != null)
							packFragment6.setPriceText(findPrice(items, (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("ID")), (String)((HashMap)PremiumScreenActivity.this.items.get(i)).get("TYPE"));
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Finishes with the activity's return transition instead of the default back handling; Up
		// navigation also comes here.
		finishAfterTransition();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReporter.init(getApplicationContext(), false);
		app.dialogs.AppUtils.setScreenName("Premium Screen");
		imageLoader = ImageLoader.getInstance(getApplicationContext());

		setContentView(R.layout.activity_premium);
		try {
			// An ad is preloaded so it can be ready when a reward button is tapped; a failure is
			// logged and does not stop the screen from opening.
			RewardedAdManager ad = RewardedAdManager.getInstance(this);
            if (ad != null)
                ad.loadAd();
		} catch (Exception e) {
			AppUtils.logError(true, e, this);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.activity_premium_toolbar);
		final TextView title = (TextView) findViewById(R.id.activity_premium_toolbar_title);
		title.setTextColor(getResources().getColor(app.dialogs.AppUtils.whiteColor));
		title.setAlpha(app.dialogs.AppUtils.alphaHigh);
		setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.act_premium);
        }

		database = MusicDatabase.getInstance(this);

		items = new ArrayList();

		getResources().getDrawable(R.drawable.premium_1);
		// Row order sets slot order: Pre_L1 in slot 1, then Nature, Cities, Beach and Autumn in
		// slots 2 to 5. Pre_F1 has no row.
		HashMap m = new HashMap();
		m.put("TYPE",String.valueOf(PremiumType.Pre_L1.name()));
		m.put("VALUE","premium_1");
		m.put("ID", BillingManager.skuOneX);
		items.add(m);

		getResources().getDrawable(R.drawable.img_pack4);
		m = new HashMap();
		m.put("TYPE",String.valueOf(PremiumType.ImagePkg4_Nature.name()));
		m.put("VALUE","img_pack4");
		m.put("ID", BillingManager.skuSix);
		items.add(m);

		getResources().getDrawable(R.drawable.img_pack3);
		m = new HashMap();
		m.put("TYPE",String.valueOf(PremiumType.ImagePkg3_Cities.name()));
		m.put("VALUE","img_pack3");
		m.put("ID", BillingManager.skuFive);
		items.add(m);

		getResources().getDrawable(R.drawable.img_pack2);
		m = new HashMap();
		m.put("TYPE",String.valueOf(PremiumType.ImagePkg2_Beach.name()));
		m.put("VALUE","img_pack2");
		m.put("ID", BillingManager.skuFour);
		items.add(m);

		getResources().getDrawable(R.drawable.img_pack1);
		m = new HashMap();
		m.put("TYPE",String.valueOf(PremiumType.ImagePkg1_Autumn.name()));
		m.put("VALUE","img_pack1");
		m.put("ID", BillingManager.skuThree);
		items.add(m);

		// premiumProducts (created with true) is used by PurchaseClickListener to launch
		// purchases; standardProducts (false) is used here only to load prices.
		premiumProducts = new BillingManager(this, true);
		standardProducts = new BillingManager(this, false);

		background = (SimpleDraweeView) findViewById(R.id.activity_premium_background);
		// Must come after items and both managers are set, because onDone runs setupFragments,
		// which reads items and standardProducts.
		imageLoader.applyBackground(background, imageLoadListener);

		applyTheme();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each disconnect has its own try, so a failure in the first still lets the second run;
		// the fields are then nulled.
		try {
			if (premiumProducts != null) {
				premiumProducts.disconnect();
				premiumProducts = null;
			}
		} catch (Exception e) {}

		try {
			if (standardProducts != null) {
				standardProducts.disconnect();
				standardProducts = null;
			}
		} catch (Exception e) {}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop are logged with fixed event codes and the class name.
		AppUtils.appendLog(this, "RD_1003", PremiumScreenActivity.class.getName(), null, null,null, null, null, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtils.appendLog(this, "RD_1005", PremiumScreenActivity.class.getName(), null, null,null, null, null, null);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up goes through onBackPressed so it finishes with the same transition; returning true
		// marks the event as handled.
		onBackPressed();
		return true;
	}
}
