package com.quanenia.minininjasmobile;

import android.content.res.AssetManager;

/**
 * The engine's MP3 player: the origin of an AsyncMediaPlayer, which plays from the assets
 * taken here from the activity.
 */
public class KandMP3 {

    /** Set by KandActivity when it is created. */
    public static KandActivity activity;
    /** The activity's assets, read by AsyncMediaPlayer. */
    public static AssetManager asset;

    public KandMP3() {
        asset = activity.getAssets();
    }
}
