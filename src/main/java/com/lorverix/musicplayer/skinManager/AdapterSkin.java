/*
 * Binds a grid of skin cards in a draggable RecyclerView adapter, where each row is a HashMap
 * whose "TYPE" entry selects how its "VALUE" is loaded into the card image. The constructor
 * computes the card size once from the screen width, the span count and a spacing dimension, and
 * convert applies that size to the image and label on every bind. "TYPE" is compared against an
 * ImageType constant's ordinal written as a string, so reordering that enum changes which branch a
 * row takes.
 */
package com.lorverix.musicplayer.skinManager;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorverix.musicplayer.R;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import app.dialogs.ImageLoader;

public class AdapterSkin extends BaseItemDraggableAdapter<HashMap<String, String>, BaseViewHolder> {
    private ImageLoader imageLoader;
    private int cardWidth;
    private int cardHeight;
    /**
     * Held as a raw WeakReference, so each use casts get() back to Activity or Context.
     */
    private WeakReference activityRef;


    public AdapterSkin(List<HashMap<String, String>> data, int spanCount, Activity activity) {
        super(R.layout.fragment_skin_card_view, data);
        this.activityRef = new WeakReference(activity);

        // Two spacing units per column: with spanCount 2 and a spacing dimension of 8px this gives
        // 2*2*8 = 32px; the float product is truncated only after multiplying.
        final int margensTotalEntreCard = (int) (spanCount * 2 * ((Activity) activityRef.get()).getResources().getDimension(R.dimen.padding_entre_cards));
        final int widthScreem = ((Activity) activityRef.get()).getResources().getDisplayMetrics().widthPixels;
        // With a 1080px-wide screen and 32px of margins, each card is (1080 - 32) / 2 = 524px
        // wide; on a 1920px-tall screen the height line below then gives 1920/1080*524, truncated
        // to 931px.
        this.cardWidth = (widthScreem - margensTotalEntreCard) / spanCount;
        // card keeps the aspect ratio of the screen
        this.cardHeight = (int) (((float) ((Activity) activityRef.get()).getResources().getDisplayMetrics().heightPixels / ((Activity) activityRef.get()).getResources().getDisplayMetrics().widthPixels) * cardWidth);
        this.imageLoader = ImageLoader.getInstance((Context) activityRef.get());
    }

    @Override
    protected void convert(BaseViewHolder helper, HashMap item) {
        // Layout params are rebuilt on every bind so recycled views always get the precomputed
        // card size; the label matches the card width but wraps its height.
        FrameLayout.LayoutParams paramsImage = new FrameLayout.LayoutParams(cardWidth, cardHeight);
        helper.getView(R.id.fragment_skin_card_view_img_album).setLayoutParams(paramsImage);
        RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsText.addRule(RelativeLayout.RIGHT_OF);
        paramsText.setMargins(0, (int) ((Activity) activityRef.get()).getResources().getDimension(R.dimen.skin_margin_text_topo), 0, 0);
        helper.getView(R.id.fragment_skin_card_view_text_premium).setLayoutParams(paramsText);
        // Any exception while reading the row or loading the image is swallowed. For example, a
        // missing "TYPE" or "VALUE" causes a NullPointerException, and a "VALUE" shorter than
        // three characters makes substring throw. In these cases the image view is left as it was,
        // while the layout params set above still apply.
        try {
            // The label is shown only for UserImage rows; INVISIBLE rather than GONE keeps its
            // space, so cards line up whether or not the label shows.
            if (((String) item.get("TYPE")).equals(String.valueOf(SkinManagerAsActivity.ImageType.UserImage.ordinal()))) {
                helper.getView(R.id.fragment_skin_card_view_text_premium).setVisibility(View.VISIBLE);
            } else {
                helper.getView(R.id.fragment_skin_card_view_text_premium).setVisibility(View.INVISIBLE);
            }

            // AppImageOrDrawableXML and UserImage rows share this branch, so both accept either a
            // drawable name or a value handed to setDrawable.
            if (((String) item.get("TYPE")).equals(String.valueOf(SkinManagerAsActivity.ImageType.AppImageOrDrawableXML.ordinal())) || ((String) item.get("TYPE")).equals(String.valueOf(SkinManagerAsActivity.ImageType.UserImage.ordinal()))) {
                // values starting with "img" are names of drawable resources
                if (((String) item.get("VALUE")).substring(0, 3).equals("img")) {
                    // getIdentifier returns 0 when the package has no drawable with that name, and
                    // that 0 is passed to loadResource as is.
                    Integer id = ((Activity) activityRef.get()).getResources().getIdentifier((String) item.get("VALUE"), "drawable", ((Activity) activityRef.get()).getPackageName());
                    imageLoader.loadResource(id, cardWidth, cardHeight, (SimpleDraweeView) helper.getView(R.id.fragment_skin_card_view_img_album), 0, -1, -1, null, true);
                } else {
                    // Any "VALUE" not starting with "img" goes to setDrawable unchanged, without
                    // the card size.
                    imageLoader.setDrawable((String) item.get("VALUE"), (SimpleDraweeView) helper.getView(R.id.fragment_skin_card_view_img_album));
                }
            } else if (((String) item.get("TYPE")).equals(String.valueOf(SkinManagerAsActivity.ImageType.CompraImage.ordinal()))) {
                // CompraImage rows load "VALUE" as a file at card size, passing -1 for all three
                // drawable-id arguments.
                imageLoader.loadFile((String) item.get("VALUE"), cardWidth, cardHeight, (SimpleDraweeView) helper.getView(R.id.fragment_skin_card_view_img_album), 0, -1, -1, null, true, -1);
            } else if (((String) item.get("TYPE")).equals(String.valueOf(SkinManagerAsActivity.ImageType.OnImage.ordinal()))) {
                // OnImage uses the same loadFile call as the branch above but passes the loading,
                // no-internet and retry drawables where that one passes -1; a row matching no
                // ImageType ordinal gets no image.
                imageLoader.loadFile((String) item.get("VALUE"), cardWidth, cardHeight, (SimpleDraweeView) helper.getView(R.id.fragment_skin_card_view_img_album), 0, R.drawable.img_skin_loading, R.drawable.img_skin_no_internet, null, true, R.drawable.img_skin_retry);
            }
        } catch (Exception e) {
            // do nothing
        }
    }
}
