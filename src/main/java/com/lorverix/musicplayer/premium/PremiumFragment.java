/*
 * Shows one premium product card, either the premium pack or one of four image packs, picked by
 * the TYPE argument, with VALUE naming the drawable drawn behind it. onCreate reads both
 * arguments, and onCreateView sizes the card from the screen width, fills its labels and asks
 * BillingManager whether the product is owned, to choose between the owned or download state and
 * the image-count and price state. Tapping the card either launches a purchase through the host
 * PremiumScreenActivity or, for image packs, downloads the pack when it is owned or unlocked and
 * otherwise opens a buy dialog. startDownload picks a file and an expected size from the pack and
 * the screen density and hands them to ImageDownloader; the listener objects built here all
 * receive the fragment itself. The host must call setPriceText after onCreateView, since it does
 * nothing while priceText is still null.
 */
package com.lorverix.musicplayer.premium;

import app.billing.BillingManager;
import app.billing.RemoteConfig;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.helpers.AppUtils;
import app.helpers.CrashReporter;
import app.helpers.StringUtils;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.RewardedAdManager;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.facebook.drawee.view.SimpleDraweeView;

import app.imagesearch.ImageDownloader;

import callbacks.PurchaseCallback;

import java.io.File;
import java.util.ArrayList;

import toast.Toaster;

import net.lingala.zip4j.exception.ZipException;

import app.dialogs.ImageLoader;

import net.lingala.zip4j.ZipFile;

public class PremiumFragment extends Fragment {

    /**
     * Assigned at the end of onCreateView and cleared in onDestroy; nothing else in this class
     * reads it.
     */
    private View rootView;
    /**
     * Holds a PremiumType name, and every branch in this class compares against those names.
     * String.valueOf turns a missing TYPE key into the text "null", which matches no branch.
     * onCreateView calls type.equals directly, so the fragment must be created with arguments.
     */
    private String type;
    /**
     * Drawable resource name for the card background, resolved by name in onCreateView.
     */
    private String value;
    /**
     * Its tag keeps the last price given to setPriceText, and handlePackClick reads that tag back
     * for the dialog's buy button.
     */
    private TextView priceText;
    /**
     * Shared by showPackState and showImageCount, so whichever runs last decides its text.
     */
    private TextView downloadOrOkText;
    /**
     * showPackState is the only place that makes this badge and the blur card visible.
     */
    private SimpleDraweeView buyedImage;
    private CarvalhoCardView buyedBlurCard;
    private ImageLoader imageLoader;
    /**
     * setPriceText returns early while this is true, so a price that arrives after ownership is
     * known is never shown.
     */
    boolean packOwned = false; // set when the pack is owned; price and image count are then not shown

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view work so that later errors in this fragment can be reported.
        CrashReporter.init(getContext().getApplicationContext(), false);
        // The returned instance is discarded; the call is made only for its side effect, and a
        // failure is logged so that fragment creation goes on.
        try {
            RewardedAdManager.getInstance(getActivity());
        }catch(Exception e){
            AppUtils.logError(true, e, getActivity());
        }

