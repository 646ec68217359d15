/*
 * Maps each broadcast action string the player service sends or accepts to an IntentAction
 * constant, and names the keys used for intent extras. Each IntentAction constant overrides
 * toString to return its action string, so code that builds intents or intent filters takes the
 * string from toString(), not name(). findByAction goes the other way: it scans the constants in
 * declaration order and returns the one whose string equals the given action, or null. The class
 * is abstract and holds only nested enums and a static method, so it is used through its types and
 * never instantiated.
 */
package com.lorverix.musicplayer.service;

public abstract class BroadcastRegistry {


    /**
     * Every constant has its own class body overriding toString, so a constant's getClass() is an
     * anonymous subclass rather than IntentAction itself; getDeclaringClass() gives IntentAction
     * when comparing types.
     */
    public enum IntentAction {

        /**Resposta_BroadCast*/
        Resposta_BroadCast_GetPlayList() {
            // The action text lives only in toString, so
            // IntentAction.valueOf("com.example.musicplayer.res1") throws IllegalArgumentException
            // because valueOf matches name(); incoming action strings have to go through
            // findByAction.
            @Override
            public String toString() {
                return "com.example.musicplayer.res1";
            }
        },

        Resposta_BroadCastCurrentItemData() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res2";
            }
        },

        Resposta_BroadCastLoopChange() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res4";
            }
        },

        Resposta_BroadCastLoopGetStatus() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res5";
            }
        },

        Resposta_BroadCastShuffleChange() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res6";
            }
        },

        Resposta_BroadCastShuffleGetStatus() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res7";
            }
        },

        Resposta_BroadCastMetadataUpdate() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res8";
            }
        },

        Resposta_BroadCastEqualizerData() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res9";
            }
        },

        Resposta_BroadCastSeekToCompleted() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res10";
            }
        },

        Resposta_BroadCastInformaPlaylistIni() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res11";
            }
        },

        Resposta_BroadCastInformaPlaylistEnd() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res12";
            }
        },

        /**
         * A new constant needs an action string that no other constant uses, because findByAction
         * returns the first match in declaration order and would never reach a later duplicate.
         */
        Resposta_BroadCastErrorMessage() {
            @Override
            public String toString() {
                return "com.example.musicplayer.res13";
            }
        },

        /**Entrada_BroadComand*/
        Entrada_BroadComandPlayPause() {
            // Request constants carry "req" strings numbered 1 to 30 in declaration order, a
            // sequence separate from the "res" strings above, so a request and a response with the
            // same number never share an action.
            @Override
            public String toString() {
                return "com.example.musicplayer.req1";
            }
        },

        Entrada_BroadComand_Get_CurrentItem() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req2";
            }
        },

        Entrada_BroadComandOnlyPause() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req3";
            }
        },

        Entrada_BroadComandOnlyPlay() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req4";
            }
        },

        Entrada_BroadComandSkipToNext() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req5";
            }
        },

        Entrada_BroadComandSkipToPrevious() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req6";
            }
        },

        Entrada_BroadComand_Metadata_Update() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req7";
            }
        },

        Entrada_BroadComand_Get_Loop_State() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req8";
            }
        },

        Entrada_BroadComand_Get_Shuffle_State() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req9";
            }
        },

        Entrada_BroadComand_New_Playlist() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req10";
            }
        },

        Entrada_BroadComand_UpdateLoop() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req11";
            }
        },
        Entrada_BroadComand_UpdateShuffle() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req12";
            }
        },

        Entrada_BroadComand_SeekTo() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req13";
            }
        },

        Entrada_BroadComand_DeleteCurrentFile() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req14";
            }
        },

        Entrada_BroadComandSkipToPreviousForce() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req15";
            }
        },

        Entrada_BroadComandChangeColorNotification() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req16";
            }
        },

        Entrada_BroadComandRemoveNotification() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req17";
            }
        }, Entrada_BroadComandPlaylistFromListPlayingDoPlay() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req18";
            }
        }, Entrada_BroadComandPlaylistFromListPlayingNotPlay() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req19";
            }
        },

        Entrada_BroadComand_GetPlaylist() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req20";
            }
        },
        Entrada_BroadComand_GetEqualizer() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req21";
            }
        },

        Entrada_BroadComand_AddToQueue() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req22";
            }
        },

        Entrada_BroadComand_SetCountDownTimer() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req23";
            }
        },

        Entrada_BroadComand_AndroidActionMediaButton() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req24";
            }
        },

        Entrada_BroadComand_FastRewind() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req25";
            }
        },

        Entrada_BroadComand_FastFoward() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req26";
            }
        },

        /**
         * The four OnlyNotification constants (req27 to req30) are actions distinct from
         * OnlyPause, OnlyPlay, SkipToNext and SkipToPrevious (req3 to req6), and an IntentFilter
         * matches action strings exactly, so a receiver has to list each one it wants.
         */
        Entrada_BroadComandOnlyPauseOnlyNotification() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req27";
            }
        },

        Entrada_BroadComandOnlyPlayOnlyNotification() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req28";
            }
        },

        Entrada_BroadComandSkipToNextOnlyNotification() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req29";
            }
        },

        Entrada_BroadComandSkipToPreviousOnlyNotification() {
            @Override
            public String toString() {
                return "com.example.musicplayer.req30";
            }
        },

        /**Widget Events*/
        Widget_Internal_Favorite() {
            // Widget constants use their own "wid" strings 1 to 5, and findByAction returns them
            // as well, so code switching on its result sees them alongside the request and
            // response constants.
            @Override
            public String toString() {
                return "com.example.musicplayer.wid1";
            }
        },
        Widget_Internal_Previus() {
            @Override
            public String toString() {
                return "com.example.musicplayer.wid2";
            }
        },
        Widget_Internal_Next() {
            @Override
            public String toString() {
                return "com.example.musicplayer.wid3";
            }
        },
        Widget_Internal_PlayPause() {
            @Override
            public String toString() {
                return "com.example.musicplayer.wid4";
            }
        },
        Widget_Internal_Shuffle() {
            @Override
            public String toString() {
                return "com.example.musicplayer.wid5";
            }


        }
    }

    /**
     * These constants override nothing, so name() and toString() both give the identifier itself,
     * for example ExtraKey.Duration.toString() is "Duration".
     */
    public enum ExtraKey {
        ArtistName,
        NameAlbum,
        Duration,
        MediaURL,
        Title,
        AlbumID,
        ArtistID,
        IDMusic,
        LoopState,
        ShuffleState,
        PositionForSeekBar,
        AudioSession,
        CompletePlaylist,
        PlaybackObj_StateCompatInt,
        PlaybackObj_getPositionLong,
        PlaybackObj_getLastPositionUpdateTimeLong,
        PlaybackObj_getPlaybackSpeedFloat,
        isNoMusicInService,
        URL_File_Open_Explorer

    }

    /**
     * Reverse lookup from an action string: findByAction("com.example.musicplayer.req1") returns
     * Entrada_BroadComandPlayPause after checking the twelve response constants declared before
     * it, and findByAction("com.example.musicplayer.res3") returns null because no constant uses
     * that string.
     */
    public static IntentAction findByAction(String action) {
        for (int i = 0; i < IntentAction.values().length; i++) {
            // Comparison is exact and case-sensitive through String.equals, and calling it on the
            // argument means a null action throws NullPointerException instead of returning null.
            if (action.equals(IntentAction.values()[i].toString())) {
                return IntentAction.values()[i];
            }
        }
        // null is the only signal that the action belongs to none of the constants, so callers
        // must check the result before switching on it, since a switch on a null enum throws
        // NullPointerException.
        return null;
    }

}
