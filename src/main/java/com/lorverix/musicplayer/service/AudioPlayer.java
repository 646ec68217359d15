package com.lorverix.musicplayer.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.billing.RemoteConfig;
import audio.EqualizerController;
import app.helpers.AppUtils;
import toast.Toaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * AudioPlayer - Gerenciamento do MediaPlayer
 * Responsável por carregar áudio, controlar reprodução e lidar com focus de áudio
 */
public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Indica se a reprodução deve iniciar automaticamente após o carregamento.
     */
	Boolean autoPlay = false;

    /**
     * Posição (em ms) para o seek a ser feito quando o MediaPlayer estiver
     * pronto; -1 = nenhum seek, -2 = fim da música menos 5 segundos.
     */
    int pendingSeek = -1;

    // application context
    private final Context context;

    // indicates the state our service:
    private int state = PlaybackState.STOPPED;

    // android audio manager
    private final AudioManager audioManager;
    
    // Current focus on foreground:
    private int audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    // the media player
    private static MediaPlayer mediaPlayer;
    
    /**
     * Persistent store for isLastPlaying and for the saved equalizer, bass boost, surround and
     * reverb values.
     */
    private MusicDatabase settings;
    
    /**
     * Checked together with seekRequested in onSeekComplete; while both are true, one completion
     * is consumed without notifying anyone.
     */
    private Boolean seekIgnored = false;

    /**
     * Set only by seekTo(). onSeekComplete ignores completions that arrive while it is false.
     */
    private Boolean seekRequested = false;
    
    // -2 = nenhuma sessão de áudio associada ainda
    private int audioSessionId = -2;
    
    /**
     * Set by onError and cleared by finishPreparing. While true, configureEqualizer does not
     * report the audio session id change caused by the rebuilt player.
     */
    private boolean errorOccurred = false;
    
    private PlayerListener listener;
    
    /**
     * -1 means no load is in flight. It is set just before setDataSource and cleared by
     * onPrepared, onError or a failed data source. load() uses it to spot a load that got no
     * result within 15 s.
     */
    private long loadStartTime = -1;

    /**
     * True while finishPreparing is deferred until the seek issued from onPrepared completes.
     */
    private boolean seekAfterPrepare = false;

    /**
     * Indica que há uma intenção de tocar (play) que será atendida quando
     * houver foco de áudio.
     */
    private static boolean playRequested = false;
    
	/*
	 * Indica que uma demora no início da reprodução já foi registrada.
	 */
	private static boolean feedbackLogged = false;
    
	/**
	 * Descrição do MediaPlayer preparado por último.
	 */
	public static String playerInfo ="";
	
    /**
     * Indica a URL do item sendo tocado no momento.
     */
    public static String currentUrl ="";

	/**
	 * How load() treats the current player. JustLoad and LoadAndPlay always rebuild the data
	 * source. ResumePlayback reuses a PAUSED player, and returns early if it is already playing.
	 */
	public enum LoadMode {
        /**
         * Indica que o serviço deve apenas carregar a música (prepará-la),
         * sem iniciar a reprodução.
         */
        JustLoad,

        /**
         * Inidica que o serviço deve carregar a música e iniciar sua
         * reprodução.
         */
        LoadAndPlay,

        /**
         * Indica que o serviço deve retomar a reprodução.
         */
        ResumePlayback
    }
	
    /**
     * The context must be a MusicService, because load() casts it to set creationTime. Settings
     * are read through the application context.
     */
    public AudioPlayer(PlayerListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.state = PlaybackState.STOPPED;
        settings = MusicDatabase.getInstance(context.getApplicationContext());
    }

    // audio player implementação
    private void finishPreparing() {
    	// resetar flag - preparação completa, não houve erro
    	errorOccurred = false;
        
        // configura o volume adequado e toca (ou não) conforme 
        // o foco do áudio e 'playRequested'
        state = PlaybackState.PAUSED;

        // Applies the volume and, if playRequested is set and focus allows, starts playback. That
        // is how LoadAndPlay begins after preparing.
        applyFocusState();

        if (listener != null) {
            listener.onPrepared();
        }
    }

    /**
     * Atualiza o nível de volume do MediaPlayer de acordo com o foco do áudio.
     */
    private void applyFocusState() {
        // tenta registrar o estado atual do foco de áudio
        try {
			// Logging failures are swallowed so they can never block focus handling.
			AppUtils.appendLog(context, "RD_1044", AudioPlayer.class.getName(), "mAudioFocus", "",
					"",
					audioFocus, null, null);
        } catch (Exception ex) {
            // Ignora erros de logging do estado de foco de áudio.
        }

		// Without focus, playRequested is left set, so playback starts on a later call once focus
		// returns.
		if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
			// Mode 1 warns whenever playing or asked to play. Mode 2 warns only for a pending
			// request while not playing. Other values show nothing.
			if (RemoteConfig.cantPlayFeedbackMode == 1 && (state == PlaybackState.PLAYING || playRequested)) {
				Toaster.makeText(context, R.string.equalizer_cantplay, Toast.LENGTH_SHORT).show();
			} else if (RemoteConfig.cantPlayFeedbackMode == 2 && state != PlaybackState.PLAYING && playRequested) {
				Toaster.makeText(context, R.string.equalizer_cantplay, Toast.LENGTH_SHORT).show();
			}
            // Only an actual PLAYING state is paused. A pending request stays pending.
            if (state == PlaybackState.PLAYING) {
                pause();
            }
        } else { // We DO have focus:
            if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK
                    && mediaPlayer != null) {
                // We're permitted to play, but only if we 'duck', ie: play
                // softly:
                float newVolume = 0.60f;
                // The remote value is in tenths: 6 gives a volume of 0.6. On any failure the 0.60
                // default is kept.
                try {
                	newVolume = RemoteConfig.mCMP328Volume / 10.0f;
                } catch (Exception e) {
					AppUtils.logError(true, e, context);
                    newVolume = 0.60f;
                }
				mediaPlayer.setVolume(newVolume, newVolume);
            } else if (mediaPlayer != null)
                // we have full focus
				mediaPlayer.setVolume(1.0f, 1.0f);
            // If playback was requested, start it now.
            if (playRequested) {
                // If there is no player, or it is already playing, the request is still cleared
                // below without starting anything.
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                	long tempoPlay = System.currentTimeMillis();
					mediaPlayer.start();
					AppUtils.appendLog(context, "RD_1045", AudioPlayer.class.getName(), "mAudioFocus", "",
							"",
							audioFocus, null, null);
					long tempoTotalPlay = System.currentTimeMillis() - tempoPlay;
	            	// A start() call longer than 6 s is reported. It also sets feedbackLogged,
	            	// which changes how requestAudioFocus behaves in mode 2.
	            	if (tempoTotalPlay > 6000) {
	            		FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotalPlay);
						FirebaseCrashlytics.getInstance().setCustomKey("mFeedBackCMP388", RemoteConfig.mFeedBackCMP388);
	            		FirebaseCrashlytics.getInstance().setCustomKey("mAuxFeedBackCMP388", feedbackLogged);
	            		FirebaseCrashlytics.getInstance().setCustomKey("mAudioFocus", audioFocus);
						if (RemoteConfig.mFeedBackCMP388 != 0) {
							AppUtils.logError(true, new Exception("RD_1046 p11e"), context);
	            		} else {
		            		AppUtils.logError(true, new Exception("RD_1046 p11"), context);
	            		}
	            		feedbackLogged = true;
	            		AppUtils.appendLog(context, "RD_1046", AudioPlayer.class.getName(), "time ms", "ponto",
	            				null, tempoTotalPlay, "11", "");
	            	}
					try {
						// Persists that playback was running. pause() writes "false".
						settings.saveSetting(MusicDatabase.SettingKey.isLastPlaying, "true");
					} catch (Exception ex){
						AppUtils.logError(true, ex, context);
					}
                    state = PlaybackState.PLAYING;
                }
				// Cleared whether or not start() ran, so one request starts playback at most once.
				playRequested = false;
            }
        }

        // The listener hears the resulting state on every call, even when nothing changed.
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Cria o MediaPlayer, caso ainda não exista; senão, o reinicia.
     */
    private void prepareMediaPlayer() {
        // The player is static, so it is shared by every AudioPlayer instance. A new one gets its
        // listeners once, here.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            configureEqualizer(mediaPlayer.getAudioSessionId());
            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            // This requires the WAKE_LOCK permission.
            mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        } else {
        	long tempoReset = System.currentTimeMillis();
			// reset() keeps the same object and its listeners but returns it to the idle state, so
			// a new data source can be set. The session id is checked again afterwards.
			mediaPlayer.reset();
        	long tempoTotalReset = System.currentTimeMillis() - tempoReset;
        	if (tempoTotalReset > 3000) {
        		FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotalReset);
        		AppUtils.appendLog(context, "RD_1046", AudioPlayer.class.getName(), "time ms", "ponto",
        				null, tempoTotalReset, "7", "");
        	}
			configureEqualizer(mediaPlayer.getAudioSessionId());
        }
    }

    private void configureEqualizer(int audioid) {
    	// -2 in audioSessionId means no session has been attached yet, so the first call never
    	// resets the equalizer.
    	if (audioid == audioSessionId) {
    		// nada para fazer aqui
    	} else {
    		// limpo Equalizer em caso do mediaPlayer mudar
    		if (audioSessionId != -2) {
	    		// After an error the player is rebuilt, so a new session id is expected and not
	    		// reported.
	    		if (!errorOccurred) {
					FirebaseCrashlytics.getInstance().setCustomKey("audioid", audioid);
					FirebaseCrashlytics.getInstance().setCustomKey("fromOnError", errorOccurred);
					FirebaseCrashlytics.getInstance().setCustomKey("audioidold", audioSessionId);
					AppUtils.logError(true, new Exception("audiosession diferente?"), context);
	    		}
				// Effects bound to the old session are dropped before attaching to the new one.
				EqualizerController.getInstance(context).reset();
    		}
    		audioSessionId = audioid;
			EqualizerController.getInstance(context).attachSession(audioid);
			try {
				// aplica os efeitos SOMENTE se
				// IsEqualizerEnabled estiver marcado
				Boolean isEqualizerEnabled = Boolean.valueOf(settings.getSetting(MusicDatabase.SettingKey.IsEqualizerEnabled));
				// Nothing is applied unless the user setting is "true" and the controller reports
				// the equalizer as available.
				if (isEqualizerEnabled) {
        			if (!EqualizerController.getInstance(context).available) {
						return;
					}
				} else {
					return;
				}

				String SurroundLastValue;

				if (EqualizerController.getInstance(context).enabled) {
					SurroundLastValue = settings.getSetting(MusicDatabase.SettingKey.SurroundLastValue);
					// A missing or empty saved value becomes "0". Each level is then set up to
					// three times before giving up.
					if(SurroundLastValue == null || SurroundLastValue.equals("")){
						SurroundLastValue = "0"; //nao existe, desativa 
					}
					try {
						EqualizerController.getInstance(context).setVirtualizerStrength(Short.parseShort(SurroundLastValue));
					} catch (Exception e1) {
						if (EqualizerController.isReportableError(e1)) {
							AppUtils.logError(true, e1, context);
						}
						try {
							EqualizerController.getInstance(context).setVirtualizerStrength(Short.parseShort(SurroundLastValue));
						} catch (Exception e2) {
							if (EqualizerController.isReportableError(e2)) {
								AppUtils.logError(true, e2, context);
							}
							try {
								EqualizerController.getInstance(context).setVirtualizerStrength(Short.parseShort(SurroundLastValue));
							} catch (Exception e3) {
								if (EqualizerController.isReportableError(e3)) {
									AppUtils.logError(true, e3, context);
								}
							}
						}
					}
				}

				//pega o ultimo valor de BassBost usado e configura no mBassBoost, se tiver um valor 
				if (EqualizerController.getInstance(context).bassBoostAvailable) {
					String BassBostLastValue = settings.getSetting(MusicDatabase.SettingKey.BassBostLastValue);
					if(BassBostLastValue == null || BassBostLastValue.equals("")){
						BassBostLastValue = "0"; //nao existe, desativa 
					}
					try {
						EqualizerController.getInstance(context).setBassBoostStrength(Short.parseShort(BassBostLastValue));
					} catch (Exception e1) {
						if (EqualizerController.isReportableError(e1)) {
							AppUtils.logError(true, e1, context);
						}
						try {
							EqualizerController.getInstance(context).setBassBoostStrength(Short.parseShort(BassBostLastValue));
						} catch (Exception e2) {
							if (EqualizerController.isReportableError(e2)) {
								AppUtils.logError(true, e2, context);
							}
							try {
								EqualizerController.getInstance(context).setBassBoostStrength(Short.parseShort(BassBostLastValue));
							} catch (Exception e3) {
								if (EqualizerController.isReportableError(e3)) {
									AppUtils.logError(true, e3, context);
								}
							}
						}
					}
				}

				//pega o ultimo valor de PresetReverb usado e configura no mPresetReverb, se tiver um valor 
				if (EqualizerController.getInstance(context).reverbAvailable) {
					String PresetReverbLastValue = settings.getSetting(MusicDatabase.SettingKey.PresetReverb);
					if (PresetReverbLastValue == null || PresetReverbLastValue.equals("")) {
						PresetReverbLastValue = "0"; //nao existe, desativa 
					}
					try {
						EqualizerController.getInstance(context).setPresetReverb(Short.parseShort(PresetReverbLastValue));
					} catch (Exception e1) {
						if (EqualizerController.isReportableError(e1)) {
							AppUtils.logError(true, e1, context);
						}
						try {
							EqualizerController.getInstance(context).setPresetReverb(Short.parseShort(PresetReverbLastValue));
						} catch (Exception e2) {
							if (EqualizerController.isReportableError(e2)) {
								AppUtils.logError(true, e2, context);
							}
							try {
								EqualizerController.getInstance(context).setPresetReverb(Short.parseShort(PresetReverbLastValue));
							} catch (Exception e3) {
								if (EqualizerController.isReportableError(e3)) {
									AppUtils.logError(true, e3, context);
								}
							}
						}
					}
				}

				if (EqualizerController.getInstance(context).available) {
					if (EqualizerController.getInstance(context).getEqualizer() != null) {
						String LastPresetUsed = settings.getSetting(MusicDatabase.SettingKey.LastPresetUsed);
						//verifica se existe algum ja gravado
						if (LastPresetUsed == null || LastPresetUsed.equals("")) {
							LastPresetUsed = "0";
						}
						//pega a lista de presets gravados
						ArrayList<String> presets = settings.getPresetNames();
						int indexMF = presets.size();
						//indices a partir do tamanho da lista correspondem aos presets do proprio equalizador
						if (Integer.parseInt(LastPresetUsed) >= indexMF) {
							EqualizerController.getInstance(context).getEqualizer().usePreset((short) (Integer.parseInt(LastPresetUsed) - indexMF));
							if (!EqualizerController.getInstance(context).getEqualizer().getEnabled()) {
								EqualizerController.getInstance(context).getEqualizer().setEnabled(true);
							}
						} else {
							// pega as bandas gravadas do ultimo preset usado e seta nos bandlevel do equalizador
							HashMap nomesbandas = settings.getPresetValues(presets.get(Integer.parseInt(LastPresetUsed)));
							//se as bandas forem nulas ou tiver soh uma banda com valor zero, zera todas as bandas
							if (nomesbandas == null || (nomesbandas.size() == 1 && ((String) nomesbandas.get(0)).equals("0"))) {
								for (short i = 0; i < EqualizerController.getInstance(context).getBandCount(); i++) {
									try {
										EqualizerController.getInstance(context).getEqualizer().setBandLevel(i, (short) 0);
									} catch (Exception e1) {
										try {
											EqualizerController.getInstance(context).getEqualizer().setBandLevel(i, (short) 0);
										} catch (Exception e2) {
											try {
												EqualizerController.getInstance(context).getEqualizer().setBandLevel(i, (short) 0);
											} catch (Exception e3) {
												// ignora
											}
										}
									}
								}

								// verifico se as bandas estao ativas, se nao estiver ativar
								if (!EqualizerController.getInstance(context).getEqualizer().getEnabled()) {
									EqualizerController.getInstance(context).getEqualizer().setEnabled(true);
								}

							} else {
								for (int i = 0; i < EqualizerController.getInstance(context).getBandCount(); i++) {

									// Bands are looked up by Integer key 0..n-1 in the saved map.
									String band = (String) nomesbandas.get(i);

									// banda sem valor: registra e usa zero
									if (band == null || band.equals("")) {
										AppUtils.logError(true, new Exception("My: Analisys"), context);
										band = "0";
									}

									// pega o nivel que eu configurei
									String valorbanda = band;
									// pega o nivel minimo da faixa de niveis das bandas
									String minval = String.valueOf(EqualizerController.getInstance(context).getBandRange()[0]);
									//cria o valor da banda baseado no intervalo configurado do usuario
									short bandLevel = (short) (Integer.parseInt(valorbanda) + Integer.parseInt(minval));
									//seta o valor na banda
									try {
										EqualizerController.getInstance(context).getEqualizer().setBandLevel((short) i, bandLevel);
									} catch (Exception e1) {
										try {
											EqualizerController.getInstance(context).getEqualizer().setBandLevel((short) i, bandLevel);
										} catch (Exception e2) {
											try {
												EqualizerController.getInstance(context).getEqualizer().setBandLevel((short) i, bandLevel);
											} catch (Exception e3) {
												// ignora
											}
										}
									}
								}
								// verifico se as bandas estao ativas, se nao estiver ativar
								if (!EqualizerController.getInstance(context).getEqualizer().getEnabled()) {
									EqualizerController.getInstance(context).getEqualizer().setEnabled(true);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				// Exceptions with a null message, and effect parameter errors, are dropped without
				// logging.
				if (e.getMessage() != null && !e.getMessage().contains("AudioEffect: set/get parameter error")) {
					AppUtils.logError(true, e, context);
				}
			}
		}

    }

    /**
     * Indica se há reprodução em andamento ou uma reprodução pedida.
     *
     * @return <c>true</c> se o serviço está tocando ou foi pedido a tocar;
     *         <c>false</c> caso contrário.
     */
    public static boolean isPlaybackActive() {
        // Also true while a play request is pending without focus, not only while audio is
        // actually running.
        return playRequested || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /**
     * Libera o MediaPlayer atual, se necessário.
     * @param releaseAll Indica se o objeto mediaplayer deve ser realmente destruído.
     * @param releaseAudioFocus Indica se o foco de áudio deve ser abandonado, se aplicável.
     * @param releaseAuxFocus Indica se o foco de áudio deve ser abandonado ao destruir o mediaplayer.
     */
	private void releasePlayer(boolean releaseAll, boolean releaseAudioFocus, String functionNameForLog, boolean releaseAuxFocus) {
    	// tenta registrar o estado antes da chamada de liberação do MediaPlayer
        try {
        	AppUtils.appendLog(context, "RD_1041", AudioPlayer.class.getName(), "releaseMediaPlayer",
					"releaseAudioFocus", "functionNameForLog",
        			releaseAll, releaseAudioFocus, functionNameForLog);
        } catch (Exception ex) {
            // Ignora erros de logging do estado de liberação do player.
        }
        // With releaseAll false, the player and state are kept and only focus may be given up.
        if (releaseAll) {
            if (mediaPlayer != null) {

                // Listeners are detached first, so the discarded player cannot call back into this
                // object during reset or release.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);

				long tempoReset = System.currentTimeMillis();
				mediaPlayer.reset();
            	long tempoTotalReset = System.currentTimeMillis() - tempoReset;
            	if (tempoTotalReset > 3000) {
            		FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotalReset);
            		AppUtils.appendLog(context, "RD_1046", AudioPlayer.class.getName(), "time ms", "ponto",
            				null, tempoTotalReset, "8", "");
            	}

				long tempoRelease = System.currentTimeMillis();
				mediaPlayer.release();
            	long tempoTotalRelease = System.currentTimeMillis() - tempoRelease;
            	if (tempoTotalRelease > 3000) {
            		FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotalRelease);
            		AppUtils.appendLog(context, "RD_1046", AudioPlayer.class.getName(), "time ms", "ponto",
            				null, tempoTotalRelease, "9", "");
            	}
                mediaPlayer = null;

                // This abandons focus whatever the recorded focus is, and logs only when the
                // system refuses.
                if (releaseAuxFocus) {
                    if (audioManager.abandonAudioFocus(this) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        				AppUtils.appendLog(context, "RD_1074", "", "", "", "", null, null, null);
                    }
					audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
                }

				state = PlaybackState.STOPPED;
            }
		}

        // Only full FOCUS is abandoned here. A ducking state is left as recorded.
        if (releaseAudioFocus) {
        	if (audioFocus == AudioFocus.FOCUS && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){ 
        			audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
        	}
        }
    }

    /**
     * Solicita o foco de áudio do serviço.
     */
    private void requestAudioFocus() {
    	// In mode 1, or in mode 2 after a slow start has been logged, focus is requested every
    	// time, and a refusal records no focus. Otherwise it is requested only when not already
    	// held, and a refusal keeps the previous value.
    	if (RemoteConfig.mFeedBackCMP388 == 1 || (RemoteConfig.mFeedBackCMP388 == 2 && feedbackLogged)) 
    	{
    		if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
    			audioFocus = AudioFocus.FOCUS;
    		} else {
    			audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
    		}
    	} else {
    		if (audioFocus != AudioFocus.FOCUS) {
    			if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
    				audioFocus = AudioFocus.FOCUS;
    			}
    		}
    	}
    }

    /**
     * Does nothing without a player. The flag lets onSeekComplete tell this seek apart from
     * others.
     */
    public void seekTo(int position, String LineFromInput) {
        if (mediaPlayer != null) {
			seekRequested = true;

			AppUtils.appendLog(context, "RD_1043", AudioPlayer.class.getName(), "position", "functionNameForLog",
					"", position, LineFromInput, null);
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * The equalizer is reset before the player is released and focus abandoned.
     */
    public void stop() {
        // finaliza a música

    	EqualizerController.getInstance(context).reset();

        // liberar (e descartar) tudo
        releasePlayer(true, true, "disparaFinalizeAll", true);
    }

    /**
     * Pausa o MediaPlayer atual.
     */
    public void pause() {


		// Written even when the call has no effect on the player.
		try {
			settings.saveSetting(MusicDatabase.SettingKey.isLastPlaying, "false");
		} catch (Exception ex){
			AppUtils.logError(true, ex, context);
		}
    	// STOPPED and PREPARING only re-announce the current state.
    	if (state != PlaybackState.STOPPED && state != PlaybackState.PREPARING) {

        	if (state == PlaybackState.PLAYING && mediaPlayer != null) {
        		if (mediaPlayer.isPlaying()) {
        			long tempoPause = System.currentTimeMillis();
        			mediaPlayer.pause();
	            	long tempoTotalPause = System.currentTimeMillis() - tempoPause;
	            	if (tempoTotalPause > 3000) {
	            		FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotalPause);
	            		AppUtils.appendLog(context, "RD_1046", AudioPlayer.class.getName(), "time ms", "ponto",
	            				null, tempoTotalPause, "4", "");
	            	}
	                listener.onPositionChanged(getPosition());
        		}
        	}
        	state = PlaybackState.PAUSED;
        	
            if (listener != null) {
                listener.onStateChanged(state);
            }
        		
        	// libera apenas o foco de audio, mantendo o mediaPlayer
        	releasePlayer(false, true, "disparaPause", false);
        } else {
            if (listener != null) {
                listener.onStateChanged(state);
            }
		}
	}

	public int getPosition() {
		return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public int getState() {
		return state;
	}

	/**
	 * True only for a player in PAUSED or PLAYING, or in another state set through setState.
	 */
	public boolean isLoaded() {
		return ((getMediaPlayer() != null)
				&& (getState() != PlaybackState.STOPPED) && (getState() != PlaybackState.ERROR) &&
                (getState() != PlaybackState.PREPARING));
	}

	/**
	 * Synchronized so that concurrent loads cannot interleave the reset, setDataSource and prepare
	 * of the shared player.
	 */
	public synchronized void load(String item, LoadMode loadOptions, int SeekToPosition) {
        // The report needs both conditions: a previous load still unanswered after 15 s, and a
        // remote token containing "Sem Result".
        if(loadStartTime != -1) {
            // carregamento anterior sem resultado por mais de 15 segundos
            if ((((System.currentTimeMillis() - loadStartTime) > (15 * 1000))) && (RemoteConfig.contextToken != null
                    && !RemoteConfig.contextToken.equals("") && RemoteConfig.contextToken.contains("Sem Result"))) {
                try {
                    FirebaseCrashlytics.getInstance().setCustomKey("url_item", item);
					FirebaseCrashlytics.getInstance().setCustomKey("loadOptions", loadOptions.toString());
					FirebaseCrashlytics.getInstance().setCustomKey("SeekToPosition", String.valueOf(SeekToPosition));

                    MediaPlayer iaFaz = getMediaPlayer();
                    if (iaFaz != null) {
                        FirebaseCrashlytics.getInstance().setCustomKey("mMediaPlayer", iaFaz.toString());
                    } else {
                        FirebaseCrashlytics.getInstance().setCustomKey("mMediaPlayer_null", iaFaz == null);
                    }
                    AppUtils.appendLog(context, "Play Sem Result", AudioPlayer.class.getName(), "url_item", "time",
							"", item, System.currentTimeMillis() - loadStartTime, null);
					AppUtils.logError(true, new Exception("Play Sem Result"), context);
                } catch (Exception ignored) {
					AppUtils.logError(true, ignored, context);
                }
            }
        }

		playerInfo = "";
        currentUrl = item;
        AppUtils.appendLog(context, "RD_1039", AudioPlayer.class.getName(), "url_item", "", "", item, null, null);
        // currentUrl is already updated even when this early return keeps the current song
        // playing.
        if (loadOptions == LoadMode.ResumePlayback) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return;
            }
        }

        autoPlay = (loadOptions == LoadMode.ResumePlayback || loadOptions == LoadMode.LoadAndPlay);
        
        // Focus is requested before deciding on playback, so applyFocusState sees the fresh value.
        requestAudioFocus();

        boolean oloco = false;
        if (loadOptions == LoadMode.JustLoad) {
            playRequested = false;

            // sinaliza o início do carregamento
            if (SeekToPosition == -1) {
                listener.onPositionChanged(0);
            }
			oloco = true;
		} else if (loadOptions == LoadMode.LoadAndPlay) {
            // logo após o onPrepared esta flag indicará que devemos iniciar a reprodução.
            playRequested = true;

            // sinaliza o início do carregamento
            if (SeekToPosition == -1) {
                listener.onPositionChanged(0);
            }
			oloco = true;
		} else if (loadOptions == LoadMode.ResumePlayback) {
                playRequested = true;
        }
        
        // Only ResumePlayback on a PAUSED player takes this path. A playback request set above
        // starts immediately if focus allows.
        if (state == PlaybackState.PAUSED && !oloco && mediaPlayer != null) {
            applyFocusState();
        } else {
            state = PlaybackState.STOPPED;
            seekAfterPrepare = false;
            ((MusicService)context).creationTime = System.currentTimeMillis();
            // Both flags are false, so only the logging inside runs. prepareMediaPlayer does the
            // reset.
            releasePlayer(false, false, "RD_1039", false);

            Boolean usouFileInputStream = false;
            boolean setDataSourceOk = false;
            String canReadFileInputStream = "";
            try {

                prepareMediaPlayer();
                loadStartTime = System.currentTimeMillis();

                // set the source of the media player        	
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                if (item != null && item.startsWith("content://")) {
					long tempoSetDataSource = System.currentTimeMillis();
					mediaPlayer.setDataSource(context, Uri.parse(item));
	            	long tempoTotalSetDataSource = System.currentTimeMillis() - tempoSetDataSource;
	            	if (tempoTotalSetDataSource > 3000) {
	            		FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotalSetDataSource);
	            		AppUtils.appendLog(context, "RD_1046", AudioPlayer.class.getName(), "time ms", "ponto",
	            				null, tempoTotalSetDataSource, "1", "");
	            	}
					FirebaseCrashlytics.getInstance().setCustomKey("path", item);
					AppUtils.logError(true, new Exception("content on playback"), context);
                } else {
                    try {
						long tempoSetDataSource = System.currentTimeMillis();
						mediaPlayer.setDataSource(item);  
		            	long tempoTotalSetDataSource = System.currentTimeMillis() - tempoSetDataSource;
		            	if (tempoTotalSetDataSource > 3000) {
		            		FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotalSetDataSource);
		            		AppUtils.appendLog(context, "RD_1046", AudioPlayer.class.getName(), "time ms", "ponto",
		            				null, tempoTotalSetDataSource, "2", "");
		            	}
                    } catch (IOException e) {
                        // Verificar se existe ou se pode le
                        File CheckFile = new File(item);
                        String Feedback = "";
                        if (CheckFile.exists()) {
                            Feedback += "existe,";
                        } else {
                            Feedback += "nao existe,";
                        }
                        if (CheckFile.canRead()) {
                            Feedback += " pode le";
                        } else {
                            Feedback += " nao le";
                        }
                        usouFileInputStream = true;
                        canReadFileInputStream = Feedback;
                        // tenta novamente pelo descritor do arquivo
                        FileInputStream fis = new FileInputStream(item);
                        try {
							long tempoSetDataSource = System.currentTimeMillis();
							mediaPlayer.setDataSource(fis.getFD());
			            	long tempoTotalSetDataSource = System.currentTimeMillis() - tempoSetDataSource;
			            	if (tempoTotalSetDataSource > 3000) {
			            		FirebaseCrashlytics.getInstance().setCustomKey("time ms", tempoTotalSetDataSource);
			            		AppUtils.appendLog(context, "RD_1046", AudioPlayer.class.getName(), "time ms", "ponto",
			            				null, tempoTotalSetDataSource, "3", "");
			            	}
                        } finally {
                            fis.close();
                        }
                    }
                }

				// Both 0 and -1 mean no seek. -2 is passed on so onPrepared can seek near the end.
				if (SeekToPosition != -1 && SeekToPosition != 0) {
					pendingSeek = SeekToPosition;
				} else {
					pendingSeek = -1;
				}

				// Restored before prepareAsync, so asynchronous prepare errors reach onError.
				mediaPlayer.setOnErrorListener(this);

				// Exceptions after this point, from prepareAsync, are only logged. The listener is
				// not told, and loadStartTime stays set.
				setDataSourceOk = true;

				AppUtils.appendLog(context, "RD_1040", AudioPlayer.class.getName(), "url_item", "", "", item, null, null);

				mediaPlayer.prepareAsync(); // preparar async para não bloquear a IGU
                
            } catch (Exception ex) {
				// Expected file access failures, and exceptions with a null message, are not
				// logged.
				if (ex.getMessage() != null) {
					// ignora os erros esperados de acesso ao arquivo
					if (!ex.getMessage().contains("setDataSourceFD failed")
							&& !ex.getMessage().contains("uriString") && !ex.getMessage().contains("No such file or directory")
							&& !ex.getMessage().contains("Transport endpoint is not connected")
							&& (!ex.getClass().getName().equals(FileNotFoundException.class.getName())
									|| (ex.getClass().getName().equals(FileNotFoundException.class.getName())
											&& ex.getMessage().contains("(Too many open files)"))) &&
							!(ex.getCause() instanceof IOException) && !ex.getMessage().contains("Permission denied")) {
                        FirebaseCrashlytics.getInstance().setCustomKey("IsUsedFileInputStream", usouFileInputStream);
						FirebaseCrashlytics.getInstance().setCustomKey("path", item);
                        FirebaseCrashlytics.getInstance().setCustomKey("canReadFileInputStream", canReadFileInputStream);
                		AppUtils.logError(true, ex, context);
                	}
                }
                
                // notifica apenas se a fonte de dados nao foi configurada
                if (listener != null && !setDataSourceOk) {
                	loadStartTime = -1;
                	listener.onError(ex.getMessage(), autoPlay, PlayerListener.ErrorSource.OnFindFile);
                }
            }              
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Called by AudioManager on audio focus changes. Updates the current focus
     * and applies it to the player.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    	try {
			AppUtils.appendLog(context, "onFocusChange", AudioPlayer.class.getName(), "focusChange", "", "",
					focusChange, null, null);
        } catch (Exception e) {
        	// Ignora erros de logging da mudança de foco.
        }

		// Other change codes leave audioFocus as it was, but still reapply the focus state below.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
        	// perdeu o foco por um período indeterminado de tempo
			audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        	// perdeu o foco temporariamente
        	audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			// pode continuar tocando em volume baixo
			audioFocus = AudioFocus.NO_FOCUS_CAN_DUCK;
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			audioFocus = AudioFocus.FOCUS;
        }
        
        // perdeu o foco enquanto tocava: volta a tocar quando recuperar o foco
    	if ((focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    			&& state == PlaybackState.PLAYING) {
			playRequested = true;
        }

        applyFocusState();
        
    }

    /**
     * Called by MediaPlayer when an audio file finishes playing.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
    }

    /**
     * Called by MediaPlayer to indicate an asynchronous error.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
		loadStartTime = -1;
		errorOccurred = true;

		// These are MEDIA_ERROR_UNKNOWN (1) and MEDIA_ERROR_SERVER_DIED (100); they also give up
		// full focus. In every case the player is destroyed, so the next load creates a new one.
		if (what == 100 || what == 1) {
			releasePlayer(true, true, "onError", false);
		} else {
			releasePlayer(true, false, "onError", false);
		}

        if (listener != null) {
			String errorMessage = "What: " + what + " (extra: " + extra + ")";
			listener.onError(errorMessage, autoPlay, PlayerListener.ErrorSource.OnPlay);
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion.
		return true;
	}

	/**
	 * Called when media player is done preparing.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {

		AppUtils.appendLog(context, "RD_1042", AudioPlayer.class.getName(), "", "", "",
				null, null, null);

		try {
			playerInfo = player.toString();
		} catch (Exception e) {
			AppUtils.logError(true, e, context);
		}


		loadStartTime = -1;
		// With a pending seek, finishPreparing waits for onSeekComplete, so the listener is told
		// "prepared" only at the target position.
		if (pendingSeek != -1) {
			seekAfterPrepare = true;
			if (pendingSeek == -2) {
				// Continuar na música -> realiza seek até (end - 5 segundos)
				int pos = mediaPlayer.getDuration() - 5000;
				if (pos == -1 || pos < 0) {
					pos = 0;
				}
				seekTo(pos, "onPrepared");
            } else {
				// Seek até a posição pendente (em ms)
				seekTo(pendingSeek, "onPrepared");
            }
			// Cleared so that a repeated onPrepared does not seek again.
			pendingSeek = -1; // caso seja chamado novamente
        } else {
			finishPreparing();
		}
    }

	@Override
	public void onSeekComplete(MediaPlayer mp) {

    	//processa apenas seekRequested == true
    	if (seekIgnored && seekRequested) {
            seekIgnored = false;
            seekRequested = false;
            return;
        } else if (!seekRequested) {
        	return;
        }
    	
        seekRequested = false;
        
        // Dispara evento de seek global
        listener.onPositionChanged(mp.getCurrentPosition());

        if (seekAfterPrepare) {
            seekAfterPrepare = false;
            finishPreparing();
		}

		// onPositionChanged above is called without a null check, unlike onSeekFinished here.
		if(listener != null) {
			listener.onSeekFinished();
		}
    }

	/**
	 * Integer codes passed to PlayerListener.onStateChanged. Only STOPPED, PAUSED and PLAYING are
	 * assigned in this class; others come only through setState.
	 */
	static final class PlaybackState {

		/**
		 * Playback not initialized
		 */
		static final int STOPPED = 0;

		static final int PREPARING = 0x07;
		/**
		 * Prepared, but not playing
		 */
		static final int PAUSED = 0x02;
		/**
		 * Player is playing the file 
		 */
		static final int PLAYING = 0x03;

		static final int ERROR = 0x08;

	}

	/**
	 * Internal focus codes. The AudioManager change codes are mapped onto these in
	 * onAudioFocusChange.
	 */
	static final class AudioFocus {
		/** We have audio focus. */
		static final int FOCUS = 0x02;

		/** No audio focus; playback is not allowed. */
		static final int NO_FOCUS_NO_DUCK = 0x00;

		/** No full audio focus, but playing at low volume (ducking) is allowed. */
		static final int NO_FOCUS_CAN_DUCK = 0x01;
	}
}
