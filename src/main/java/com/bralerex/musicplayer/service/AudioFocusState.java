package com.bralerex.musicplayer.service;

//states for media audiofocus,as an enum for further reference and handling
public enum AudioFocusState {

    AUDIOFOCUS_LOSS,
    AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
    AUDIOFOCUS_LOSS_TRANSIENT,
    AUDIOFOCUS_GAIN,

}
