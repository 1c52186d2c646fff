package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

/**
 * How audio is played. Only streaming exists.
 */
public enum PlayerType {
    STREAM
}
