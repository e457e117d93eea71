/*
 * Foreground service behind the overlay. START reads the "wb" preferences that MainActivity
 * writes, fills the bank's pool, loads Meaning's curated list and shows what the switches turn on:
 * a word card that moves through the pool's cycle every interval (spoken once per word when
 * speakCard is on) and a full-screen layer on which pool words fly from right to left. HOT re-reads
 * the preferences and applies them without a restart. Mod reaches db, bank, poolSize, cur, bars,
 * layer and applyCard by reflection on this class, so their names and types are fixed.
 */
package com.selravo.words;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps a word card and a barrage of flying words on screen, driven by three runnables on one
 * main-thread handler: tick advances cur through db.nextCycle every interval and refreshes the
 * card, speech and heartbeat, spawn adds a Bar from db.nextPooledEx every rate, and frame moves
 * the bars about every 16 ms while the layer is attached. onStartCommand clears bars and cur and
 * zeroes interval and rate before calling apply, so that apply's comparison with the freshly read
 * values reschedules both timers, while a HOT intent to a running service only re-runs apply. A
 * timer is rescheduled only when its value changed. cardWindow and showLayer add and remove the
 * two overlay windows and treat a null view as not shown. The static inst and RUNNING let diag
 * read the live instance from the settings screen.
 */
public class FloatService extends Service {

    /**
     * A START intent, or a HOT intent arriving while RUNNING is false, takes the full path in
     * onStartCommand; HOT on a running service only re-applies the preferences.
     */
    public static final String START = "com.selravo.words.START";
    public static final String HOT = "com.selravo.words.HOT";

    /** Set while the service runs; MainActivity reads it together with lastBeat. */
    public static volatile boolean RUNNING = false;
    /** System.currentTimeMillis() of the last heartbeat. */
    public static volatile long lastBeat = 0;
    /**
     * Instance that last took the full start path; onDestroy clears it only while it still points
     * to the dying instance.
     */
    private static FloatService inst;

    /** 一颗弹幕。Mod 反射读取 front、wpx、hpx、px、top。 */
    static class Bar {
        /**
         * id lets spawnBar keep a word that is already on screen from being added twice; x is the
         * exact position and px its truncated copy; wpx and hpx are fixed at spawn.
         */
        long id;
        String front, mean;
        float x, wpx, hpx;
        int px, top;
        boolean open; // 回忆模式下已揭晓
        /**
         * recall 0 shows both parts; 1 shows only the front and 2 only the meaning until open is
         * set. Example: with recall 2 a closed bar shows its meaning, and once open it shows front
         * + two spaces + meaning.
         */
        String text(int recall) {
            if (recall == 0 || open) return front + "  " + mean;
            return recall == 2 ? mean : front;
        }
    }

    Db db;
    String bank;
    int poolSize;
    /**
     * Null before the first tick and whenever nextCycle finds nothing; apply uses null to run tick
     * at once instead of waiting a full interval.
     */
    Word cur;
    final List<Bar> bars = new ArrayList<Bar>();
    View layer;

    private boolean showCard, showBarrage, speakCard;
    /**
     * interval, rate and speed are milliseconds, cardSize and barSize are sp, barTop and barBottom
     * are percent of screen height, and barRecall is a mode from 0 to 2.
     */
    private int interval, cardSize, rate, speed, barSize, barTop, barBottom, barRecall;

