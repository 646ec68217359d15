package com.lorverix.musicplayer.service;

/**
 * Recebe os eventos de reprodução do AudioPlayer.
 * Por exemplo, finalização do carregamento, erro de reprodução, play/pause.
 */
public interface PlayerListener {

    /**
     * OnFindFile comes from load() failing before prepareAsync. OnPlay comes from MediaPlayer's
     * onError callback.
     */
    enum ErrorSource { OnFindFile, OnPlay }

    /**
     * Indica que a música foi preparada e está pronta para tocar.
     */
    void onPrepared();

    /**
     * Indica que a execução da música foi finalizada.
     */
    void onPlaybackCompleted();

    /**
     * Realiza ações para refletir o novo estado de reprodução.
     * @param state Estado atual da reprodução.
     */
    void onStateChanged(int state);
    
    /**
     * Atualiza o slider da barra de progresso para refletir a nova posição
     * da reprodução da música atual.
     * @param SeekToPosition Posição atual da reprodução.
     */
    void onPositionChanged(int SeekToPosition);

    /**
     * Indica que um seek foi concluído.
     */
    void onSeekFinished();

    /**
     * Indica que houve um erro ao reproduzir a música requisitada.
     * @param error String descritiva do erro ocorrido.
     * @param AutoPlay Indica se o app intencionava iniciar a reprodução automaticamente ao preparar.
     * @param errorSource Indica a origem do erro.
     */
    void onError(String error, Boolean AutoPlay, ErrorSource errorSource);

}
