package com.bralerex.musicplayer.service;

//strings for all possible intent actions with descriptive names in the enum type
public enum PlaybackAction {
    ACTION_CLOSE("stop"),
    ACTION_PLAY_PAUSE("play_pause"),
    ACTION_NEXT("next"),
    ACTION_PREVIOUS("previous");

    public final String intentAction;
    private PlaybackAction(String intentString) {
        this.intentAction = intentString;
    }

}
