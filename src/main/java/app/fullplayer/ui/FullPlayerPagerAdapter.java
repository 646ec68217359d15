/*
 * Supplies a three-page pager whose middle page holds the album cover card, and sizes and loads
 * that cover. instantiateItem for position 1 stores the cover image, its card and the blur image
 * in fields. loadCoverImage reads those fields, so it has to run after that page exists; otherwise
 * the null references end in its logged catch. loadCoverImage records the pager, fits a square
 * cover between the action bar and the bottom ad space, then starts a square load and a blurred
 * load. The shared imageLoadListener makes the card and the pager visible once the square load
 * reports done.
 */
package app.fullplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.lorverix.global.utils.ViewPagerFixed;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dialogs.ImageLoader;
import app.helpers.AppUtils;
import app.helpers.CrashReporter;

public class FullPlayerPagerAdapter extends PagerAdapter {

    private Context context;
    private FullScreenPlayerActivity activity;
    /**
     * These three are set only by instantiateItem for position 1 and are read by loadCoverImage
     * and by the load callback.
     */
    private SimpleDraweeView coverImage;
    private SimpleDraweeView blurImage;
    private ImageLoader imageLoader;
    private CarvalhoCardView cardView;
    /**
     * Stored by loadCoverImage so that onDone can make the pager visible.
     */
    private ViewPagerFixed viewPager;

