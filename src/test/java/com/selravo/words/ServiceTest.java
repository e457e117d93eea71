/* Floating service jobs (JOBS.md 15-20): FloatService started with MainActivity's intent, Mod's double tap. */
package com.selravo.words;

import static com.selravo.words.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Each test starts from MainActivity set up under Robolectric, then builds FloatService from the
 * intent that the activity queued, or directly through service(); the shadow window manager stands
 * in for the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Set in launch() for every test; overlays() uses its decor view to tell the activity's window
     * apart from the service's views.
     */
    ActivityController<MainActivity> ac;
    /**
     * Only run() sets this, so send() needs run() first; the speech test uses service() instead
     * and never touches it.
     */
    ServiceController<FloatService> sc;
    FloatService s;

    @Before public void launch() {
        // These statics outlive a single test, so they are reset here; otherwise a value left by
        // an earlier run could satisfy the RUNNING and heartbeat checks.
        FloatService.RUNNING = false; FloatService.lastBeat = 0;
        // Overlay permission is granted before setup, so the activity and the service both see it
        // as already allowed.
        ShadowSettings.setCanDrawOverlays(true);
        ac = Robolectric.buildActivity(MainActivity.class).setup();
    }
    /** Starts FloatService with the intent that MainActivity sent. */
    void run() { sc = Robolectric.buildService(FloatService.class, started()).create().startCommand(0, 1); s = sc.get(); }
    /**
     * Feeds a second start command with a new action to the same service instance, so s and its
     * state stay the ones under test.
     */
    void send(String action) { sc.withIntent(new Intent(action)).startCommand(0, 2); }
    List<View> overlays() {
        List<View> r = new ArrayList<View>();
        // Every view the window manager holds except the activity's own decor view is counted as a
        // service overlay.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v != ac.get().getWindow().getDecorView()) r.add(v);
        return r;
    }
    /**
     * Searches overlay by overlay and stops at the first overlay with a match, although find()
     * returns the last match inside that overlay.
     */
    TextView shown(String text) { for (View v : overlays()) { TextView t = find(v, text); if (t != null) return t; } return null; }
    String col(String col, long id) {
        // The row is read as a string, so an integer hits value of 1 comes back as "1"; if the id
        // has no row, getString fails on the empty cursor.
        android.database.Cursor c = s.db.getReadableDatabase().rawQuery("SELECT " + col + " FROM word WHERE _id=" + id, null);
        c.moveToFirst(); String v = c.getString(0); c.close(); return v;
    }
    /**
     * Reads whichever speech engine was created last, which is the service's engine as long as
     * nothing else builds one after it.
     */
    ShadowTextToSpeech tts() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }
    /**
     * The touch catcher is the overlay whose class is exactly View; TextViews and layouts never
     * match.
     */
    View touchTarget() { for (View v : overlays()) if (v.getClass() == View.class) return v; return null; }
    /**
     * Sends only a down event at (5,5) with event time 0, so no up event follows and the gap
     * between taps depends on real time.
     */
    static void tap(View v) { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)); }

    @Test public void startRunsInForegroundFillsThePoolBeatsAndReloadsOnStart() {
        run();
        assertTrue(FloatService.RUNNING);
        assertTrue(System.currentTimeMillis() - FloatService.lastBeat < 2000);
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals(30, s.db.poolCount("四级词汇"));
        // diag() also serves as the failure message, so a mismatch prints the service's own status
        // line.
        assertTrue(FloatService.diag(), FloatService.diag().startsWith("词库 四级词汇 · 池 30/30 · 本轮剩 29"));
        Word w = new Word(); w.front = "zebra"; s.db.insertAll(java.util.Arrays.asList(w), "乙");
        wb().edit().putString("bank", "乙").commit();
        // Resending START after switching the bank preference to the new bank must make the
        // service reload from it.
        send(FloatService.START);
        assertEquals("zebra", s.cur.front);
        assertEquals(1, s.db.poolCount("乙"));
    }

    @Test public void cardShowsAPoolWordAndMovesOnEveryInterval() {
        run();
        Word first = s.cur;
        TextView front = shown(first.front);
        assertEquals(26f, front.getTextSize(), 0.01);
        assertNotNull(shown("/" + first.phonetic + "/"));
        assertNotNull(shown(Meaning.of(first.front, first.back)));
        assertEquals("1", col("hits", first.id));
        idle(8000);
        assertNotEquals(first.front, s.cur.front);
        assertEquals(s.cur.front, front.getText().toString());
        assertEquals("1", col("hits", s.cur.id));
    }

    @Test public void speechAloneKeepsTheServiceSpeakingEachNewWordOnce() {
        wb().edit().putBoolean("showCard", false).putBoolean("showBarrage", false).commit();
        s = service().get();
        assertTrue(overlays().isEmpty());
        // The listener is fired by hand; the test assumes the engine only speaks after init
        // succeeds.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(s.cur.front, tts().getLastSpokenText());
        idle(8000);
        // One 8 s step yields exactly one more word, so there are two utterances in total.
        assertEquals(2, tts().getSpokenTextList().size());
        assertEquals(s.cur.front, tts().getLastSpokenText());
    }

    @Test public void hotAppliesChangedSettingsWithoutRestarting() {
        run();
        idle(500);
        Word cur = s.cur;
        wb().edit().putInt("cardSize", 32).putBoolean("showBarrage", false).putInt("interval", 3000).commit();
        send(FloatService.HOT);
        assertSame(cur, s.cur);
        assertEquals(32f, shown(cur.front).getTextSize(), 0.01);
        assertNull(s.layer);
        assertTrue(s.bars.isEmpty());
        idle(3000);
        assertNotSame(cur, s.cur);
    }

    @Test public void stopRemovesEveryOverlayAndSpeechAndClearsRunning() {
        run();
        idle(500);
        assertEquals(3, overlays().size());
        sc.destroy();
        idle(100);
        assertTrue(overlays().isEmpty());
        assertFalse(FloatService.RUNNING);
        assertTrue(tts().isShutdown());
    }

    @Test public void barrageSpawnsPoolWordsThatCrossTheAreaAndLeave() {
        run();
        idle(300);
        FloatService.Bar b = s.bars.get(0);
        assertTrue(b.px > 300);
        // Vertical band in integer maths: 470*6/100 = 28 and 470*88/100 = 413, and the +1 gives a
        // ceiling of 414.
        assertTrue(b.top >= 470 * 6 / 100 && b.top + b.hpx <= 470 * 88 / 100 + 1);
        assertEquals(b.front + "  " + Meaning.of(b.front, col("back", b.id)), b.text(0));
        idle(15000);
        assertTrue(b.px < 200 && b.px > -b.wpx);
        idle(15000);
        // After 30 s this bar has left the list, yet three others are flying and no two of the
        // first two share an id.
        assertFalse(s.bars.contains(b));
        assertEquals(3, s.bars.size());
        assertNotEquals(s.bars.get(0).id, s.bars.get(1).id);
    }

    @Test public void recallModesHideThenRevealPastTheMiddle() {
        wb().edit().putInt("barRecall", 2).commit();
        run();
        idle(300);
        FloatService.Bar b = s.bars.get(0);
        // With barRecall 2, text(2) first shows only the meaning, while text(1) still shows the
        // front.
        assertEquals(b.mean, b.text(2));
        assertEquals(b.front, b.text(1));
        idle(16000);
        assertEquals(b.front + "  " + b.mean, b.text(2));
    }

    @Test public void doubleTapMastersTheFlyingWordAndTheScreenFollows() {
        run();
        idle(300);
        FloatService.Bar b = s.bars.get(0);
        // Points the current word at the flying bar's front, so the double tap can be checked
        // against it.
        s.cur = s.db.nextPooledEx("四级词汇", null); s.cur.front = b.front;
        tap(touchTarget()); tap(touchTarget());
        // A zero-length idle runs whatever the taps posted to the main looper before the checks.
        idle(0);
        assertEquals(1, s.db.countMastered("四级词汇"));
        assertTrue(s.bars.isEmpty());
        assertNotEquals(b.front, s.cur.front);
        assertEquals(30, s.db.poolCount("四级词汇"));
        assertEquals("✓ " + b.front, toast());
        assertEquals(35, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // One of 40 words mastered: 39 remain and 1/40 gives 2.5%.
        assertNotNull(find(ac.get().getWindow().getDecorView(), "已掌握 1  ·  未掌握 39  ·  2.5%"));
    }

    @Test public void singleOrSlowTapsMasterNothing() throws Exception {
        run();
        idle(300);
        tap(touchTarget());
        // A real 450 ms pause between taps, which the test expects to be too slow to count as a
        // double tap.
        Thread.sleep(450);
        tap(touchTarget());
        assertEquals(0, s.db.countMastered("四级词汇"));
        assertEquals(1, s.bars.size());
    }
}
