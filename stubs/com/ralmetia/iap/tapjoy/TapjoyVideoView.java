/*
 * Stand-in for the Tapjoy SDK's video offer activity (the SDK is not part of this project).
 */
package com.ralmetia.iap.tapjoy;

import android.app.Activity;
import android.os.Handler;
import android.widget.TextView;
import android.widget.VideoView;

public class TapjoyVideoView extends Activity {

    public Handler a_15;
    public Runnable a_16;
    public String offerId;

    public static VideoView a_5(TapjoyVideoView view) {
        return null;
    }

    public static int b(TapjoyVideoView view) {
        return 0;
    }

    public static void c(TapjoyVideoView view) {
    }

    public static TextView a_4(TapjoyVideoView view) {
        return null;
    }

    public static int a(TapjoyVideoView view) {
        return 0;
    }

    public static boolean b_4(TapjoyVideoView view) {
        return false;
    }

    public static TapjoyVideoView a() {
        return null;
    }
}
