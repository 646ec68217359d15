/*
 * Binds the cards of a draggable row of library sections, where each item is a map from ItemKey to
 * a string. convert sizes every card, cover image and label from the pixel values given to the
 * constructor. It then fills in the title and file count, and sets a colour and icon for the five
 * base section types. The ViewID strings are ViewType names, the same ids
 * ActivityOpen_PD_Fragments reads from its intent to pick a section.
 */
package com.lorverix.musicplayer.main;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialogs.ImageLoader;
import app.helpers.AppUtils;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Adapter_principal_pd_linha1 extends BaseItemDraggableAdapter<HashMap<Adapter_principal_pd_linha1.ItemKey, String>, BaseViewHolder> {

    /**
     * Pixel sizes fixed at construction and applied again on every bind.
     */
    private int cardSize;
    private int imagePadding;
    private int rightMargin;
    private int cardMargin;
    /**
     * Only the card whose ViewID equals this value gets rightMargin; every other card gets 0.
     */
    private String selectedViewId;

    /**
     * Held weakly so the adapter does not keep the activity reachable. convert reads resources and
     * text style through it.
     */
    private WeakReference contextRef;
    private ImageLoader imageLoader;

    /**
     * Keys of each item map. ViewID and Title are also used by name as the intent extra keys the
     * section screen reads.
     */
    public enum ItemKey {
        ViewID,
        Title,
        QtdeFiles
    }

    /**
     * Each constant's toString(), which is its name, is the ViewID string compared here and in the
     * section screen.
     */
    public enum ViewType {
        Musicas,
        Pastas,
        Artistas,
        Albuns,
        Generos,
        Favoritos,
        MaisOuvidas,
        NewFiles,
        User_ /// FIXO = "User_" + userPlaylistID
        , AllPlaylists
    }

    /**
     * Starts with no data. Sizes and margins are in pixels; the card whose ViewID equals
     * selectedViewId gets the right margin.
     */
    protected Adapter_principal_pd_linha1(Activity activity, String selectedViewId, int cardSize, int imagePadding, int rightMargin, int cardMargin) {
        super(R.layout.item_fragment_principal_pd_linha1, null);
        this.contextRef = new WeakReference(activity);
        this.imageLoader = ImageLoader.getInstance(activity);
        this.selectedViewId = selectedViewId;
        this.cardSize = cardSize;
        this.imagePadding = imagePadding;
        this.rightMargin = rightMargin;
        this.cardMargin = cardMargin;
    }

    @Override
    protected void convert(BaseViewHolder helper, HashMap item) {

        // INICIA CARDVIEW -> PAI DA IMAGE E DO TITULO
        CarvalhoCardView cardView = helper.getView(R.id.item_fragment_principal_pd_linha1_cardview);

        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
        cardParams.leftMargin = cardMargin;
        cardParams.width = cardSize;
        cardParams.height = cardSize;

        // equals is called on selectedViewId, so it must be non-null; an item whose ViewID is null
        // simply gets margin 0.
        if (selectedViewId.equals(item.get(ItemKey.ViewID))) {
            cardParams.rightMargin = rightMargin;
        } else {
            cardParams.rightMargin = 0;
        }

        cardView.setLayoutParams(cardParams);
        // TERMINA CARDVIEW -> PAI DA IMAGE E DO TITULO

        // INICIA PEGAR RAZAO DA CAPA DO ITEM
        SimpleDraweeView image = helper.getView(R.id.item_fragment_principal_pd_linha1_img);
        RelativeLayout.LayoutParams lp_img = (RelativeLayout.LayoutParams) image.getLayoutParams();
        // The image is inset by imagePadding on each side. For example, cardSize 300 and
        // imagePadding 20 give a 260 x 260 image at left margin cardMargin + 20.
        lp_img.width = cardSize - (imagePadding * 2);
        lp_img.height = cardSize - (imagePadding * 2);
        lp_img.topMargin = imagePadding;
        lp_img.leftMargin = cardMargin + imagePadding;
        lp_img.bottomMargin = imagePadding;
        image.setLayoutParams(lp_img);
        // TERMINA PEGAR RAZAO DA CAPA DO ITEM

        // INICIA AJUSTAR TAMANHO TEXTOS
        int[] aTextsID = new int[2];
        aTextsID[0] = R.id.item_fragment_principal_pd_linha1_txt_nome;
        aTextsID[1] = R.id.item_fragment_principal_pd_linha1_txt_qtde;

        ArrayList<Integer> textsIDs = new ArrayList<Integer>();
        textsIDs.add(aTextsID[0]);
        textsIDs.add(aTextsID[1]);

        // Both the title and the count label span the full card width, share the card's left
        // margin and are coloured white.
        for (int txtID : textsIDs) {
            TextView txtView = helper.getView(txtID);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) txtView.getLayoutParams();
            lp.width = cardSize;
            lp.leftMargin = cardMargin;
            txtView.setLayoutParams(lp);
            txtView.setTextColor(((Activity) contextRef.get()).getResources().getColor(app.dialogs.AppUtils.whiteColor));
        }
        // TERMINA AJUSTAR TAMANHO TEXTOS

        // PREENCHE TITULO ------------------------------------------------------------------
        TextView titleView = helper.getView(R.id.item_fragment_principal_pd_linha1_txt_nome);
        // The title uses the highlight font size at high alpha; the count below uses the smaller
        // size at alphaFactor.
        AppUtils.applyTextStyle((Context) contextRef.get(), titleView, ((Activity) contextRef.get()).getResources().getDimension(R.dimen.fonte_destaque));
        titleView.setAlpha(app.dialogs.AppUtils.alphaHigh);

        TextView qtdeView = helper.getView(R.id.item_fragment_principal_pd_linha1_txt_qtde);
        AppUtils.applyTextStyle((Context) contextRef.get(), qtdeView, ((Activity) contextRef.get()).getResources().getDimension(R.dimen.fonte_normal_menor));
        qtdeView.setAlpha(app.dialogs.AppUtils.alphaFactor);

        titleView.setText((CharSequence) item.get(ItemKey.Title));

        // QtdeFiles must be present, since equals is called on it. An empty string blanks the
        // count; otherwise "12" shows as "(12)".
        if (!item.get(ItemKey.QtdeFiles).equals("")) {
            qtdeView.setText("(" + item.get(ItemKey.QtdeFiles) + ")");
        } else {
            qtdeView.setText("");
        }
        // The count view is tagged with the item's section id.
        qtdeView.setTag(item.get(ItemKey.ViewID));

        ImageView imageColor = helper.getView(R.id.item_fragment_principal_pd_linha1_card_color);

        // FIM PREENCHE TITULO ------------------------------------------------------------------


        // CARREGA IMAGEM -------------------------------------------------------------------
        if (((String) item.get(ItemKey.ViewID)).equals(ViewType.Musicas.toString())) {

            imageColor.setBackgroundColor(mContext.getResources().getColor(R.color.cardazul));
            imageLoader.loadResource(R.drawable.music86dp, cardSize, cardSize, image, 50, R.drawable.music86dp, -1, null, true);

        } else if (((String) item.get(ItemKey.ViewID)).equals(ViewType.Pastas.toString())) {

            imageColor.setBackgroundColor(mContext.getResources().getColor(R.color.cardverde));
            imageLoader.loadResource(R.drawable.folder86dp, cardSize, cardSize, image, 50, R.drawable.folder86dp, -1, null, true);


        } else if (((String) item.get(ItemKey.ViewID)).equals(ViewType.Artistas.toString())) {

            imageColor.setBackgroundColor(mContext.getResources().getColor(R.color.cardrocho));
            imageLoader.loadResource(R.drawable.artist86dp, cardSize, cardSize, image, 50, R.drawable.artist86dp, -1, null, true);


        } else if (((String) item.get(ItemKey.ViewID)).equals(ViewType.Albuns.toString())) {

            imageColor.setBackgroundColor(mContext.getResources().getColor(R.color.cardamarelo));
            imageLoader.loadResource(R.drawable.cd86dp, cardSize, cardSize, image, 50, R.drawable.cd86dp, -1, null, true);


        } else if (((String) item.get(ItemKey.ViewID)).equals(ViewType.Generos.toString())) {

            imageColor.setBackgroundColor(mContext.getResources().getColor(R.color.cardlaranja));
            imageLoader.loadResource(R.drawable.genre86dp, cardSize, cardSize, image, 50, R.drawable.genre86dp, -1, null, true);


        }
    }


}
