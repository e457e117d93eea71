/*
 * Hooks called by a host app. onToggle rewrites two switches in the "wb" preferences. onSpawn puts
 * an invisible overlay window over each new barrage item and moves it with the item every 90 ms. A
 * double tap on it runs master, which marks the word mastered through the host's database object,
 * removes the item, refreshes the current card and gives feedback. Everything works by reflection
 * on the host's declared fields (bars, db, bank, poolSize, layer, cur) and on the item's fields
 * (wpx, hpx, px, top, front). Each step swallows its own errors so that no failure reaches the
 * host.
 */
package com.selravo.words;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 被宿主以 com.selravo.words.Mod 调用：
 *   Mod.onToggle(ctx, key)            开关变化 → 同时设置 showCard 与 showBarrage
 *   Mod.onSpawn(ctx, bar)             新弹幕出生 → 绑定双击掌握的透明触控窗
 */
public class Mod {

    /** 开关 key 变化 → 把 showCard 与 showBarrage 一并设为 key 当前值的反值 */
    public static void onToggle(Context ctx, String key) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("wb", 0);
            // A key that was never stored counts as true, so the first toggle turns both switches
            // off.
            boolean on = !sp.getBoolean(key, true);
            sp.edit()
                .putBoolean(KEY_CARD, on)
                .putBoolean(KEY_BARRAGE, on)
                .apply();
        } catch (Throwable ignored) {
        }
    }

    /** 每生成一颗新弹幕调一次 */
    public static void onSpawn(final Context ctx, final Object bar) {
        try {
            final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null || bar == null) return;
            float wpx = getFloat(bar, "wpx");
            float hpx = getFloat(bar, "hpx");
            // Items with no measured size get no overlay.
            if (wpx <= 0 || hpx <= 0) return;

            final View touch = new View(ctx);
            // On API 26 and above TYPE_APPLICATION_OVERLAY is used. Without overlay permission
            // addView throws, the outer catch absorbs it, and no tracking starts.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    (int) wpx, (int) hpx,
                    Build.VERSION.SDK_INT >= 26
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    // FLAG_NOT_TOUCH_MODAL：允许别的窗口收外部触摸（否则宿主按钮点不了）
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            // TOP|START makes x and y offsets from the top-left corner, matching the item's px and
            // top fields.
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = getInt(bar, "px");
            lp.y = getInt(bar, "top");

            final Handler h = new Handler(Looper.getMainLooper());
            // One-element arrays let the anonymous classes share mutable state. dead is shared by
            // the listener, cleanup and the poller.
            final boolean[] dead = {false};
            final long[] lastDown = {0};

            final Runnable cleanup = new Runnable() {
                public void run() {
                    // The guard makes cleanup idempotent, so removeView runs at most once even if
                    // the tap and the poller both trigger it.
                    if (dead[0]) return;
                    dead[0] = true;
                    try { wm.removeView(touch); } catch (Throwable ignored) { }
                }
            };

            // 透明触控：双击掌握；用 getActionMasked()==ACTION_DOWN 判定
            touch.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    try {
                        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            long now = System.currentTimeMillis();
                            // Two presses count as a double tap when they are under 400 ms apart.
                            // A press at 1000 and another at 1300 gives 300 < 400, so master runs.
                            // Resetting to 0 stops a third quick press from counting again.
                            if (now - lastDown[0] < 400) {
                                lastDown[0] = 0;
                                // master runs before the overlay is removed. Cleanup also stops
                                // the poller through dead.
                                master(ctx, bar);
                                cleanup.run();
                            } else {
                                lastDown[0] = now;
                            }
                        }
                    } catch (Throwable ignored) { }
                    return true; // 消费触摸，避免穿透到宿主
                }
            });

            wm.addView(touch, lp);

            // 定位：每 90ms 把按钮框锁到弹幕当前位置；弹幕死了就清理
            h.postDelayed(new Runnable() {
                public void run() {
                    // The poller reschedules itself, so this dead check is the only thing that
                    // ends the chain after a tap-triggered cleanup.
                    if (dead[0]) return;
                    try {
                        Object bars = getField(ctx, "bars");
                        // When the item has left the host's bars list, the overlay is removed and
                        // polling stops.
                        if (!(bars instanceof List) || !((List<?>) bars).contains(bar)) {
                            cleanup.run();
                            return;
                        }
                        int x = getInt(bar, "px");
                        int y = getInt(bar, "top");
                        // The layout is updated only when the position changed, which avoids a
                        // window relayout every 90 ms for a still item.
                        if (x != lp.x || y != lp.y) {
                            lp.x = x;
                            lp.y = y;
                            wm.updateViewLayout(touch, lp);
                        }
                    } catch (Throwable e) {
                        // Any reflection failure, for example a renamed field, ends tracking
                        // instead of retrying.
                        cleanup.run();
                        return;
                    }
                    h.postDelayed(this, 90);
                }
            }, 90);
        } catch (Throwable ignored) {
        }
    }

    // ---- 掌握：反射调宿主 db 的掌握与补池方法 ----

    private static void master(Context ctx, Object bar) {
        String front;
        try {
            front = (String) getField(bar, "front");
            if (front == null) return;
            Object db = getField(ctx, "db");
            // A bank value that is not a String throws here, and the catch below abandons the
            // whole mastery.
            String bankName = (String) getField(ctx, "bank");
            int poolSize = getInt(ctx, "poolSize");
            // Pool sizes under 5 fall back to 30.
            if (poolSize < 5) poolSize = 30;

            if (db != null) {
                long id = lookupId(db, front, bankName);
                // lookupId returns -1 when no row matches. The database calls are then skipped,
                // but the item is still removed from the screen.
                if (id > 0) {
                    // Order: mark the word mastered, take it out of the bank's pool, then refill
                    // the pool to poolSize. call swallows each failure, so a later step still runs
                    // if an earlier one fails.
                    call(db, "markMastered", new Class[]{long.class}, id);
                    call(db, "dropFromPool", new Class[]{long.class, String.class}, id, bankName);
                    call(db, "ensurePool", new Class[]{String.class, int.class}, bankName, poolSize);
                }
            }
            Object bars = getField(ctx, "bars");
            // The layer is invalidated so the removed item disappears on the next draw.
            if (bars instanceof List) ((List<?>) bars).remove(bar);
            Object layer = getField(ctx, "layer");
            if (layer instanceof View) ((View) layer).invalidate();
        } catch (Throwable ignored) {
            // Any failure up to here skips the card refresh, vibration, toast and broadcast.
            return;
        }

        // 换当前卡（若正显示这个词）—— 反射调宿主 applyCard()
        try {
            Object cur = getField(ctx, "cur");
            // applyCard runs only when the shown card is this same word.
            if (cur != null && front.equals(getField(cur, "front"))) {
                // getDeclaredMethod looks only at the host's own class, and setAccessible allows a
                // private applyCard.
                Method m = ctx.getClass().getDeclaredMethod("applyCard");
                m.setAccessible(true);
                m.invoke(ctx);
            }
        } catch (Throwable ignored) { }

        try { // 受 vibrate 开关控制
            SharedPreferences sp = ctx.getSharedPreferences("wb", 0);
            // Vibration is on unless the "vibrate" switch was stored as false.
            if (sp.getBoolean("vibrate", true)) {
                Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) v.vibrate(35);
            }
        } catch (Throwable ignored) { }
        try { Toast.makeText(ctx, "✓ " + front, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) { }
        try { ctx.sendBroadcast(new Intent("com.selravo.words.PROGRESS")); } catch (Throwable ignored) { }
    }

    private static final String KEY_CARD = "showCard";
    private static final String KEY_BARRAGE = "showBarrage";

    /**
     * Reaches the host database object's getReadableDatabase by reflection and expects an
     * SQLiteDatabase back. Returns the first matching _id, or -1 when there is no match or on any
     * error, and always closes the cursor.
     */
    private static long lookupId(Object db, String front, String bank) {
        Cursor c = null;
        try {
            Object hdb = db.getClass().getMethod("getReadableDatabase").invoke(db);
            c = ((SQLiteDatabase) hdb).rawQuery(
                    "SELECT _id FROM word WHERE front=? AND bank=? LIMIT 1",
                    new String[]{front, bank});
            if (c.moveToFirst()) return c.getLong(0);
        } catch (Throwable ignored) {
        } finally {
            try { if (c != null) c.close(); } catch (Throwable ignored) { }
        }
        return -1;
    }

    // ---- 反射工具 ----
    private static Object getField(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses. A missing
        // field throws to the caller.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
    private static int getInt(Object o, String n) throws Exception {
        Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.getInt(o);
    }
    private static float getFloat(Object o, String n) throws Exception {
        Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.getFloat(o);
    }
    /**
     * Unlike the field helpers, this uses getMethod, so it finds only public methods, including
     * inherited ones. The result and every error are discarded.
     */
    private static void call(Object o, String m, Class<?>[] p, Object... a) {
        try {
            Method mm = o.getClass().getMethod(m, p);
            mm.invoke(o, a);
        } catch (Throwable ignored) {
        }
    }
}
