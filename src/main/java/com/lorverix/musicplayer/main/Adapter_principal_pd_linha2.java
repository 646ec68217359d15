/*
 * Binds rows of a draggable list, each a HashMap of strings keyed by ItemKey, to a layout holding
 * a name, a count, an options icon and an image. The constructor fixes the row layout, the square
 * icon size and the image loader. convert then runs for each bound row: it styles both texts,
 * fills them from the map and picks the icon from the row's ViewID. Favoritos, MaisOuvidas and
 * NewFiles rows get a tinted built-in drawable, and any ViewID starting with the User_ type's
 * string gets an untinted playlist drawable.
 */
package com.lorverix.musicplayer.main;

import android.app.Activity;
import android.widget.TextView;

import app.helpers.AppUtils;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1.ItemKey;
import com.lorverix.musicplayer.main.Adapter_principal_pd_linha1.ViewType;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.dialogs.ImageLoader;

public class Adapter_principal_pd_linha2 extends BaseItemDraggableAdapter<HashMap<Adapter_principal_pd_linha1.ItemKey, String>, BaseViewHolder> {
    /**
     * Holds the activity weakly, so the adapter does not keep it alive after it is destroyed.
     */
    private WeakReference activityRef;
    /**
     * Width and height in pixels passed to every icon load below.
     */
    private int imageSize;
    private ImageLoader imageLoader;

    /**
     * Binds one row. Resources and text styles come from mContext, which the base adapter sets
     * before binding. Item maps must contain ViewID.
     */
    @Override
    protected void convert(BaseViewHolder helper, HashMap item) {
        TextView tv;
        // Both text views get the same white colour here; their font size and alpha are set per
        // view below.
        Integer [] viewInts = new Integer[]{
                R.id.item_fragment_principal_pd_linha2_nome
                , R.id.item_fragment_principal_pd_linha2_qtde_musicas
        };

        for (Integer itemRef : viewInts){
            ((TextView) helper.getView(itemRef)).setTextColor(mContext.getResources().getColor(app.dialogs.AppUtils.whiteColor));
        }

        tv = (TextView) helper.getView(R.id.item_fragment_principal_pd_linha2_nome);
        AppUtils.applyTextStyle(mContext, tv, mContext.getResources().getDimension(R.dimen.fonte_primary_yt_android));
        // The name gets the larger primary font and alphaHigh, and the count gets the smaller font
        // and alphaFactor, so the count reads as secondary text.
        tv.setAlpha(app.dialogs.AppUtils.alphaHigh);

        tv = (TextView) helper.getView(R.id.item_fragment_principal_pd_linha2_qtde_musicas);
        AppUtils.applyTextStyle(mContext, tv, mContext.getResources().getDimension(R.dimen.fonte_normal_menor));
        tv.setAlpha(app.dialogs.AppUtils.alphaFactor);

        // The convert parameter is a raw HashMap, so each value comes back as Object and is cast
        // to CharSequence; the map holds strings.
        helper.setText( R.id.item_fragment_principal_pd_linha2_nome, (CharSequence) item.get(ItemKey.Title));
        helper.setText(R.id.item_fragment_principal_pd_linha2_qtde_musicas, (CharSequence) item.get(ItemKey.QtdeFiles));
        // Taps on the options icon are reported through the base adapter's item-child click
        // listener, apart from the row click.
        helper.addOnClickListener(R.id.item_fragment_principal_pd_linha2_options_icon);

        //region Custom icons
        if (item.get(ItemKey.ViewID).equals(ViewType.Favoritos.toString())){
            // The tint is chosen the same way in the next two branches. notificationColor is used
            // unless it equals colorPrimaryPD, and then colorPrimaryPD_default_playlists is used
            // instead.
            SimpleDraweeView sd = (SimpleDraweeView) helper.getView(R.id.item_fragment_principal_pd_linha2_img);
            if (mContext.getResources().getColor(R.color.colorPrimaryPD) == app.dialogs.AppUtils.notificationColor) {
                sd.setColorFilter(mContext.getResources().getColor(R.color.colorPrimaryPD_default_playlists), android.graphics.PorterDuff.Mode.SRC_IN);
            }else{
                sd.setColorFilter(app.dialogs.AppUtils.notificationColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            this.imageLoader.loadResource(R.drawable.coracao72dp, imageSize, imageSize, sd, 50, R.drawable.coracao72dp, -1, null, true);
        }else if (item.get(ItemKey.ViewID).equals(ViewType.MaisOuvidas.toString())){
            SimpleDraweeView sd = (SimpleDraweeView) helper.getView(R.id.item_fragment_principal_pd_linha2_img);
            if (mContext.getResources().getColor(R.color.colorPrimaryPD) == app.dialogs.AppUtils.notificationColor) {
                sd.setColorFilter(mContext.getResources().getColor(R.color.colorPrimaryPD_default_playlists), android.graphics.PorterDuff.Mode.SRC_IN);
            }else{
                sd.setColorFilter(app.dialogs.AppUtils.notificationColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            this.imageLoader.loadResource(R.drawable.star_2_72dp, imageSize, imageSize, (SimpleDraweeView) helper.getView(R.id.item_fragment_principal_pd_linha2_img), 50, R.drawable.star_2_72dp, -1, null, true);
        }else if (item.get(ItemKey.ViewID).equals(ViewType.NewFiles.toString())){
            SimpleDraweeView sd = (SimpleDraweeView) helper.getView(R.id.item_fragment_principal_pd_linha2_img);
            if (mContext.getResources().getColor(R.color.colorPrimaryPD) == app.dialogs.AppUtils.notificationColor) {
                sd.setColorFilter(mContext.getResources().getColor(R.color.colorPrimaryPD_default_playlists), android.graphics.PorterDuff.Mode.SRC_IN);
            }else{
                sd.setColorFilter(app.dialogs.AppUtils.notificationColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
            this.imageLoader.loadResource(R.drawable.newfiles72dp, imageSize, imageSize, (SimpleDraweeView) helper.getView(R.id.item_fragment_principal_pd_linha2_img), 50, R.drawable.newfiles72dp, -1, null, true);
        }else if ( item.get(ItemKey.ViewID).toString().startsWith(ViewType.User_.toString()) ) {
            // User rows match by prefix, so every ViewID that begins with the User_ string lands
            // here, and no colour filter is set. A ViewID that matches no branch loads no icon in
            // this method.
            this.imageLoader.loadResource(R.drawable.playlist72dp, imageSize, imageSize, (SimpleDraweeView) helper.getView(R.id.item_fragment_principal_pd_linha2_img), 50, R.drawable.playlist72dp, -1, null, true);
        }
        //endregion
    }

    /**
     * Starts with no data. Rows are supplied later through the base adapter. Icons are loaded
     * square at imageSize pixels.
     */
    protected Adapter_principal_pd_linha2(Activity activity, int imageSize) {
        super(R.layout.item_fragment_principal_pd_linha2, null);
        this.activityRef = new WeakReference(activity);
        // This is the same loader accessor that Aplication calls during startup.
        this.imageLoader = ImageLoader.getInstance(activity);
        this.imageSize = imageSize;
    }
}