    /**
     * tick, spawn and frame all post here, so they run on the main thread, the same thread as
     * onDraw, which iterates bars.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private LinearLayout card;
    private TextView tvFront, tvPh, tvMean;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextToSpeech tts;
    private boolean ttsReady;
    /**
     * Uptime of the previous frame; showLayer resets it so the first step does not include the
     * time the layer was hidden.
     */
    private long lastFrame;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        db = new Db(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        pill.setColor(0xb0101620);
        // The engine starts asynchronously, so a word shown before onInit is not spoken until the
        // listener calls speak.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // tts can already be null here if onDestroy ran before the engine finished
                // starting.
                if (status != TextToSpeech.SUCCESS || tts == null) return;
                try { tts.setLanguage(Locale.US); } catch (Throwable t) {}
                ttsReady = true; speak(); // 引擎就绪前换上的词补读一次
            }
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && HOT.equals(intent.getAction()) && RUNNING) { apply(); return START_STICKY; }
        foreground();
        inst = this;
        RUNNING = true;
        readPrefs();
        // The pool must be filled before tick's first nextCycle.
        db.ensurePool(bank, poolSize);
        Meaning.load(this);
        bars.clear();
        // With cur null, apply runs tick immediately, so the card shows a word as soon as it
        // appears.
        cur = null;
        interval = 0; rate = 0; // 重新排定两个计时器
        apply();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Drops every pending tick, spawn and frame first, so none of them runs against views or a
        // database that are about to go away.
        h.removeCallbacksAndMessages(null);
        cardWindow(false);
        showLayer(false);
        if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Throwable t) {} tts = null; }
        RUNNING = false;
        if (inst == this) inst = null;
        db.close();
        super.onDestroy();
    }

    /** 长按设置页顶部时显示 */
    static String diag() {
        // Read into a local once, because inst may be cleared by onDestroy while this method is
        // still reading it.
        FloatService s = inst;
        if (s == null || !RUNNING) return "悬浮未运行";
        return "词库 " + s.bank + " · 池 " + s.db.poolCount(s.bank) + "/" + s.poolSize
                + " · 本轮剩 " + s.db.roundLeft(s.bank)
                + "\n卡片 " + (s.showCard ? "开" : "关") + " · 弹幕 " + (s.showBarrage ? "开 " + s.bars.size() + " 颗" : "关")
                + " · 发音 " + (s.speakCard ? "开" : "关") + " · 心跳 " + (System.currentTimeMillis() - lastBeat) / 1000 + " 秒前";
    }

    private void foreground() {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created on every full start; the platform accepts re-creating a
            // channel with the same id.
            nm.createNotificationChannel(new NotificationChannel("float", "悬浮背词", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, "float");
        } else b = new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("悬浮背词运行中").setOngoing(true);
        startForeground(1, b.build());
    }

    private void readPrefs() {
        SharedPreferences sp = getSharedPreferences("wb", MODE_PRIVATE);
        bank = sp.getString("bank", "四级词汇");
        poolSize = sp.getInt("poolSize", 30);
        showCard = sp.getBoolean("showCard", true);
        showBarrage = sp.getBoolean("showBarrage", true);
        speakCard = sp.getBoolean("speakCard", true);
        cardSize = sp.getInt("cardSize", 26);
        barSize = sp.getInt("barSize", 15);
        speed = sp.getInt("speed", 30000);
        barTop = sp.getInt("barTop", 6);
        barBottom = sp.getInt("barBottom", 88);
        barRecall = sp.getInt("barRecall", 0);
        interval = sp.getInt("interval", 8000);
        rate = sp.getInt("rate", 10000);
    }

    /** 读 wb 并立即生效：开关、字号、间隔与弹幕设置 */
    private void apply() {
        // Remembers the timer values from before the re-read; the two comparisons below depend on
        // them.
        int oldInterval = interval, oldRate = rate;
        readPrefs();
        cardWindow(showCard);
        if (tvFront != null) tvFront.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardSize);
        if (interval != oldInterval) {
            h.removeCallbacks(tick);
            // Example: interval changes from 8000 to 15000 while a word is showing, so the pending
            // tick is removed and the next change comes 15 s from now; tick reposts itself after
            // that.
            if (cur == null) tick.run(); else h.postDelayed(tick, interval);
        }
        showLayer(showBarrage);
        // oldRate is 0 after a full start, so the first bar comes after 300 ms; a live change
        // waits the full new rate.
        if (rate != oldRate) { h.removeCallbacks(spawn); h.postDelayed(spawn, oldRate == 0 ? 300 : rate); }
        // Only bars spawned later pick up a new size; existing bars keep the wpx and hpx measured
        // at spawn.
        paint.setTextSize(px(barSize));
        if (layer != null) layer.invalidate();
    }

    // 心跳与换卡：卡片或发音开着才换词
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // With both card and speech off, the word stays put but lastBeat still advances, so
            // the heartbeat does not go stale.
            if (showCard || speakCard) applyCard(); else beat();
            // Reposts with interval as it stands at run time, so a change made by apply is used
            // from the next step.
            h.postDelayed(this, interval);
        }
    };

    private void beat() { lastBeat = System.currentTimeMillis(); }

    /** 换到池子本轮的下一个词 */
    void applyCard() {
        cur = db.nextCycle(bank);
        // cur can be null here; drawCard then shows a dash and speak returns early.
        if (cur != null) db.markSeen(cur.id);
        drawCard();
        speak();
        beat();
    }

    private void speak() {
        if (!speakCard || !ttsReady || tts == null || cur == null) return;
        // QUEUE_FLUSH cuts off a word still being read when the next one arrives.
        try { tts.speak(cur.front, TextToSpeech.QUEUE_FLUSH, null, "w" + cur.id); } catch (Throwable t) {}
    }

    /**
     * px converts sp to float pixels for Paint; dp truncates dips to whole pixels for layout.
     */
    private float px(float sp) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()); }
    private int dp(float v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    /**
     * The window type depends on API level 26; NOT_FOCUSABLE keeps keys and input with the app
     * underneath, and gravity TOP|START makes x and y measure from the top-left corner.
     */
    private WindowManager.LayoutParams overlay(int w, int hgt, int flags) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, hgt,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        return lp;
    }

    private void cardWindow(boolean on) {
        if (!on) {
            // tvFront is nulled along with card, so drawCard and apply skip their text updates
            // while the card is hidden.
            if (card != null) { try { wm.removeView(card); } catch (Throwable t) {} card = null; tvFront = null; }
            return;
        }
        // Returns early when the card already exists, so calling this again never adds a second
        // window.
        if (card != null) return;
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xe01a1f2a); bg.setCornerRadius(dp(14)); c.setBackground(bg);
        c.setPadding(dp(18), dp(10), dp(18), dp(12));
        tvFront = new TextView(this); tvFront.setTextColor(0xffffffff); tvFront.setTypeface(null, Typeface.BOLD);
        tvFront.setTextSize(TypedValue.COMPLEX_UNIT_SP, cardSize);
        tvPh = new TextView(this); tvPh.setTextColor(0xff8fa2ba); tvPh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvMean = new TextView(this); tvMean.setTextColor(0xffd8e3f0); tvMean.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        c.addView(tvFront); c.addView(tvPh); c.addView(tvMean);
        // WRAP_CONTENT on both axes; NOT_TOUCH_MODAL passes touches outside the card to other
        // windows.
        WindowManager.LayoutParams lp = overlay(-2, -2, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; lp.y = dp(60);
        // On failure, card stays null, so the next apply tries to add the window again.
        try { wm.addView(c, lp); card = c; } catch (Throwable t) { tvFront = null; return; } // 无悬浮权限
        drawCard();
    }

    private void drawCard() {
        // tvPh and tvMean are created together with tvFront, so this one check covers all three
        // views.
        if (tvFront == null) return;
        tvFront.setText(cur == null ? "—" : cur.front);
        String ph = cur == null || cur.phonetic == null ? "" : cur.phonetic;
        // An empty or null phonetic hides its row instead of showing two bare slashes.
        tvPh.setText(ph.length() == 0 ? "" : "/" + ph + "/");
        tvPh.setVisibility(ph.length() == 0 ? View.GONE : View.VISIBLE);
        // Meaning.of prefers a curated entry over the stored back.
        tvMean.setText(cur == null ? "" : Meaning.of(cur.front, cur.back));
    }

    // ===== 弹幕 =====

    private void showLayer(boolean on) {
        if (!on) {
            // Stops the animation loop before the view is removed.
            h.removeCallbacks(frame);
            if (layer != null) { try { wm.removeView(layer); } catch (Throwable t) {} layer = null; }
            bars.clear(); // Mod 的触控窗在下一次定位时发现弹幕已不在，自行移除
            return;
        }
        if (layer != null) return;
        View v = new View(this) {
            @Override protected void onDraw(Canvas cv) {
                // pad is the same 8 dp that spawnBar adds on each side when it computes wpx.
                float r = dp(8), pad = dp(8);
                for (Bar b : bars) {
                    String s = b.text(barRecall);
                    float w = paint.measureText(s) + pad * 2;
                    cv.drawRoundRect(new RectF(b.x, b.top, b.x + w, b.top + b.hpx), r, r, pill);
                    // Yellow while both parts are shown; white while a recall bar still hides one
                    // part.
                    paint.setColor(b.open || barRecall == 0 ? 0xffffe08a : 0xffffffff);
                    // ascent is negative, so subtracting half of ascent plus descent centres the
                    // glyphs on the pill's middle line at b.top + hpx/2.
                    cv.drawText(s, b.x + pad, b.top + b.hpx / 2 - (paint.ascent() + paint.descent()) / 2, paint);
                }
            }
        };
        // 不接收触摸：其他应用和 Mod 的触控窗照常收到点击；透明度 ≤0.8 时 Android 12+ 才放行穿透的触摸
        WindowManager.LayoutParams lp = overlay(-1, -1, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        lp.alpha = 0.8f;
        try { wm.addView(v, lp); layer = v; } catch (Throwable t) { return; }
        // Restarts the frame clock, so bars do not jump by the time that passed before the layer
        // was shown.
        lastFrame = SystemClock.uptimeMillis();
        h.post(frame);
    }

    private final Runnable spawn = new Runnable() {
        @Override public void run() {
            // The runnable keeps reposting while the barrage is off and only skips creating bars.
            if (showBarrage && layer != null) spawnBar();
            h.postDelayed(this, rate);
        }
    };

    /** 取一个不在屏上的未掌握池词，从右边缘出发 */
    private void spawnBar() {
        // Ids of bars already on screen go to the query as exclusions; a word can come back once
        // its bar has left.
        long[] ex = new long[bars.size()];
        for (int i = 0; i < ex.length; i++) ex[i] = bars.get(i).id;
        Word w = db.nextPooledEx(bank, ex);
        // No eligible word means no bar on this turn; spawn tries again after rate.
        if (w == null) return;
        Bar b = new Bar();
        b.id = w.id; b.front = w.front; b.mean = Meaning.of(w.front, w.back);
        int sw = getResources().getDisplayMetrics().widthPixels, sh = getResources().getDisplayMetrics().heightPixels;
        // Width is measured on the text for the current recall mode, plus 8 dp of padding on each
        // side.
        b.wpx = paint.measureText(b.text(barRecall)) + dp(8) * 2;
        b.hpx = paint.getTextSize() * 1.5f;
        // Example: screen height 2000, barTop 6, barBottom 88, hpx 45 gives lo = 120 and hi = 1760
        // - 45 = 1715, so top is a random value from 120 up to 1714.
        int lo = sh * barTop / 100, hi = (int) (sh * barBottom / 100 - b.hpx);
        // When the band is too narrow for the bar, or top is not above bottom, every bar uses lo.
        b.top = hi > lo ? lo + (int) (Math.random() * (hi - lo)) : lo;
        // Starting at the screen width puts the bar just past the right edge.
        b.x = sw; b.px = sw;
        bars.add(b);
        // Mod is notified only after the bar is in bars.
        Mod.onSpawn(this, b);
        layer.invalidate();
    }

    // 每帧左移：speed 毫秒内走完屏宽加自身宽度；过中线揭晓回忆内容；出左边缘即移除
    private final Runnable frame = new Runnable() {
        @Override public void run() {
            // Motion uses real elapsed time, because frames do not arrive exactly every 16 ms.
            long now = SystemClock.uptimeMillis(); long dt = now - lastFrame; lastFrame = now;
            int sw = getResources().getDisplayMetrics().widthPixels;
            // Walks backwards so that remove(i) does not skip the next bar.
            for (int i = bars.size() - 1; i >= 0; i--) {
                Bar b = bars.get(i);
                // Example: a screen 1080 px wide, a bar 200 px wide and speed 30000 give
                // 1280/30000, about 0.043 px per ms or roughly 0.68 px per 16 ms frame.
                b.x -= dt * (sw + b.wpx) / speed;
                b.px = (int) b.x;
                // A bar opens once its centre passes the centre of the screen, and it stays open.
                if (!b.open && b.x + b.wpx / 2 < sw / 2f) b.open = true;
                if (b.x + b.wpx < 0) bars.remove(i);
            }
            // The loop stops by itself once layer is null; showLayer posts it again.
            if (layer != null) { layer.invalidate(); h.postDelayed(this, 16); }
        }
    };
}
