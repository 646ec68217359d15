package altaria;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import app.dialogs.AppUtils;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.lorverix.musicplayer.utils.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executor;

import app.dialogs.NewPlaylistDialog;
import app.dialogs.PlaylistListener;
import app.dialogs.PlaylistPickerDialog;

import toast.Toaster;

/**
 * Adapter do RecyclerView de playlists. O item da posicao 0 e o card
 * "Criar playlist"; os demais sao as playlists do usuario, que abrem a lista
 * de musicas e oferecem um menu de opcoes.
 *
 * Tambem executa acoes em lote numa thread de fundo:
 *
 * - "Tocar todas" / "Tocar todas com aleatorio" a partir do FAB;
 * - "Tocar" / "Adicionar a fila" de uma playlist via menu de opcoes.
 *
 * A playlist "Favoritas" usa o id especial {@link #ID_FAVORITE} e a opcao
 * "Excluir playlist" fica oculta para ela.
 */
public class PlaylistAdapter extends RecyclerView.Adapter implements RecyclerViewFastScroller.SectionProvider {

    /** Acoes em lote disparadas pelos controles da lista de playlists. */
    public enum PlaybackAction {
        AddToQueue,
        PlayDontShowFullPlayer,
        PlayAllButton,
        PlayAllButtonWithShuffle
    }

    /** Id reservado da playlist "Favoritas". */
    private static final String ID_FAVORITE = "-10";

    private Context context;
    private FragmentActivity activity;
    /**
     * Rows are HashMaps with String values under "ID", "NAME" and "QTDE_MUS". Adapter position p
     * maps to index p - 1, because position 0 is the create card.
     */
    ArrayList playlists;

    private MusicDatabase database;
    /**
     * Always playlists + 1 for the create card, e.g. 3 playlists give 4 items. It is 1 when the
     * query returns null or nothing.
     */
    private Integer itemCount;
    private PlaylistListener listener;

    ArrayList sortedPlaylists;
    /**
     * Taken before sorting, so it keeps the query order. The fragment compares it with a fresh
     * getPlaylists result to decide whether to rebuild the adapter.
     */
    public ArrayList playlistsSnapshot = null;

    // Anti-duplo-toque (2s).
    private long _lastClickTime;

    public PlaylistAdapter(Context context, FragmentActivity activity, PlaylistListener listener) {

        AppUtils.setScreenName("Playlist Frag");

        this.context = context;
        this.activity = activity;
        this.listener = listener;

        this.database = MusicDatabase.getInstance(activity.getApplicationContext());

        this.playlists = database.getPlaylists(false, true, false, null);
        // The clone must come before Collections.sort, which reorders playlists in place.
        if (this.playlists != null) this.playlistsSnapshot = (ArrayList) this.playlists.clone();


        if (this.playlists == null || this.playlists.size() == 0)
            itemCount = 1;
        else itemCount = this.playlists.size() + 1;

        // Sort failures, including a null list, are logged and the list keeps its current order.
        try {
            Collections.sort(playlists, new AppUtils.SortComparator(AppUtils.getSortColumn(database, 6), false));
            // Boolean.valueOf is true only for "true" (any case), so a missing setting leaves the
            // order as sorted.
            if (Boolean.valueOf(database.getSetting(MusicDatabase.SettingKey.InverseForPlaylist)))
                playlists = AppUtils.reverseList(playlists);
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
        }

        // Copy taken after sort and reverse, so section letters follow the displayed order.
        if (playlists != null) sortedPlaylists = (ArrayList) playlists.clone();

    }


    // Ids das musicas da playlist. Devolve lista vazia (nao null) quando o
    // banco nao retorna nada.
    private ArrayList loadPlaylistSongs(String playlistId) {

        // The id must parse as an int; the favourites id becomes -10.
        ArrayList musicIds = database.getPlaylistSongIds(Integer.parseInt(playlistId), false);
        return musicIds == null ? new ArrayList() : musicIds;
    }

