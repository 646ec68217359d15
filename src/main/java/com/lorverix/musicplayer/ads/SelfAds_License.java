/*
 * Screen that offers a paid ad-removal purchase and, optionally, a rewarded video that also
 * removes ads. onCreate wires every purchase entry point to startPurchase. The video entry points
 * all forward to one text view, whose click asks RewardedAdManager to show an ad with reward type
 * 7 and closes the screen on success. Prices arrive in the intent extras and go to showPrices.
 * When they are incomplete, showPrices hides the price views and fetches prices once through
 * priceHelper, whose callback builds a bundle and calls showPrices again. Intent flags choose the
 * toolbar and the video row, and the screen height in pixels hides decorative views. Both
 * BillingManager objects are disconnected in onDestroy.
 */
package com.lorverix.musicplayer.ads;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.billing.BillingManager;
import app.billing.RemoteConfig;
import app.helpers.AppUtils;
import callbacks.PurchaseCallback;
import app.dialogs.ImageLoader;

import com.lorverix.musicplayer.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;

import toast.Toaster;

public class SelfAds_License extends AppCompatActivity {

    //Billing
    private BillingManager purchaseHelper;
    /**
     * Built with false and used only for loadPrices; purchaseHelper, built with true, launches
     * purchases.
     */
    private BillingManager priceHelper;


    private TextView priceText, oldPriceText;
    /**
     * Limits loadPrices to one query per activity, which stops showPrices and loadPrices from
     * calling each other repeatedly when the store returns incomplete data.
     */
    private boolean pricesRequested = false;


    /**
     * Closes the screen only when the purchase result contains skuOneX; any other result leaves it
     * open.
     */
    PurchaseCallback licenseListener = new PurchaseCallback() {
        @Override
        public void onPurchasesResult(ArrayList<String> skus) {
            if (skus.contains(BillingManager.skuOneX)) {
                onBackPressed();
            }
        }
    };



    private void startPurchase() {
        // Request code 1 goes to BillingManager together with licenseListener, which receives the
        // purchased SKUs.
        purchaseHelper.launchPurchase(licenseListener, SelfAds_License.this, 1);
    }

