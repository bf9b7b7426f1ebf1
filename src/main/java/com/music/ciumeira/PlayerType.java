package com.music.ciumeira;

/** How the player gets its audio; the screens read it in onStart. */
public enum PlayerType { STREAM }