    public FullPlayerPagerAdapter(Context context, FullScreenPlayerActivity activity){
        this.context = context;
        this.activity = activity;
        // Both singletons receive the application context rather than the activity passed in.
        CrashReporter.init(context.getApplicationContext(), false);
        this.imageLoader = ImageLoader.getInstance(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        // The count is fixed. Only position 1 gets the cover wiring; positions 0 and 2 inflate the
        // same layout without it.
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        try {
            View view = null;
            if (position == 1) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.activity_full_player_img_capa, container, false);
                // In the non-tablet layout the blur view is looked up in the activity, outside the
                // pager page. In the tablet layout it is the one inside the inflated page.
                if (!AppUtils.isTabletLayout(activity)) {
                    blurImage = (SimpleDraweeView) activity.findViewById(R.id.activity_full_player_img_blur_image_only_landscape);
                } else {
                    blurImage = (SimpleDraweeView) view.findViewById(R.id.activity_full_player_img_capa_blur_image_only_portait);
                }
                coverImage = (SimpleDraweeView) view.findViewById(R.id.activity_full_player_img_capa_image);
                cardView = (CarvalhoCardView) view.findViewById(R.id.activity_full_player_img_capa_cardview_image);
                // A long press on the cover card opens the activity's cover options; returning
                // true consumes the event, so no click follows it.
                cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            activity.showCoverOptions();
                        } catch (Exception e){
                            AppUtils.logError(true, e, context);
                        }
                        return true;
                    }
                });
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.activity_full_player_img_capa, container, false);
            }
            // The view itself is the page key, which isViewFromObject compares by identity.
            container.addView(view);
            return view;
        } catch (Exception e){
            AppUtils.logError(true, e, context);
        }
        // Reached only after an exception, so the pager gets no view for that position.
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            container.removeView((View) object);
        } catch (Exception e){
            AppUtils.logError(true, e, context);
        }
    }

    public void loadCoverImage(final String coverImagePath, final ViewPagerFixed viewPager, final Context context, final int adHeightBottom, final int dimensionCapa) {
        try {
            this.viewPager = viewPager;
            // A zero size means the default is computed from the screen width. A nonzero size
            // comes from the caller or from the single retry below and skips this step.
            int dimensionCapaFinal = dimensionCapa;
            if (dimensionCapaFinal == 0) {
                int basicWidth = context.getResources().getDisplayMetrics().widthPixels;
                int espacoLateralTotal;
                if (!AppUtils.isTabletLayout(activity)) {
                    // For example, a width of 1080 px gives 1080 / 2 * 0.9 = 486 px, before twice
                    // the landscape side margin is subtracted.
                    dimensionCapaFinal = (int) (basicWidth / 2.0f * 0.90f);
                    espacoLateralTotal = (int) context.getResources().getDimension(R.dimen.full_player_espaco_lateral_capa_land) * 2;
                } else {
                    dimensionCapaFinal = basicWidth;
                    espacoLateralTotal = (int) context.getResources().getDimension(R.dimen.full_player_espaco_lateral_capa) * 4;
                }
                dimensionCapaFinal -= espacoLateralTotal;
            }
            int margemTopCapa = 0;
            try {
                int tmpTop;
                if (!AppUtils.isTabletLayout(activity)) {
                    int tamanhoAltura = AppUtils.getAvailableHeight(context);
                    // tmpTop is the height left above the cover once the ad, the cover itself and,
                    // in the tablet layout, the controls estimate are taken out.
                    tmpTop = tamanhoAltura - adHeightBottom - dimensionCapaFinal;
                } else {
                    int tamanhoAltura = AppUtils.getAvailableHeight(context);
                    tmpTop = (int) (tamanhoAltura - context.getResources().getDimension(R.dimen.aprox_size_controls_fullplayer_without_ads) - adHeightBottom - dimensionCapaFinal);
                }
                TypedValue tv = new TypedValue();
                int actionBarTamanho = 0;
                // The action bar height comes from the theme, minus the transparency dimen. It
                // stays 0 if the attribute does not resolve.
                if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true)) {
                    actionBarTamanho = (int) TypedValue.complexToDimension(tv.data, context.getResources().getDisplayMetrics());
                    actionBarTamanho = actionBarTamanho - (int) (context.getResources().getDimension(R.dimen.full_player_espaco_final_transparencia_actionbar));
                }
                if (tmpTop >= actionBarTamanho) {
                    int spaceTop = tmpTop - actionBarTamanho;
                    // Keeps at least 4 dp between the action bar and the cover by shrinking the
                    // cover. At density 2, a spaceTop of 3 px is below 8 px, so difTemp = 5: the
                    // cover loses 5 px and tmpTop gains 5, leaving exactly 8 px.
                    if (spaceTop < (int) (4 * context.getResources().getDisplayMetrics().density)) {
                        int difTemp = (spaceTop - ((int) (4 * context.getResources().getDisplayMetrics().density))) * -1;
                        dimensionCapaFinal = dimensionCapaFinal - difTemp;
                        tmpTop = tmpTop + difTemp;
                    }
                    try {
                        // Half of the free space goes above the cover, centring it between the
                        // action bar and the bottom reserve. Adding the action bar height turns
                        // that into a margin from the parent's top.
                        margemTopCapa = ((tmpTop - actionBarTamanho) / 2);
                    } catch (Exception e){
                        AppUtils.logError(true, e, context);
                    }
                    margemTopCapa = margemTopCapa + actionBarTamanho;
                    // In the non-tablet layout the whole container is also padded by the action
                    // bar height at the top and the ad height at the bottom.
                    if (!AppUtils.isTabletLayout(activity)) {
                        ((RelativeLayout) activity.findViewById(R.id.activity_full_player_container_geral)).setPadding(0, actionBarTamanho, 0, adHeightBottom);
                    }
                } else {
                    // The cover does not fit below the action bar at this size.
                    int dimensionatual = 0;
                    if (dimensionCapa == 0) {
                        if (!AppUtils.isTabletLayout(activity)) {
                            int tamanhoAltura = AppUtils.getAvailableHeight(context);
                            dimensionatual = tamanhoAltura - adHeightBottom - actionBarTamanho;
                        } else {
                            int tamanhoAltura = AppUtils.getAvailableHeight(context);
                            dimensionatual = (int) (tamanhoAltura - context.getResources().getDimension(R.dimen.aprox_size_controls_fullplayer_without_ads) - adHeightBottom - actionBarTamanho);
                        }
                        // The minimum is in dp and is scaled by density in the check: 164 dp
                        // normally, 70 dp in the tablet layout.
                        int minimoRecomendado = 164;
                        if (AppUtils.isTabletLayout(activity)) {
                            minimoRecomendado = 70;
                        }
                        // Retry with the largest cover size that still fits the available height
                        if (dimensionatual > 0 && dimensionatual >= (int) (minimoRecomendado * context.getResources().getDisplayMetrics().density)) {
                            // The retry passes a nonzero size, so it cannot recurse again. In it,
                            // tmpTop equals the action bar height, so spaceTop is 0 and the 4 dp
                            // rule trims the cover.
                            loadCoverImage(coverImagePath, viewPager, context, adHeightBottom, dimensionatual);
                            return;
                        }
                    }
                    // Fallback: the cover takes all the height left after the ad and, in the
                    // tablet layout, the controls estimate. The top margin stays 0, and the screen
                    // metrics are attached to a logged error report.
                    if (!AppUtils.isTabletLayout(activity)) {
                        int tamanhoAltura = AppUtils.getAvailableHeight(context);
                        dimensionCapaFinal = tamanhoAltura - adHeightBottom;
                    } else {
                        int tamanhoAltura = AppUtils.getAvailableHeight(context);
                        dimensionCapaFinal = (int) (tamanhoAltura - context.getResources().getDimension(R.dimen.aprox_size_controls_fullplayer_without_ads) - adHeightBottom);
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("width", String.valueOf(context.getResources().getDisplayMetrics().widthPixels));
                    FirebaseCrashlytics.getInstance().setCustomKey("height", String.valueOf(context.getResources().getDisplayMetrics().heightPixels));
                    FirebaseCrashlytics.getInstance().setCustomKey("adSizeRodape", adHeightBottom);
                    FirebaseCrashlytics.getInstance().setCustomKey("orientation", String.valueOf(activity.getResources().getConfiguration().orientation));
                    FirebaseCrashlytics.getInstance().setCustomKey("orientation2", String.valueOf(AppUtils.isTabletLayout(activity)));
                    FirebaseCrashlytics.getInstance().setCustomKey("dpi", String.valueOf(context.getResources().getDisplayMetrics().density));
                    FirebaseCrashlytics.getInstance().setCustomKey("dimensaoImagemPossivel", String.valueOf(dimensionatual));
                    AppUtils.logError(true, new Exception("My: Small Screen for image"), context);
                }
                // The square card params use the final size and margin. An exception in this block
                // is logged, and the cover image below is still sized and loaded.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimensionCapaFinal, dimensionCapaFinal);
                params.setMargins(0, margemTopCapa, 0, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                cardView.setLayoutParams(params);
            } catch (Exception e){
                AppUtils.logError(true, e, context);
            }
            // The image view inside the card gets the same square size.
            final FrameLayout.LayoutParams albumArtViewParams = new FrameLayout.LayoutParams(dimensionCapaFinal, dimensionCapaFinal);
            coverImage.setLayoutParams(albumArtViewParams);

            // Completion of this load is reported to imageLoadListener, which reveals the card and
            // the pager.
            imageLoader.loadFileSquare(coverImagePath, dimensionCapaFinal, coverImage, 220, -1, app.dialogs.AppUtils.placeholderImage, imageLoadListener, true);

            // The blur strength is 1% of the cover edge, with a minimum of 1. For example, 454 px
            // gives 4, and any edge under 200 px gives 1.
            int blurCoeficiente = (int) (0.01 * dimensionCapaFinal);
            if(blurCoeficiente <= 0){
                blurCoeficiente = 1;
            }
            imageLoader.queueBlur(coverImagePath, blurImage, blurCoeficiente, 360, app.dialogs.AppUtils.placeholderImage);
        } catch (Exception e){
            AppUtils.logError(true, e, context);
        }
    }

    /**
     * Only onDone acts. Whatever the result, it shows the card and then the pager, each in its own
     * try so that a failure on one does not skip the other.
     */
    ImageLoader.ImageCallback imageLoadListener = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap image) {
        }

        @Override
        public void onSuccessWithPath(Bitmap image, String path) {

        }

        @Override
        public void onDone(Boolean result) {
            try {
                cardView.setVisibility(View.VISIBLE);
            } catch (Exception e){
                AppUtils.logError(true, e, context);
            }
            try {
                viewPager.setVisibility(View.VISIBLE);
            }catch (Exception e){
                AppUtils.logError(true, e, context);
            }
        }
    };
}
