/*
 * Stand-in for the Amobee ad SDK's banner view (outside code, not part of this project): an
 * empty frame where a banner would show; no ad ever arrives here.
 */
package com.amobee.adsdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AmobeeAdPlaceholder extends FrameLayout {

    public AmobeeAdPlaceholder(Context context) {
        super(context);
    }
}