    /**
     * Expects the keys PRICE, PRICE_FULL, PRICE_NUMBER and PRICE_NUMBER_FULL. Any exception, such
     * as a missing view, is logged rather than thrown.
     */
    private void showPrices(Bundle bundle) {
        try {

            // A null bundle leaves the views in their current state and does not trigger a price
            // query.
            if (bundle == null) return;
            //SET PRICE
            String priceStr = bundle.getString("PRICE", "");
            priceText.setText(getResources().getString(R.string.stop_ads_offer) + ": " + priceStr);
            priceText.setPaintFlags(priceText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


            //SET OLD
            String PriceStrFull = bundle.getString("PRICE_FULL", "");
            oldPriceText.setText(" " + PriceStrFull);

            //DISCOUNT CALC
            Long priceNumber = bundle.getLong("PRICE_NUMBER", 0);
            Long priceNumberFull = bundle.getLong("PRICE_NUMBER_FULL", 0);

            // All four values must be present. Missing numbers default to 0 and missing strings to
            // "", and either sends control to the hide-and-fetch branch.
            if (priceNumber != 0 && priceNumberFull != 0 && !priceStr.equals("") && !PriceStrFull.equals("")) {
                // The float cast avoids integer division. For example, 500 over 1000 gives
                // 0.5*100-100 = -50, shown as "-50%", whereas integer division would give 0 and so
                // -100.
                int percent = (int) ((priceNumber / (float) priceNumberFull) * 100 - 100);
                ((TextView) findViewById(R.id.activity_self_ads_license_text_discount_percentual)).setText(String.valueOf(percent) + "%");

                ((TextView) findViewById(R.id.activity_self_ads_license_text_discount_percentual)).setVisibility(View.VISIBLE);
                findViewById(R.id.activity_self_ads_license_text_old_price_description).setVisibility(View.VISIBLE);
                oldPriceText.setVisibility(View.VISIBLE);
                priceText.setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.activity_self_ads_license_text_discount_percentual)).setVisibility(View.INVISIBLE);
                findViewById(R.id.activity_self_ads_license_text_old_price_description).setVisibility(View.INVISIBLE);
                oldPriceText.setVisibility(View.INVISIBLE);
                priceText.setVisibility(View.INVISIBLE);
                loadPrices();
            }


        } catch (Exception e) {
            AppUtils.logError(true, e, this);

        }
    }



    private void loadPrices() {
        if (pricesRequested) return;
        pricesRequested = true;
        priceHelper.loadPrices(true, this, new BillingManager.PriceCallback() {
            @Override
            public void onPricesLoaded(@Nullable ArrayList<HashMap<String, String>> prices) {
                try {
                    // A null, empty or null-first list shows nothing and leaves the price views
                    // hidden.
                    if (prices != null && prices.size() != 0 && prices.get(0) != null) {

                        // The lookup matches the "ID" entry of each map, and -1 means skuOneX is
                        // absent, so nothing is shown.
                        if (AppUtils.indexOfString(prices, BillingManager.skuOneX, "ID") != -1) {
                            Bundle purchaseBundle = new Bundle();
                            purchaseBundle.putString("PRICE", prices.get(AppUtils.indexOfString(prices, BillingManager.skuOneX, "ID")).get("PRICE"));
                            // Long.parseLong throws on a missing or non-numeric PRICE_NUMBER; the
                            // outer catch logs it and skips showPrices.
                            purchaseBundle.putLong("PRICE_NUMBER", Long.parseLong(prices.get(AppUtils.indexOfString(prices, BillingManager.skuOneX, "ID")).get("PRICE_NUMBER")));

                            // The subscription price is optional. If it fails, the bundle lacks
                            // the full prices, showPrices sees 0 and hides the views, and its
                            // loadPrices call returns at once because pricesRequested is already
                            // true.
                            try {
                                //SET OLD
                                purchaseBundle.putString("PRICE_FULL", prices.get(AppUtils.indexOfString(prices, BillingManager.skuSubscription, "ID")).get("PRICE"));
                                purchaseBundle.putLong("PRICE_NUMBER_FULL", Long.parseLong(prices.get(AppUtils.indexOfString(prices, BillingManager.skuSubscription, "ID")).get("PRICE_NUMBER")));
                            } catch (Exception e) {
                                AppUtils.logError(true, e, SelfAds_License.this);
                            }


                            showPrices(purchaseBundle);

                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(true, e, SelfAds_License.this);
                }
            }
        });

    }

//End Billing


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result to the superclass; nothing here reads it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Every exit path ends here: the close button, toolbar up, a completed purchase and an
        // earned reward.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showOptionButton = false;

        ImageLoader.getInstance(getApplicationContext());

        //LAYOUT
        try {
            // If the layout fails to inflate, the screen closes before any findViewById call could
            // fail.
            setContentView(R.layout.activity_self_ads_license);
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
            finish();
            return;
        }


        //BILLING
        purchaseHelper = new BillingManager(SelfAds_License.this, true);
        // Both helpers need the activity, so they are created after the layout and before any
        // click can reach startPurchase or loadPrices.
        priceHelper = new BillingManager(SelfAds_License.this, false);

        // When regionFlag is set, both "more features" views are hidden, which also removes them
        // as purchase entry points.
        if (RemoteConfig.regionFlag) {
            findViewById(R.id.activity_self_ads_license_text_more_features).setVisibility(View.GONE);
            findViewById(R.id.activity_self_ads_license_text_title_more_features).setVisibility(View.GONE);
        }

        //PICTURE
        int largura = getResources().getDisplayMetrics().widthPixels;
        // Makes the template picture a square as wide as the screen, centered in its parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(largura, largura);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        findViewById(R.id.activity_self_ads_license_app_templades).setLayoutParams(params);


        //Title More
        findViewById(R.id.activity_self_ads_license_text_title_more_features).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase();
            }
        });

        //View more
        findViewById(R.id.activity_self_ads_license_text_more_features).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });

        //REMOVE ADS BUTTON
        TextView removeAdsButton = findViewById(R.id.activity_self_ads_license_text_remove_ads);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startPurchase();
            }
        });

        priceText = findViewById(R.id.activity_self_ads_license_text_price);
        priceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase();
            }
        });
        oldPriceText = findViewById(R.id.activity_self_ads_license_text_old_price_value);

        // Preloads a rewarded ad when ads are allowed, so the video button can show one without
        // waiting.
        RewardedAdManager rewardedAdManager = RewardedAdManager.getInstance(SelfAds_License.this);
        if (rewardedAdManager != null) rewardedAdManager.loadAd();

        //CLOSE BUTTON
        SimpleDraweeView close = (SimpleDraweeView) this.findViewById(R.id.activity_self_ads_license_close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        //GET IT NOW BUTTON
        TextView text_g_n = (TextView) this.findViewById(R.id.activity_self_ads_license_text_get_now);
        final TextView finalText_g_n = text_g_n;
        text_g_n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase();
            }
        });

        ImageView img_g_n = (ImageView) this.findViewById(R.id.activity_self_ads_license_img_get_now);
        img_g_n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image, container and new-text views all forward to the text view, so the
                // purchase click logic lives in one place.
                finalText_g_n.performClick();
            }
        });

        this.findViewById(R.id.activity_self_ads_license_container_text_get_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalText_g_n.performClick();
            }
        });

        this.findViewById(R.id.activity_self_ads_license_newtext_get_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalText_g_n.performClick();
            }
        });

        //VIDEO ADS BUTTON
        TextView text_v = (TextView) this.findViewById(R.id.activity_self_ads_license_text_videoAds);
        final TextView finalText_v = text_v;
        text_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Fetched again at click time so the manager binds this activity; it returns
                    // null when ads are not allowed, which gets an immediate error toast.
                    RewardedAdManager rewardedAdManager = RewardedAdManager.getInstance(SelfAds_License.this);

                    if (rewardedAdManager == null) {
                        Toaster.error(SelfAds_License.this, R.string.dialog_free_or_Premium_error_video, Toast.LENGTH_LONG).show();
                        return;
                    }

                    RewardedAdManager.RewardCallback rewardCallback = new RewardedAdManager.RewardCallback() {
                        @Override
                        public void onResult(RewardedAdManager.RewardResult result) {
                            // Only success closes the screen. The manager already toasts the other
                            // results, so nothing more happens here.
                            if (result.equals(RewardedAdManager.RewardResult.successReward)) {
                                AppUtils.appendLog(SelfAds_License.this, "Reward", SelfAds_License.class.getName(), null, null, null, null, null, null);
                                onBackPressed();
                            }
                        }

                    };

                    // With reward type 7 the manager skips its reload after the reward. The
                    // message string is the success toast shown when the reward is earned.
                    rewardedAdManager.showAd(rewardCallback, 7, SelfAds_License.this, SelfAds_License.this.getResources().getString(R.string.msg_success_video_for_ads_remove));

                } catch (Exception e) {
                    AppUtils.logError(true, e, SelfAds_License.this);
                }

            }
        });

        ImageView img_g_v = (ImageView) this.findViewById(R.id.activity_self_ads_license_img_videoAds);
        img_g_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalText_v.performClick();
            }
        });

        this.findViewById(R.id.activity_self_ads_license_container_text_videoAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalText_v.performClick();
            }
        });

        this.findViewById(R.id.activity_self_ads_license_newtext_videoAds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalText_v.performClick();
            }
        });


        //CASE 1 - Option to show the video button
        boolean showVideoButton = false;
        try {
            if (getIntent() != null && getIntent().getExtras() != null) {
                // SHOW_V defaults to false, so the video row stays hidden unless the caller asks
                // for it.
                showVideoButton = getIntent().getExtras().getBoolean("SHOW_V", false);
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
        }


        //CASE 2 - Prices sent in the extras


        try {
            // Extras are required. Without them the activity logs an error and finishes; with
            // them, showPrices either fills the prices or starts a query.
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle bundle = getIntent().getExtras();
                showPrices(bundle);
            } else {
                throw new Exception("No content");
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
            finish();
        }

        //CASE 3 - Show toolbar on layout header
        try {
            // CALL_F_MAIN switches the screen to toolbar mode further down.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("CALL_F_MAIN", false)) {
                showOptionButton = true;
            }
        } catch (Exception e) {
            AppUtils.logError(true, e, this);
        }


        // The height is in raw pixels, not dp, so the size thresholds below depend on screen
        // density.
        int alturaTela = getResources().getDisplayMetrics().heightPixels;
        //CHECK TABLET
        if (!AppUtils.isTabletLayout(this)) {
            // On a non-tablet layout the scroll content fills its parent with no gravity.
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params1.gravity = Gravity.NO_GRAVITY;
            this.findViewById(R.id.equalizer_activity_host_itens_inside_scrollbar).setLayoutParams(params1);
        }


        // Strikes through the old price; showPrices only sets its text and visibility.
        oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // In toolbar mode the close button is hidden, and the up arrow leaves the screen through
        // onSupportNavigateUp.
        if (showOptionButton) {
            findViewById(R.id.activity_self_ads_license_close_btn).setVisibility(View.GONE);
            Toolbar toolbar = (Toolbar) findViewById(R.id.activity_self_ads_license_toolbar);
            TextView titleTool = (TextView) findViewById(R.id.activity_self_ads_license_toolbar_title);
            titleTool.setAlpha(app.dialogs.AppUtils.alphaHigh);

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            findViewById(R.id.activity_self_ads_license_manager_appbar).setVisibility(View.VISIBLE);

            //BUTTON NEW
            try {
                // SHOW_B_NEW is read only in toolbar mode, so it has no effect otherwise.
                if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("SHOW_B_NEW", false)) {
                    findViewById(R.id.activity_self_ads_license_newtext_get_now).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                AppUtils.logError(true, e, this);
            }

        }

        // Showing the video row hides the app icon and shows the divider line above the row.
        if (showVideoButton) {
            findViewById(R.id.activity_self_ads_license_app_icon).setVisibility(View.GONE);
            findViewById(R.id.activity_self_ads_license_linhadivisoria).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_self_ads_license_container_text_videoAds).setVisibility(View.VISIBLE);
            //BUTTON NEW
            try {
                // SHOW_V_NEW is read only when the video row is shown.
                if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("SHOW_V_NEW", false)) {
                    findViewById(R.id.activity_self_ads_license_newtext_videoAds).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                AppUtils.logError(true, e, this);
            }
        }


        // Below 520 px the screen forces the close button visible even in toolbar mode and hides
        // the app bar, icon and star. For example, a height of 800 takes the second branch: only
        // the icon is hidden, plus the star and title when the video row is shown. Heights of 1100
        // or more hide nothing here.
        if (alturaTela < 520) {
            close.setVisibility(View.VISIBLE);
            findViewById(R.id.activity_self_ads_license_manager_appbar).setVisibility(View.GONE);
            findViewById(R.id.activity_self_ads_license_app_icon).setVisibility(View.GONE);
            findViewById(R.id.activity_self_ads_license_star).setVisibility(View.GONE);
            if (showVideoButton) {
                findViewById(R.id.activity_self_ads_license_text_title_more_features).setVisibility(View.GONE);
            }

        } else if (alturaTela >= 520 && alturaTela < 854) {
            // 520 - 854
            findViewById(R.id.activity_self_ads_license_app_icon).setVisibility(View.GONE);
            if (showVideoButton) {

                findViewById(R.id.activity_self_ads_license_star).setVisibility(View.GONE);
                findViewById(R.id.activity_self_ads_license_text_title_more_features).setVisibility(View.GONE);
            }

        } else if (alturaTela >= 854 && alturaTela < 1100) {
            //854 - 1100
            findViewById(R.id.activity_self_ads_license_app_icon).setVisibility(View.GONE);

            if (showVideoButton) {
                findViewById(R.id.activity_self_ads_license_star).setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each helper is checked for null because onCreate can finish before creating them when
        // the layout fails to inflate.
        if (purchaseHelper != null) purchaseHelper.disconnect();
        if (priceHelper != null) priceHelper.disconnect();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are logged with separate tags, so each visit records an entry and an
        // exit.
        AppUtils.appendLog(SelfAds_License.this, "RD_1003", SelfAds_License.class.getName(), null, null, null, null, null, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.appendLog(SelfAds_License.this, "RD_1005", SelfAds_License.class.getName(), null, null, null, null, null, null);
    }
}
