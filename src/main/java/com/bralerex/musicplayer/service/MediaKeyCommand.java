package com.bralerex.musicplayer.service;

//arg codes for media key event commands
public enum MediaKeyCommand {
    CMDSTOP,
    CMDTOGGLEPAUSE,
    CMDNEXT,
    CMDPREVIOUS,
    CMDPAUSE,
    CMDPLAY,

}
