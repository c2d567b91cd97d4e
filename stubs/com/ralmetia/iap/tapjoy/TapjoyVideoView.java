/*
 * Stand-in for the Tapjoy SDK's video offer activity (the SDK is not part of this project): with
 * just the members the library's Video* and RewardGrantTask helpers use. It plays the offer's video
 * (intent extras "offerId", "videoPath"), shows the seconds left each second, asks before leaving
 * early (back key), and tracks the offer's reward once when the video completes.
 */
package com.ralmetia.iap.tapjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralmetia.iap.RewardGrantTask;
import com.ralmetia.iap.VideoCancelListener;
import com.ralmetia.iap.VideoCountdownTask;
import com.ralmetia.iap.VideoFinishListener;
import com.ralmetia.iap.VideoProgressTimerTask;

import java.util.Timer;

public class TapjoyVideoView extends Activity {

    private static TapjoyVideoView current;
    public Handler countdownHandler = new Handler();
    public Runnable countdownUpdate = new VideoCountdownTask(this);
    public String offerId;
    private VideoView video;
    private TextView countdown;
    private int pausedAt;
    private boolean rewarded;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        offerId = getIntent().getStringExtra("offerId");
        video = new VideoView(this);
        countdown = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(countdown);
        layout.addView(video);
        setContentView(layout);
        video.setOnCompletionListener(player -> {
            timer.cancel();
            new RewardGrantTask(this).run();
        });
        video.setVideoPath(getIntent().getStringExtra("videoPath"));
        video.start();
        startCountdown(this);
    }

    @Override
    public void onBackPressed() {
        pausedAt = video.getCurrentPosition();
        video.pause();
        timer.cancel();
        new AlertDialog.Builder(this).setMessage("Leave the video without the reward?")
                .setPositiveButton("Leave", new VideoFinishListener(this))
                .setOnCancelListener(new VideoCancelListener(this)).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    public static VideoView getVideo(TapjoyVideoView view) {
        return view.video;
    }

    /** Where the video was paused. */
    public static int getPausedAt(TapjoyVideoView view) {
        return view.pausedAt;
    }

    /** (Re)starts the once-a-second countdown. */
    public static void startCountdown(TapjoyVideoView view) {
        view.timer = new Timer(true);
        view.timer.schedule(new VideoProgressTimerTask(view, (byte) 0), 0, 1000);
    }

    public static TextView getCountdownView(TapjoyVideoView view) {
        return view.countdown;
    }

    /** Seconds left. */
    public static int getSecondsLeft(TapjoyVideoView view) {
        return (view.video.getDuration() - view.video.getCurrentPosition()) / 1000;
    }

    /** True the first time only: the reward is granted once. */
    public static boolean claimReward(TapjoyVideoView view) {
        boolean first = !view.rewarded;
        view.rewarded = true;
        return first;
    }

    public static TapjoyVideoView getCurrent() {
        return current;
    }
}
