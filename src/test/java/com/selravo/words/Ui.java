/* Test helpers: find the code-built views by their texts, drive dialogs and the main looper. */
package com.selravo.words;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

final class Ui {
    static Context app() { return RuntimeEnvironment.getApplication(); }
    static SharedPreferences wb() { return app().getSharedPreferences("wb", 0); }

    /** The last TextView in layout order whose text is s, or starts with s and a space. */
    static TextView find(View v, String s) {
        TextView hit = null;
        if (v instanceof TextView) { String t = ((TextView) v).getText().toString(); if (t.equals(s) || t.startsWith(s + " ")) hit = (TextView) v; }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), s); if (t != null) hit = t; }
        return hit;
    }
    /** The view placed right after the one found by find(v, s). */
    static View next(View v, String s) { View l = find(v, s); ViewGroup p = (ViewGroup) l.getParent(); return p.getChildAt(p.indexOfChild(l) + 1); }
    static void click(View v, String s) { find(v, s).performClick(); idle(0); }

    /** Moves a slider as a drag would end on progress p. */
    static void slide(View root, String label, int p) {
        SeekBar sb = (SeekBar) next(root, label);
        sb.setProgress(p);
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
    }
    static void yes() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0); }
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); }
    static String action() { Intent i = started(); return i == null ? null : i.getAction(); }

    /** FloatService started the way MainActivity starts it. */
    static ServiceController<FloatService> service() {
        return Robolectric.buildService(FloatService.class, new Intent(FloatService.START)).create().startCommand(0, 1);
    }
}
