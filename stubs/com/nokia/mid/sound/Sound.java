package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which no registry serves: it takes the tune and
 * the play call; no sound is made here.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
