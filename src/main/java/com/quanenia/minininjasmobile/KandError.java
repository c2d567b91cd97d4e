package com.quanenia.minininjasmobile;

/**
 * An error of the game; the activity holds the last one in KandActivity.error.
 */
public class KandError {
}
