package com.bralerex.musicplayer.service;

//possible repeat modes for players when a playlist is set
public enum RepeatMode {

    REPEAT_NONE,
    REPEAT_ALL,
    REPEAT_CURRENT,

}
