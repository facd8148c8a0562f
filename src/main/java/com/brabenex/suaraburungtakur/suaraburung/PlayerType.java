package com.brabenex.suaraburungtakur.suaraburung;

/** How a track is played; stored by name under the DEFAULT_PLAY_MODE preference. */
public enum PlayerType {
    STREAM
}
