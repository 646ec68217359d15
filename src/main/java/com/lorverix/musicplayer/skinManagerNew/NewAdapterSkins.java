/*
 * Binds skin-preview cards in a draggable list, where each item is a map whose "TYPE" entry holds
 * an ImageType ordinal as a string and whose "VALUE" entry names what to show. convert uses that
 * pair to choose how ImageLoader fills the card. Card size is worked out once in the constructor
 * from the screen's aspect ratio. The static selectedPosition, read from MusicDatabase in the
 * constructor, decides which card shows the selection mark, and because it is static every
 * instance shares whatever the latest construction read.
 */
package com.lorverix.musicplayer.skinManagerNew;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.dialogs.ImageLoader;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.skinManager.SkinManagerAsActivity;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class NewAdapterSkins extends BaseItemDraggableAdapter<HashMap<String, String>, BaseViewHolder> {
    /**
     * Holds an adapter position as a string and is compared against getAdapterPosition as text;
     * null marks no card.
     */
    public static String selectedPosition = null;
    private int cardWidth = 0;
    private int cardHeight = 0;
    private ImageLoader imageLoader;
    private WeakReference activityRef;

    public NewAdapterSkins(List<HashMap<String, String>> data, Activity activity) {
        super(R.layout.fragment_item_new_skin_card_view, data);
        this.activityRef = new WeakReference(activity);
        // Converts 68 dp to pixels; for example, density 2.0 gives 136 px.
        cardWidth = (int) (68.0f * ((Activity) activityRef.get()).getResources().getDisplayMetrics().density);
        // Keeps the screen's height-to-width ratio; for example, a 1920x1080 screen with a 136 px
        // width gives 1920/1080*136 ≈ 241.8, truncated to 241.
        cardHeight = (int) (((float) ((Activity) activityRef.get()).getResources().getDisplayMetrics().heightPixels / (float) ((Activity) activityRef.get()).getResources().getDisplayMetrics().widthPixels) * (float) cardWidth);
        imageLoader = ImageLoader.getInstance((Context) activityRef.get());

        MusicDatabase db = MusicDatabase.getInstance(activity);
        selectedPosition = db.getSetting(MusicDatabase.SettingKey.PositionCapaSeleted);
    }

    @Override
    protected void convert(BaseViewHolder helper, HashMap<String, String> item) {
        // The one params object goes to both the image and its background, so the two layers
        // always match in size.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cardWidth, cardHeight);

        helper.getView(R.id.fragment_item_new_skin_card_view_img_album).setLayoutParams(layoutParams);
        helper.getView(R.id.fragment_item_new_skin_card_view_img_album_background).setLayoutParams(layoutParams);

        try {
            SimpleDraweeView draweeView = ((SimpleDraweeView) helper.getView(R.id.fragment_item_new_skin_card_view_img_album));
            // Resets the alpha because a recycled holder may still carry the transparency applied
            // by the UserImageJaSetado branch.
            draweeView.setAlpha(1.0f);
            if (item.get("TYPE").equals(String.valueOf(SkinManagerAsActivity.ImageType.AppImageOrDrawableXML.ordinal()))
                    || item.get("TYPE").equals(String.valueOf(SkinManagerAsActivity.ImageType.UserImage.ordinal()))) {

                // A value starting with "img" is resolved as a drawable resource name through
                // getIdentifier, and anything else goes to setDrawable. A value shorter than three
                // characters throws here and is caught below.
                if (item.get("VALUE").substring(0, 3).equals("img")){

                    Integer resID = ((Activity) activityRef.get()).getResources().getIdentifier(item.get("VALUE"), "drawable", ((Activity) activityRef.get()).getPackageName());
                    imageLoader.loadResource(resID, cardWidth, cardHeight, ((SimpleDraweeView) helper.getView(R.id.fragment_item_new_skin_card_view_img_album)), 0, -1, -1, null, true);
                }else {
                    imageLoader.setDrawable(item.get("VALUE"), ((SimpleDraweeView) helper.getView(R.id.fragment_item_new_skin_card_view_img_album)));
                }

            } else if (item.get("TYPE").equals(String.valueOf(SkinManagerAsActivity.ImageType.UserImageJaSetado.ordinal()))) {
                // The transparency is stored as a string, and null or empty falls back to "1"
                // (fully opaque). A non-numeric value makes parseFloat throw, which lands in the
                // catch below.
                String transparencia = MusicDatabase.getInstance(this.mContext).getSetting(MusicDatabase.SettingKey.UserImageTransparenciaValue);
                if (transparencia == null || transparencia.equals(""))
                    transparencia = "1";
                ((SimpleDraweeView) helper.getView(R.id.fragment_item_new_skin_card_view_img_album)).setAlpha(Float.parseFloat(transparencia));

                imageLoader.loadFileSquare(String.valueOf(item.get("VALUE")), cardWidth,
                        ((SimpleDraweeView) helper.getView(R.id.fragment_item_new_skin_card_view_img_album)),
                        0, -1, -1, null, false);
            } else if (item.get("TYPE").equals(String.valueOf(SkinManagerAsActivity.ImageType.CompraImage.ordinal()))) {
                imageLoader.loadFile(item.get("VALUE"), cardWidth, cardHeight, ((SimpleDraweeView) helper.getView(R.id.fragment_item_new_skin_card_view_img_album)), 0, -1, -1, null, true, -1);
            } else if (item.get("TYPE").equals(String.valueOf(SkinManagerAsActivity.ImageType.OnImage.ordinal()))) {
                imageLoader.loadFile(item.get("VALUE"), cardWidth, cardHeight, ((SimpleDraweeView) helper.getView(R.id.fragment_item_new_skin_card_view_img_album)), 0, R.drawable.img_skin_loading, R.drawable.img_skin_no_internet, null, true, R.drawable.img_skin_retry);
            }
        } catch (Exception ex) {
            // After any failure while loading the image, the selection mark is not updated, so it
            // keeps whatever state the recycled holder had.
            return;
        }

        final ImageView imgOnOff = helper.getView(R.id.fragment_item_new_skin_card_view_img_seleted);
        final FrameLayout.LayoutParams backgroundimgOnOff_layoutParams = (FrameLayout.LayoutParams) imgOnOff.getLayoutParams();
        // The mark is sized to half the card width in both directions, for example 68x68 px for a
        // 136 px card.
        backgroundimgOnOff_layoutParams.width = cardWidth / 2;
        backgroundimgOnOff_layoutParams.height = cardWidth / 2;

        if (selectedPosition != null && selectedPosition.equals(String.valueOf(helper.getAdapterPosition()))) {
            imgOnOff.setVisibility(View.VISIBLE);
            imgOnOff.setTag("ItemSelecionado");
        } else {
            imgOnOff.setVisibility(View.INVISIBLE);
            imgOnOff.setTag(null);
        }
    }
}