    /**
     * Executa uma acao em lote sobre uma ou todas as playlists, em thread de
     * fundo, com guarda anti-duplo-toque e a barra de progresso da activity.
     *
     * Modos de operacao conforme a acao:
     *
     * - PlayAllButton / PlayAllButtonWithShuffle: percorre todas as playlists;
     * - AddToQueue / PlayDontShowFullPlayer: so a playlist informada.
     *
     * Quando ha musicas, a origem e gravada no banco e a lista e enviada para a
     * fila ou para o player. Para "Tocar todas com aleatorio" a musica inicial
     * e a do meio e o shuffle ja chega ligado.
     *
     * @param action     acao em lote a executar
     * @param playlistId id da playlist alvo (ignorado nos modos "tudo")
     */
    private void runAction(final PlaybackAction action, final String playlistId) {

        // A second call within 2000 ms of the last accepted one is dropped. onPostExecute resets
        // the timestamp to 0, so a finished action frees the next tap at once. The card click
        // listener reads the same field, so card taps are ignored while a batch runs.
        if (System.currentTimeMillis() - _lastClickTime <= 2000L)
            return;
        _lastClickTime = System.currentTimeMillis();

        // Mostra um progressbar
        try {
            if (Build.VERSION.SDK_INT != 24)
                activity.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
        }

        // params[0] is the action and params[1] the id, in the order passed to executeOnExecutor
        // below.
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                final PlaybackAction transactionType = (PlaybackAction) params[0];
                final String playlistId = (String) params[1];

                // Carrega as musicas conforme o modo: tudo (percorre todas as
                // playlists) ou so a playlist informada. Se vier nula ou vazia,
                // avisa o utilizador numa Toast e aborta.
                ArrayList musicPaths = new ArrayList();
                // The all modes concatenate the songs of every row in displayed order; a song in
                // two playlists appears twice.
                if (transactionType.equals(PlaybackAction.PlayAllButton)
                        || transactionType.equals(PlaybackAction.PlayAllButtonWithShuffle)) {
                    if (playlists != null) {
                        for (int i = 0; i < playlists.size(); i++) {
                            HashMap m = (HashMap) playlists.get(i);
                            musicPaths.addAll(loadPlaylistSongs((String) m.get("ID")));
                        }
                    }
                } else {
                    musicPaths = loadPlaylistSongs(playlistId);
                }

                // doInBackground runs on a worker thread, so the toast is posted to the UI thread.
                // Returning here skips saveLastPlayed, and onPostExecute still runs.
                if (musicPaths == null || musicPaths.size() == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.error(context, R.string.msg_no_musics_in_playlist, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return null;
                }

                // Salva a origem no banco de dados (play-all has no playlistId)
                if (transactionType.equals(PlaybackAction.AddToQueue) || transactionType.equals(PlaybackAction.PlayDontShowFullPlayer))
                    database.addRecent(String.valueOf(MusicDatabase.MediaKind.Playlist.ordinal()), playlistId, null);
                final ArrayList _musics = musicPaths;
                // Starting the service or an activity happens on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // AdicionarNaFila
                        if (transactionType.equals(PlaybackAction.AddToQueue)) {
                            final Bundle bundle = new Bundle();
                            bundle.putStringArrayList("lista_ids", _musics);
                            bundle.putInt("position_clicked", 0);
                            EventBus.getDefault().post(new PlaybackCommand(BroadcastRegistry.IntentAction.Entrada_BroadComand_AddToQueue, bundle));
                        }
                        // Tocar
                        else if (transactionType.equals(PlaybackAction.PlayDontShowFullPlayer)) {
                            final Bundle bundle = new Bundle();
                            bundle.putStringArrayList("lista_ids", _musics);
                            bundle.putInt("position_clicked", 0);
                            bundle.putString("_CallScreen_", "Playlist ponto " + "1");
                            AppUtils.startMusicService(context, bundle, BroadcastRegistry.IntentAction.Entrada_BroadComand_New_Playlist, activity.getClass().getName(), AppUtils.SetAction.Add);
                        }
                        // Tocar tudo ou tudo aleatorio: abre o full player
                        else if (transactionType.equals(PlaybackAction.PlayAllButton) || transactionType.equals(PlaybackAction.PlayAllButtonWithShuffle)) {
                            final Intent intent = new Intent(context, FullScreenPlayerActivity.class);
                            intent.putExtra("lista_ids", _musics);
                            intent.putExtra("_CallScreen_", "PlayList");
                            intent.putExtra("position_clicked", 0);
                            if (transactionType.equals(PlaybackAction.PlayAllButtonWithShuffle)) {
                                // Comeca pela musica do meio da lista
                                final int songPositionToStart = _musics.size() / 2;
                                intent.putExtra("position_clicked", songPositionToStart);
                                // Only the shuffle mode sets this flag; plain PlayAllButton starts
                                // at position 0.
                                intent.putExtra("LigarShuffleNovaLista", true);
                            }
                            context.startActivity(intent);
                        }

                    }
                });
                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                _lastClickTime = 0;
                try {
                    // Hidden on every API level, including 24 where it was never shown.
                    activity.findViewById(R.id.activity_main_layout_principal_progressBar_scan).setVisibility(View.GONE);
                } catch (Exception e) {
                    app.helpers.AppUtils.logError(true, e, context);
                }
                super.onPostExecute(result);
            }

        }.executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                Thread t = new Thread(command);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            }
        }, action, playlistId);
    }

    /**
     * Acao em lote a partir do FAB do fragment (tocar tudo / tudo com
     * aleatorio); nao ha playlist especifica, por isso o id vai nulo e
     * {@link #runAction} percorre todas.
     */
    public void performAction(PlaybackAction action) {
        // The id is ignored in the all modes, which read every row.
        runAction(action, null);
    }

    @Override
    public String getSectionName(int itemIndex) {

        // Letra do indice (ex: 'B'). Nunca retorna null; sem info (posicao 0 =
        // card "Criar playlist", excecao) retorna "".

        try {

            if (sortedPlaylists == null) return "";

            if (itemIndex == 0) return ""; // Card "Criar playlist" - sem info

            // E.g. itemIndex 3 reads sortedPlaylists index 2.
            final int dataIndex = itemIndex - 1;

            final String param = (String) ((HashMap) sortedPlaylists.get(dataIndex)).get("NAME");
            // Locale.US keeps the letter independent of the device locale. The favourites row uses
            // its stored NAME here, not the localized text shown in the card.
            return (param != null && !param.equals("")) ? param.substring(0, 1).toUpperCase(Locale.US) : "";
        } catch (Exception e) {
            app.helpers.AppUtils.logError(true, e, context);
            return "";
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Preenche o card da posicao: na posicao 0 mostra o card de criar playlist
     * e oculta os demais elementos; nas outras mostra a playlist. Como a view e
     * reciclada entre os dois casos, todos os estados sao repostos a cada bind.
     */
    public void bindPlaylist(final PlaylistViewHolder holder, int position) {

        // Every visibility, text and tag is set in both branches, because a recycled view can move
        // between the create card and a playlist card.
        if (position == 0) {
            // Monta o botao especial de "Criar playlist"
            holder.getCreateView().setVisibility(View.VISIBLE);
            holder.getCreateView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            holder.getCreateView().setAlpha(AppUtils.alphaHigh);

            // Entao os demais elementos ficam ocultos
            holder.getCoverView().setVisibility(View.GONE);
            holder.getCardView().setVisibility(View.GONE);
            holder.getOptionsIcon().setVisibility(View.GONE);

            holder.getNameView().setText("");
            holder.getNameView().setTag("");
            holder.getCountView().setText("");
            holder.getCountView().setTag("");
        } else {
            holder.getCreateView().setVisibility(View.GONE);
            holder.getCoverView().setVisibility(View.VISIBLE);
            holder.getCardView().setVisibility(View.VISIBLE);
            holder.getOptionsIcon().setVisibility(View.VISIBLE);
            holder.getOptionsIcon().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.optionsdots31dp_noshaddow));
            holder.getOptionsIcon().setImageTintList(ColorStateList.valueOf(AppUtils.adCountB));

            // Reads playlists, which has the same sorted order as sortedPlaylists.
            final HashMap temp = (HashMap) playlists.get(position - 1);

            // Monta o campo Nome: a playlist de favoritos usa o texto
            // localizado e a imagem do coracao.
            final boolean _isFavorite = ((String) temp.get("ID")).equals(ID_FAVORITE);
            if (_isFavorite) {
                holder.getNameView().setText(R.string.favorite);
                holder.getCoverView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.coracao72dp));
            } else {
                holder.getNameView().setText((CharSequence) temp.get("NAME"));
                holder.getCoverView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.playlist72dp));
            }

            // Salva o ID no TAG
            holder.getNameView().setTag(temp.get("ID"));

            holder.getNameView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            holder.getNameView().setAlpha(AppUtils.alphaHigh);

            // Campo/Tag Quantidade
            holder.getCountView().setText(((String) temp.get("QTDE_MUS")) + " " + context.getResources().getString(R.string.musicas));
            // Colocando tag para poder recuperar no clique do card
            holder.getCountView().setTag(temp.get("QTDE_MUS"));
            holder.getCountView().setTextColor(context.getResources().getColor(AppUtils.whiteColor));
            holder.getCountView().setAlpha(AppUtils.alphaFactor);
        }
    }


    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root the view has no parent, and the root element's layout_ attributes are
        // not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tab_playlists, null);
        try {
            // Desconecta a view do pai, se houver
            ViewGroup parentView = (ViewGroup) v.getParent();
            if (parentView != null) {
                parentView.removeView(v);
            }
        } catch (Exception e) {
            // Na maioria das vezes nao tem parent
        }

        return new PlaylistViewHolder(v);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((PlaylistViewHolder) holder, position);
    }


    /**
     * Holder de um card de playlist: expoe os componentes do layout para o
     * {@link #bindPlaylist} e registra os callbacks do card:
     *
     * - toque no card: na posicao 0 cria uma playlist; nas demais abre
     *   {@code tabMusicasAsActivity} da propria playlist com transicao;
     * - menu "...": Tocar, Adicionar a fila, Salvar na playlist e Excluir
     *   playlist com confirmacao, removendo a linha do adapter.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView countView;
        private final ImageView coverView;
        private final CarvalhoCardView cardView;
        private final ImageView optionsIcon;

        private TextView createPlaylistView;


        public TextView getNameView() {
            return nameView;
        }

        public ImageView getOptionsIcon() {
            return optionsIcon;
        }

        public TextView getCountView() {
            return countView;
        }


        public TextView getCreateView() {
            return createPlaylistView;
        }

        public CarvalhoCardView getCardView() {
            return cardView;
        }

        public ImageView getCoverView() {
            return coverView;
        }


        public PlaylistViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Ignora enquanto uma acao em lote recente esta em andamento.
                    if (System.currentTimeMillis() - _lastClickTime <= 2000L)
                        return;

                    // O item 0 e para criar uma nova playlist apenas
                    if (getPosition() == 0) {
                        new NewPlaylistDialog(context, null, listener);
                        return;
                    }

                    // Verifica se a playlist tem alguma musica
                    if (Integer.parseInt(getCountView().getTag().toString()) == 0) {
                        Toaster.error(context, R.string.msg_no_musics_in_playlist, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final Intent intent = new Intent(activity, tabMusicasAsActivity.class);
                    intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.idPlaylist.name(), getNameView().getTag().toString());
                    intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.WidthImage.name(), getCoverView().getWidth());
                    intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), context.getString(R.string.PlaylistName) + ": " + getNameView().getText().toString());
                    intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), getCountView().getText());
                    intent.putExtra(com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity.OriginScreen.tab_Playlists.name());

                    final CarvalhoCardView _cardView = getCardView();
                    final ImageView _coverView = getCoverView();

                    // Nomes das transicoes compartilhadas com a nova activity
                    final String linkCardView = context.getString(R.string.link_toMusics);
                    final String linkCoverView = context.getString(R.string.link_toMusics2);

                    // These names must match the transitionName values in the target activity's
                    // layout for the shared-element animation.
                    final Pair control1 = Pair.create(_cardView, linkCardView);
                    final Pair control2 = Pair.create(_coverView, linkCoverView);
                    final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, control1, control2);
                    context.startActivity(intent, options.toBundle());

                }
            });

            nameView = (TextView) itemView.findViewById(R.id.fragment_tab_playlists_nome);
            createPlaylistView = (TextView) itemView.findViewById(R.id.fragment_tab_playlists_createPlaylist);

            countView = (TextView) itemView.findViewById(R.id.fragment_tab_playlists_qtde_musicas);

            coverView = (ImageView) itemView.findViewById(R.id.fragment_tab_playlists_img_playlist);
            cardView = (CarvalhoCardView) itemView.findViewById(R.id.fragment_tab_playlists_card_view);

            // Cor de fundo configurada para os cards (0 = sem cor propria).
            if (AppUtils.adCountA != 0) {
                cardView.setAlpha(1.0f);
                cardView.setBackgroundColor(activity.getResources().getColor(AppUtils.adCountA));
            }

            optionsIcon = (ImageView) itemView.findViewById(R.id.fragment_tab_playlists_options_icon);
            optionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    PopupMenu popup = new PopupMenu(context, v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Sem contexto nao ha o que fazer.
                            if (context == null) return true;

                            switch (item.getItemId()) {
                                case R.id.menu_options_file_play: {

                                    // Envia as musicas desta playlist para o player sem abrir o full player
                                    getAdapter().runAction(PlaylistAdapter.PlaybackAction.PlayDontShowFullPlayer, getNameView().getTag().toString());
                                    return true;
                                }
                                case R.id.menu_options_file_add_fila : {

                                    // Adiciona as musicas desta playlist na fila
                                    getAdapter().runAction(PlaylistAdapter.PlaybackAction.AddToQueue, getNameView().getTag().toString());
                                    return true;
                                }
                                case R.id.menu_options_file_add_playlist: {


                                    new PlaylistPickerDialog(
                                            context,
                                            // Ids das musicas desta playlist
                                            getAdapter().loadPlaylistSongs(getNameView().getTag().toString()),
                                            null);
                                    return true;
                                }
                                case R.id.menu_options_delete_playlist: {

                                    // Dialog para confirmar
                                    AlertDialog.Builder alert = new AlertDialog.Builder(
                                            context);

                                    alert.setCancelable(true)
                                            .setMessage(context.getString(R.string.dialog_delete_playlist) + " '" + getNameView().getText().toString() + "' ?")
                                            .setPositiveButton(
                                                    R.string.dialog_Yes,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {

                                                            // Remove do banco
                                                            database.deletePlaylist(getNameView().getTag().toString());

                                                            // Posicao atual do card no adapter
                                                            final int relativePosition = getAdapterPosition();
                                                            // Subtract 1 for the create card.
                                                            playlists.remove(relativePosition - 1);
                                                            sortedPlaylists.remove(relativePosition - 1);

                                                            // E.g. 5 playlists shown as 6 items become 4
                                                            // playlists and 5 items.
                                                            itemCount = playlists.size() + 1;

                                                            // Atualiza a tela
                                                            notifyItemRemoved(relativePosition);
                                                            // Rebinds the rows that moved up, so their positions
                                                            // and bound data match the list again.
                                                            notifyItemRangeChanged(relativePosition, playlists.size() + 1); // Importante para recarregar os numeros depois de excluido

                                                            Toaster.info(context,
                                                                    R.string.msg_no_delete_sucess,
                                                                    Toast.LENGTH_SHORT).show();

                                                        }


                                                    }).setNegativeButton(
                                            R.string.dialog_No,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {

                                                    dialog.cancel();
                                                }
                                            });
                                    final Dialog _dialog = alert.create();
                                    try {
                                        // A ClassCastException from a non-Activity context is
                                        // caught and logged like any other show failure.
                                        if (!((Activity) context).isFinishing())
                                            _dialog.show();
                                    } catch (Exception e) {
                                        app.helpers.AppUtils.logError(true, e, context);
                                    }
                                    return true;
                                }
                                default:
                                    return false;
                            }
                        }
                    });

                    popup.inflate(R.menu.menu_options_file);

                    // Nao deve poder excluir o item favoritas
                    popup.getMenu().findItem(R.id.menu_options_delete_playlist).setVisible(!getNameView().getTag().toString().equals(ID_FAVORITE));

                    app.helpers.AppUtils.forceShowMenuIcons(popup);

                    // Pinta os icones com a cor de destaque.
                    for (int x = 0; x < popup.getMenu().size(); x++) {
                        // Items without an icon are skipped.
                        if (popup.getMenu().getItem(x).getIcon() != null)
                            popup.getMenu().getItem(x).getIcon().setColorFilter(activity.getResources().getColor(AppUtils.accentColor), PorterDuff.Mode.SRC_IN);
                    }

                    // Falhas ao mostrar o popup sao ignoradas.
                    try {
                        popup.show();
                    } catch (Exception e) {
                    }
                }
            });
        }

        /**
         * The outer instance, reachable from the anonymous listeners whose own this is the
         * listener.
         */
        final PlaylistAdapter getAdapter() {
            return PlaylistAdapter.this;
        }
    }

}
