/*
 * The app's start in its host, Robolectric, which plays Android's part: it grants the manifest's
 * permissions as an installer does, binds the Play billing stand-in for its action, starts the
 * payment server stand-in on loopback and gives it to the payment library, then starts the
 * launcher activity from the manifest's launcher intent. While the app runs it starts the
 * activities that the app starts for a result and hands their results back. When the screen has
 * settled it prints the texts on it and writes a PNG of it to target/screen.png.
 * Run after the build: mvn -B -q test -Dtest=AppStart
 */
package com.quanenia.minininjasmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.cyreria.androidwrapper.scheme.odp_lib_koozac.ODPLIB;
import com.ralmetia.iap.MCloudContent;
import com.ralmetia.iap.server.PaymentServer;

import java.io.FileOutputStream;
import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode makes Canvas drawing render pixels, which the PNG written by show relies
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Stack of running activities with the top first: launch pushes, and the loop in start pops
     * finished ones and treats the top as the one on screen.
     */
    private final ArrayDeque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Reads every permission the manifest requests and grants them all up front.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Binding an intent with the billing action and the Play package then yields this local
        // MarketBillingService instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(MarketBillingService.BIND_ACTION).setPackage(MarketBillingService.PLAY_PACKAGE),
                new ComponentName(MarketBillingService.PLAY_PACKAGE, MarketBillingService.class.getName()),
                new MarketBillingService(app));
        PaymentServer server = new PaymentServer(ODPLIB.DEMO_LID, ODPLIB.DEMO_LID, ODPLIB.UNLOCK_LID);
        MCloudContent.setServer(server.start());

        launch(pm.getLaunchIntentForPackage(app.getPackageName()));
        // The loop ends after 3 seconds with nothing to do or 30 seconds in all; quietSince resets
        // only when an activity is launched or a finished one hands back its result.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = activities.peek().get();
            // An activity the top one started for a result is built and pushed; one intent is
            // taken per round.
            IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                launch(next.intent);
            } else if (top.isFinishing() && activities.size() > 1) {
                // The finished activity is paused and its result code and intent are delivered to
                // the one below, which restarts and resumes before the finished one is stopped and
                // destroyed.
                ActivityController<? extends Activity> finished = activities.pop().pause();
                shadowOf(activities.peek().get()).receiveResult(top.getIntent(),
                        shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                activities.peek().restart().resume();
                finished.stop().destroy();
            } else {
                // Nothing happened this round, so the reset is skipped and the quiet time keeps
                // growing.
                Thread.sleep(50);
                continue;
            }
            quietSince = System.currentTimeMillis();
        }
        shadowOf(Looper.getMainLooper()).idle();
        show(activities.peek().get());
        server.stop();
    }

    private void launch(Intent intent) throws Exception {
        // Requires an explicit component in the intent, since the activity class is loaded by its
        // name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The current top is paused and stopped before the new activity is set up above it.
        if (!activities.isEmpty())
            activities.peek().pause().stop();
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    private static void show(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        System.out.println("screen: " + activity.getClass().getName());
        screen.draw(canvas);
        print(screen);
        // Only dialogs still showing and owned by this activity are printed and drawn, centred
        // over the screen; save and restore keep each translate from carrying to the next dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // A dialog's context may wrap its activity, so wrappers are peeled off until an
            // Activity or a non-wrapper is reached.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (!dialog.isShowing() || owner != activity)
                continue;
            View view = dialog.getWindow().getDecorView();
            System.out.println("dialog:");
            print(view);
            canvas.save();
            // A 1080-wide screen and an 800-wide dialog shift it right by 140.
            canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
