package com.bralerex.musicplayer.service;

/**
 * Player states; RELEASE also stands for having no player at all.
 */
public enum PlayerState {

    IDLE, //when initialized and reset()
    RELEASE,
    ERROR,
    INITIALIZED, //before prepare()
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    COMPLETED
}