        imageLoader = ImageLoader.getInstance(getContext().getApplicationContext());
        // Without arguments both type and value stay null.
        if(getArguments() != null) {
            type = String.valueOf(getArguments().get("TYPE"));
            value = String.valueOf(getArguments().get("VALUE"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // If inflation throws, the error is logged and null is returned, so the fragment shows no
        // view.
        try {
            view = inflater.inflate(R.layout.fragment_premium_view, container, false);
        }catch(Exception e){
            AppUtils.logError(true, e, getActivity());
            return null;
        }

        // Card width is the screen width less the card padding on both sides. Example: a 1080 px
        // screen with 16 px padding gives 1048, so the height becomes 524 + 32 = 556 on a tablet
        // layout, or 349 + 32 = 381 otherwise.
        int width = getResources().getDisplayMetrics().widthPixels - (int)(getResources().getDimension(R.dimen.padding_entre_cards) * 2);
        int height =  ((width / 2) + (((int) getResources().getDimension(R.dimen.padding_entre_cards)) * 2));

        // Layouts that are not tablets get the flatter width / 3 height.
        if(!AppUtils.isTabletLayout(getActivity()))
            height =  ((width / 3) + (((int) getResources().getDimension(R.dimen.padding_entre_cards)) * 2));



        // Only the premium card on a tablet layout is stretched, and only when regionFlag is off:
        // ×1.4 below 720 raw pixels of width, otherwise ×1.2 (556 becomes 667 after truncation).
        // The 720 test uses the full screen width, not the padded width.
        if(!RemoteConfig.regionFlag) {
            if(type.equals(PremiumScreenActivity.PremiumType.Pre_L1.name()))
                if(AppUtils.isTabletLayout(getActivity())) {
                    if (getActivity().getResources().getDisplayMetrics().widthPixels < 720) {
                        height = (int) (height * 1.4);
                    } else {
                        height = (int) (height * 1.2);
                    }
                }
        }

        // The card's parent must be a FrameLayout, because its layout params are cast to
        // FrameLayout.LayoutParams.
        RelativeLayout cardGeral = (RelativeLayout) view.findViewById(R.id.fragment_premium_view_container_geral);
        FrameLayout.LayoutParams paramsCardGeral = (FrameLayout.LayoutParams) cardGeral.getLayoutParams();
        paramsCardGeral.height = height;
        cardGeral.setLayoutParams(paramsCardGeral);

        final SimpleDraweeView background = (SimpleDraweeView) view.findViewById(R.id.fragment_premium_view_img_background);
        CarvalhoCardView cardViewBackgorundOverlay = (CarvalhoCardView) view.findViewById(R.id.fragment_premium_view_card_view_for_borders);
        // The border overlay card receives the taps. The premium pack is bought here directly,
        // each image pack goes to handlePackClick, and a type that matches no branch does nothing.
        cardViewBackgorundOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type.equals(PremiumScreenActivity.PremiumType.Pre_L1.name())){

                    // An owned premium pack only shows a toast; product id 1 matches
                    // getPackId(Pre_L1).
                    if (BillingManager.hasPreset(getActivity(), 1)) {
                        Toaster.makeText(getActivity(), R.string.img_premium_buyed, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        ((PremiumScreenActivity)getActivity()).premiumProducts.launchPurchase(new PurchaseCallback() {
                                    @Override
                                    public void onPurchasesResult(ArrayList enteredPurchases) {
                                        // The callback receives a raw list, and contains uses
                                        // equals against skuOneX. Only when that product is
                                        // present does the card switch to the owned state and ask
                                        // the activity to rebuild its fragments, with any error
                                        // there logged.
                                        if(enteredPurchases.contains(BillingManager.skuOneX)) {
                                            showPackState(PremiumScreenActivity.PremiumType.Pre_L1);
                                            try {
                                                ((PremiumScreenActivity) getActivity()).setupFragments();
                                            } catch (Exception e) {
                                                AppUtils.logError(false, e, getContext());
                                            }
                                        }
                                    }
                                }
                                , getActivity(), 1);
                    }
                }else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn.name()))
                    handlePackClick(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn);
                else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach.name()))
                    handlePackClick(PremiumScreenActivity.PremiumType.ImagePkg2_Beach);
                else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities.name()))
                    handlePackClick(PremiumScreenActivity.PremiumType.ImagePkg3_Cities);
                else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature.name()))
                    handlePackClick(PremiumScreenActivity.PremiumType.ImagePkg4_Nature);
            }
        });

        // The inner highlight text is shown only for the premium card; image packs make it
        // INVISIBLE, so it still takes up layout space.
        TextView destaqueLowFull = (TextView) view.findViewById(R.id.fragment_premium_view_text_interno);
        TextView typeText = (TextView) view.findViewById(R.id.fragment_premium_view_type_text);
        priceText = (TextView) view.findViewById(R.id.fragment_premium_view_price_text);
        downloadOrOkText = (TextView) view.findViewById(R.id.fragment_premium_view_text_pack_download_or_ok);
        buyedImage = (SimpleDraweeView) view.findViewById(R.id.fragment_premium_view_img_buyed);
        buyedBlurCard = (CarvalhoCardView) view.findViewById(R.id.fragment_premium_view_card_view_buyedBlur);

        // Receives the same id that getPackId gives for each type (1, 3, 4, 5, 6) and is later
        // passed to getPresetStatus. It stays 0 for an unmatched type.
        int imageCount = 0;
        if(type.equals(PremiumScreenActivity.PremiumType.Pre_L1.name())){
            destaqueLowFull.setVisibility(View.VISIBLE);
            // With regionFlag on, the text is centred with a larger font and a bottom margin of a
            // quarter of the card height; for example 381 / 4.2 gives 90 after truncation.
            if(RemoteConfig.regionFlag) {
                destaqueLowFull.setText(getString(R.string.stop_ads));
                destaqueLowFull.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fonte_destaque_maior));
                RelativeLayout.LayoutParams paramsInterno = (RelativeLayout.LayoutParams) destaqueLowFull.getLayoutParams();
                paramsInterno.bottomMargin = (int) (height / 4.2);
                destaqueLowFull.setLayoutParams(paramsInterno);
                destaqueLowFull.setGravity(Gravity.CENTER_HORIZONTAL);
            }else {
                // Without regionFlag, the margin comes from a fixed dimension instead of the card
                // height.
                destaqueLowFull.setText(getString(R.string.dialog_Premium_Low));
                RelativeLayout.LayoutParams paramsInterno = (RelativeLayout.LayoutParams) destaqueLowFull.getLayoutParams();
                paramsInterno.bottomMargin = (int) getActivity().getResources().getDimension(R.dimen.margim_premium);
                destaqueLowFull.setLayoutParams(paramsInterno);
            }
            typeText.setText(R.string.premium_pack_small);
            imageCount = 1;

        }else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn.name())){
            destaqueLowFull.setVisibility(View.INVISIBLE);
            typeText.setText(R.string.img_pack1_autumn);
            imageCount = 3;

        }else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach.name())){
            destaqueLowFull.setVisibility(View.INVISIBLE);
            typeText.setText(R.string.img_pack2_beach);
            imageCount = 4;

        }else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities.name())){
            destaqueLowFull.setVisibility(View.INVISIBLE);
            typeText.setText(R.string.img_pack3_cities);
            imageCount = 5;

        }else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature.name())){
            destaqueLowFull.setVisibility(View.INVISIBLE);
            typeText.setText(R.string.img_pack4_nature);
            imageCount = 6;
        }


        // check paid status
        if(type.equals(PremiumScreenActivity.PremiumType.Pre_L1.name()) && BillingManager.hasPreset(getActivity(), 1)) {
            // The premium card counts as owned only through hasPreset(1). The image-pack branches
            // below also accept a preset status of 4, and that is the same test handlePackClick
            // uses to allow a download.
            showPackState(PremiumScreenActivity.PremiumType.Pre_L1);
            packOwned = true;
        }else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn.name()) &&
                (BillingManager.hasPreset(getActivity(), 3) || BillingManager.getPresetStatus(getActivity(), 3) == 4)) {
            showPackState(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn);
            packOwned = true;
        }else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach.name()) &&
                (BillingManager.hasPreset(getActivity(), 4) || BillingManager.getPresetStatus(getActivity(), 4) == 4)) {
            showPackState(PremiumScreenActivity.PremiumType.ImagePkg2_Beach);
            packOwned = true;
        } else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities.name()) &&
                (BillingManager.hasPreset(getActivity(), 5) || BillingManager.getPresetStatus(getActivity(), 5) == 4)) {
            showPackState(PremiumScreenActivity.PremiumType.ImagePkg3_Cities);
            packOwned = true;
        } else if(type.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature.name()) &&
                (BillingManager.hasPreset(getActivity(), 6) || BillingManager.getPresetStatus(getActivity(), 6) == 4)) {
            showPackState(PremiumScreenActivity.PremiumType.ImagePkg4_Nature);
            // When no branch matched, packOwned stays false and the next step shows the
            // remaining-image text for the status of imageCount.
            packOwned = true;
        }


        // Image pack show status
        if(!packOwned)
            showImageCount(BillingManager.getPresetStatus(getActivity(), imageCount));

        // getIdentifier returns 0 when no drawable has that name. The background is loaded at the
        // computed card size.
        Integer resId = getResources().getIdentifier(value, "drawable", getActivity().getPackageName());
        imageLoader.loadResource(resId, width, height,
                background, 0, -1, -1, null, true);

        // Kept only so that onDestroy can clear it.
        rootView = view;
        return view;
    }


    /**
     * Releases the view reference held by the fragment; the empty catch ignores any error.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            rootView = null;
        } catch (Exception ex) {
        }
    }


    /**
     * Uses the same ownership test as onCreateView: hasPreset or a status of 4 leads to a
     * download. String.valueOf turns a missing price tag into "null", which showDownloadDialog
     * then treats as having no price.
     */
    private void handlePackClick(PremiumScreenActivity.PremiumType premiumType) {
        if(BillingManager.hasPreset(getActivity(), getPackId(premiumType)) || BillingManager.getPresetStatus(getActivity(), getPackId(premiumType)) == 4) {
            startDownload(premiumType, false);
        }else {
            // Show dialog - user can buy or get this image pack for free
            showDownloadDialog(String.valueOf(priceText.getTag()), premiumType);
        }
    }

    // dialog to buy the image pack or get it for free
    private void showDownloadDialog(String price, final PremiumScreenActivity.PremiumType premiumType) {

        // Any exception while building the dialog is logged, and no dialog appears.
        try {
            final int packId = getPackId(premiumType);
            // Inflated with no parent, because the builder attaches the view to the dialog.
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_premium_free, null);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setView(view);
            // The negative button has no listener, so it only dismisses the dialog.
            builder.setCancelable(true).setNegativeButton(R.string.dialog_cancel, null);
            final androidx.appcompat.app.AlertDialog dialog = builder.create();

            final TextView freeText = (TextView) view.findViewById(R.id.dialog_premium_text_freetexxt);
            TextView orText = (TextView) view.findViewById(R.id.dialog_premium_text_or);
            Button buy = (Button) view.findViewById(R.id.dialog_premium_free_buy);
            final Button free = (Button) view.findViewById(R.id.dialog_premium_free_free);

            // Tapping the text acts the same as tapping the free button.
            freeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { // forwards to the free button
                    free.performClick();
                }
            });

            // Show available image count
            int status = BillingManager.getPresetStatus(getActivity(), packId);
            // Statuses 1 to 3 pick a remaining-images message; any other status leaves the text
            // the layout gives.
            if(status == 1)
                freeText.setText(R.string.premium_2images);
            else if(status == 2)
                freeText.setText(R.string.premium_4images);
            else if(status == 3)
                freeText.setText(R.string.premium_5images);

            // The price is appended to the button label only when it is real, so a price that is
            // null or contains "null" leaves the label as it is.
            if(price != null && !price.contains("null"))
                buy.setText(buy.getText() + " " + price);

            // The listener gets the dialog so that it can close it, and the pack id so that it can
            // buy the right product.
            buy.setOnClickListener(new PurchaseClickListener(this, premiumType, dialog, packId));

            // The reward listener also gets freeText, so it can change the message after an ad.
            free.setOnClickListener(new RewardAdClickListener(this, premiumType, packId, freeText, dialog));

            // All three views for the free path are hidden after their listeners are set, so buy
            // and cancel are the visible choices.
            free.setVisibility(View.GONE);
            freeText.setVisibility(View.GONE);
            orText.setVisibility(View.GONE);

            // Showing a dialog on a finishing activity can fail, so it is skipped in that case and
            // any other error is logged.
            try {
                if(!getActivity().isFinishing())
                    dialog.show();
            }catch(Exception e){
                AppUtils.logError(true, e, getActivity());
            }
        }catch(Exception e){
            AppUtils.logError(true, e, getActivity());
        }
    }


    /**
     * Switches the card to its owned look: badge and blur shown, price hidden.
     */
    private void showPackState(PremiumScreenActivity.PremiumType premiumType) {

        if(premiumType == null)
            return;

        buyedImage.setVisibility(View.VISIBLE);
        buyedBlurCard.setVisibility(View.VISIBLE);
        priceText.setVisibility(View.GONE);

        // The premium pack only gets the OK badge, and its download text is left as it was.
        if(premiumType.equals(PremiumScreenActivity.PremiumType.Pre_L1)){ // premium pack owned
            buyedImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.premium_ok));
        }else { // image pack
            // For image packs, the files on disk decide between the OK badge with a success
            // message and the download badge with a prompt to tap.
            if (isPackDownloaded(premiumType)) {
                buyedImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.premium_ok)); // Downloaded
                downloadOrOkText.setText(R.string.msg_success_downloading_image);
            } else {
                buyedImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.premium_download));
                downloadOrOkText.setText(R.string.premium_click_download);
            }
            downloadOrOkText.setVisibility(View.VISIBLE);
        }
    }


    // shows available image count
    private void showImageCount(int status) {
        // Statuses other than 1, 2 and 3 change neither the text nor its visibility.
        if(status == 1){
            downloadOrOkText.setText(R.string.premium_2images);
            downloadOrOkText.setVisibility(View.VISIBLE);
        }else if(status == 2){
            downloadOrOkText.setText(R.string.premium_4images);
            downloadOrOkText.setVisibility(View.VISIBLE);
        }else if(status == 3){
            downloadOrOkText.setText(R.string.premium_5images);
            downloadOrOkText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * With download set, a success message dialog is shown; its positive button has an empty label
     * and no listener, and any error while showing is ignored. The card then shows the owned state
     * when the status is 4, the pack is bought, or downloaded is true; otherwise it shows the
     * image count for that status.
     */
    final void showPackResult(PremiumScreenActivity.PremiumType premiumType, boolean download, boolean downloaded) {
        if(download) {
            // Show success dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.msg_success_downloading_image);
            builder.setPositiveButton("", null);
            builder.setOnCancelListener(null);
            try {
                builder.show();
            }catch(Exception e){}
        }
        int status = BillingManager.getPresetStatus(getActivity(), getPackId(premiumType));
        if(status == 4 || BillingManager.hasPreset(getActivity(), getPackId(premiumType)) || downloaded) {
            showPackState(premiumType);
        }else
            showImageCount(status);
    }


    /**
     * Opens the archive at the given path, sets a password derived through
     * BillingManager.decodeText only when the archive is encrypted, and extracts everything into
     * the "01" folder under the app's external files directory. It returns false only for a
     * ZipException; other exceptions reach the caller.
     */
    final boolean unzipPack(String pack){
        byte[] passwordBytes = {};
        try {
            File zipFile = new File(pack);
            ZipFile zipArchive = new ZipFile(zipFile);

            if (zipArchive.isEncrypted()) {
                zipArchive.setPassword(BillingManager.decodeText(passwordBytes, null).toCharArray());
            }
            zipArchive.extractAll(getActivity().getExternalFilesDir(null) + "/01");
        }catch (ZipException e){
            AppUtils.logError(true, e, getActivity());
            return false;
        }
        return true;
    }


    /**
     * A pack counts as downloaded only when all six expected files exist under the app's external
     * files directory.
     */
    private boolean isPackDownloaded(PremiumScreenActivity.PremiumType premiumType){
        if(premiumType == null)
            return false;

        // image slots
        String s1 = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";
        String s6 = "";

        // Each image pack builds its own six file paths under the external files directory.
        if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn)){
            s1 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s2 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s3 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s4 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s5 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s6 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");

        }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach)){
            s1 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s2 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s3 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s4 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s5 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s6 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");

        }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities)){
            s1 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s2 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s3 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s4 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s5 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s6 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");

        }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature)){
            s1 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s2 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s3 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s4 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s5 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
            s6 = getActivity().getExternalFilesDir(null) + StringUtils.reverse("");
        }

        // The checks run in order and stop at the first missing file; any exception is logged and
        // also counts as not downloaded.
        try {
            // Check if images are in place
            if (!new File(s1).exists()) {
                return false;
            } else if (!new File(s2).exists()) {
                return false;
            } else if (!new File(s3).exists()) {
                return false;
            }else if (!new File(s4).exists()) {
                return false;
            }else if (!new File(s5).exists()) {
                return false;
            }else if (!new File(s6).exists()) {
                return false;
            }
        }catch(Exception ex){
            AppUtils.logError(true, ex, getActivity());
            return false;
        }

        return true;
    }


    /**
     * When the files are already present, the download is skipped and showPackResult is called
     * with download true, which shows the success dialog and then refreshes the card.
     */
    final void startDownload(PremiumScreenActivity.PremiumType premiumType, boolean afterDownload){
        if(isPackDownloaded(premiumType)){ // Dont download again, show downloaded state
            showPackResult(premiumType, true, afterDownload);
            return;
        }

        // These three values depend on both the density bucket and the pack; a type with no branch
        // keeps these starting values. The order in which filename and PkgName are assigned
        // differs between branches but has no effect.
        String PkgName = "";
        String filename = "";
        int fileSize = 0;
        Density density = getScreenDensity();
        if(density.equals(Density.mdpi)){
            if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn)){
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                filename = BillingManager.decodeText(new byte[]{}, null);
                // Expected sizes grow with density. Autumn, for example, goes from 237364 at mdpi
                // to 2631147 at xxxhdpi.
                fileSize = 237364;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach)){
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                filename = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 142148;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities)){
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                filename = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 206115;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature)){
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                filename = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 191151;
            }

        }else if(density.equals(Density.hdpi)){
            if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 479298;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 287406;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 416281;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 351770;
            }

        }else if(density.equals(Density.xhdpi)) {
            if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 807393;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 571190;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 688253;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 557727;
            }

        }else if(density.equals(Density.xxhdpi)) {
            if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn)){
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                filename = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 1630252;

            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach)){
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                filename = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 1146905;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities)){
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                filename = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 1385499;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature)){
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                filename = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 1026226;
            }

        }else if(density.equals(Density.xxxhdpi)) {
            if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 2631147;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 1875163;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 2213505;
            }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature)){
                filename = BillingManager.decodeText(new byte[]{}, null);
                PkgName = BillingManager.decodeText(new byte[]{}, null);
                fileSize = 1637245;
            }
        }

        // Concatenating with "" turns the File into its path string.
        final String AppPath = getActivity().getExternalFilesDir(null) + "";
        // Only the constructor is called here. The listener receives the fragment, the target
        // folder, the pack type, PkgName and the expected size, so that it can finish the job
        // after the download.
        new ImageDownloader(getActivity(), filename, AppPath, fileSize, new ImageDownloadListener(this, AppPath, premiumType, PkgName, fileSize));
    }


    /**
     * These ids are the numbers given to hasPreset and getPresetStatus throughout this class. Any
     * other type maps to 0.
     */
    private int getPackId(PremiumScreenActivity.PremiumType premiumType){
        if(premiumType.equals(PremiumScreenActivity.PremiumType.Pre_L1)){
            return 1;
        }else if(premiumType.equals(PremiumScreenActivity.PremiumType.Pre_F1)){
            return 2;
        }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg1_Autumn)){
            return 3;
        }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg2_Beach)){
            return 4;
        }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg3_Cities)){
            return 5;
        }else if(premiumType.equals(PremiumScreenActivity.PremiumType.ImagePkg4_Nature)){
            return 6;
        }
        return 0;
    }


    /**
     * Density buckets that startDownload uses to choose which file variant to fetch.
     */
    enum Density{
        mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi
    }

    /**
     * Maps the display density factor to a bucket using upper bounds of 1.0, 1.5, 2.0, 3.0 and
     * 4.0. For example, 2.625 falls in xxhdpi, and anything above 4.0 also falls back to xxhdpi.
     */
    private Density getScreenDensity(){
        float density = getContext().getResources().getDisplayMetrics().density;
        if (density <= 1.0f)
            return Density.mdpi;
        else if (density > 1.0f && density <= 1.5f)
            return Density.hdpi;
        else if (density > 1.5f && density <= 2.0f)
            return Density.xhdpi;
        else if (density > 2.0f && density <= 3.0f)
            return Density.xxhdpi;
        else if (density > 3.0f && density <= 4.0f)
            return Density.xxxhdpi;
        else return Density.xxhdpi;
    }


    /**
     * Returns quietly when called before onCreateView or after the pack is known to be owned. A
     * null price, or one containing "null", hides the label but keeps its space.
     */
    public void setPriceText(String price, String type) {
        if(priceText == null)
            return;

        if(packOwned)
            return;

        if(price == null || price.contains("null")){
            priceText.setVisibility(View.INVISIBLE);
            return;
        }

        if(type.equals(PremiumScreenActivity.PremiumType.Pre_L1.name())) {
        }else if(type.equals(PremiumScreenActivity.PremiumType.Pre_F1.name())) {
        }

        // The tag keeps the raw price, which handlePackClick later reads for the dialog's buy
        // button.
        priceText.setText("" + price);
        priceText.setTag(price);
        priceText.setVisibility(View.VISIBLE);
    }
}
