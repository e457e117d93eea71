/*
 * Start command (README): the host's part only. It grants the overlay permission as a user would,
 * launches MainActivity under Robolectric, starts FloatService with the START intent that
 * MainActivity sent, lets the speech engine report ready, lets seconds pass on the main looper and
 * prints what the screen and the service's overlays show.
 */
package com.selravo.words;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Runs the nested Host test through JUnitCore from a plain main method, prints the trace of each
 * failure and exits with 0 on success or 1 on failure, so the Robolectric runner is used even
 * though the program is started as an ordinary command. Host drives MainActivity, takes the
 * service intent it recorded, starts FloatService with that intent, lets the main looper run and
 * then prints the overlay windows and the activity's views through dump.
 */
public class RunApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Host.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test public void run() {
            Application app = RuntimeEnvironment.getApplication();
            ShadowSettings.setCanDrawOverlays(true);
            // setup runs the activity through create, start and resume.
            ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            // Null when the launch started no service, in which case only the screen is printed.
            Intent start = shadowOf(app).getNextStartedService();
            System.out.println("== MainActivity sent: " + start);
            if (start != null) {
                // Runs onCreate and then onStartCommand with the intent MainActivity sent.
                FloatService s = Robolectric.buildService(FloatService.class, start).create().startCommand(0, 1).get();
                TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
                // Fires the init listener with SUCCESS, so FloatService marks speech ready and
                // reads the current word.
                if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                // Lets 20 seconds of posted work run: card ticks, bar spawns and animation frames.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
                System.out.println("== overlays");
                WindowManager wm = (WindowManager) s.getSystemService(Context.WINDOW_SERVICE);
                // Every registered window except the activity's own decor view is treated as a
                // service overlay.
                for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (v != ac.get().getWindow().getDecorView()) dump(v, "  ");
                // barRecall is read from the wb preferences here because the service keeps its
                // copy private.
                for (FloatService.Bar b : s.bars) System.out.println("  flying at " + b.px + "," + b.top + ": " + b.text(app.getSharedPreferences("wb", 0).getInt("barRecall", 0)));
                System.out.println("  spoken: " + shadowOf(tts).getSpokenTextList());
                // The newline is replaced so the diagnostic fits on one output line.
                System.out.println("  diag: " + FloatService.diag().replace('\n', ' '));
            }
            System.out.println("== screen");
            dump(ac.get().getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Prints non-empty text views, seek bars as progress over max, FloatService's anonymous
     * barrage view and bare View instances with their layout size, then recurses into children
     * with the same indent.
     */
    static void dump(View v, String ind) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(ind + ((TextView) v).getText());
        else if (v instanceof android.widget.SeekBar) System.out.println(ind + "[slider " + ((android.widget.SeekBar) v).getProgress() + "/" + ((android.widget.SeekBar) v).getMax() + "]");
        else if (v.getClass().getEnclosingClass() == FloatService.class) System.out.println(ind + "[barrage layer]");
        else if (v.getClass() == View.class) System.out.println(ind + "[double-tap target " + v.getLayoutParams().width + "x" + v.getLayoutParams().height + "]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind);
    }
}
