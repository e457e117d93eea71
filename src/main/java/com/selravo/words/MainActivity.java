/*
 * Settings screen for a word-drilling overlay. On first launch it seeds a built-in bank from the
 * bundled cet4.csv asset into Db, builds its whole layout in code, and writes every choice
 * straight into the SharedPreferences file "wb" that FloatService reads. Sliders and toggles save
 * their values at once, then nudge the service through hotFloat (a HOT action) or reloadFloat (a
 * new START). Both nudges do nothing unless floatAlive sees a recent heartbeat. refresh redraws
 * the header numbers, toggle states, pool buttons and bank list from Db after every bank or
 * progress change, and a PROGRESS broadcast, listened to only while resumed, keeps the numbers
 * current.
 */
package com.selravo.words;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    /**
     * Request code that lets onActivityResult tell the document-picker result apart and send it
     * into the import flow.
     */
    private static final int REQ_IMPORT = 1001;
    /**
     * Bank name used for words seeded from cet4.csv. It is also the fallback current bank when
     * none is stored or when the current one is deleted with no other bank left.
     */
    private static final String BUILT_IN = "四级词汇";

    private Db db;
    private SharedPreferences sp;

    private TextView tvStat, tvBank;
    private Button btnCard, btnBarrage, btnSpeak, btnRecall, btnPool20, btnPool30, btnPool40;
    private LinearLayout bankBox;

    /**
     * Parallel lists filled by rebuildBankList: entry i of labelViews shows the bank named by
     * entry i of labelNames, so updateBankLabels can rewrite the counts without rebuilding the
     * rows.
     */
    private final List<String> labelNames = new ArrayList<String>();
    private final List<TextView> labelViews = new ArrayList<TextView>();

    /**
     * Seeding runs before posUpgrade, which rewrites the backs of the built-in bank, so a fresh
     * install gets both steps in order. The statistics are first filled by refresh in onResume,
     * not here.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        db = new Db(this);
        sp = getSharedPreferences("wb", MODE_PRIVATE);
        firstRun();
        posUpgrade();
        setContentView(buildUi());
    }

    /**
     * Keeps progressRx from being registered twice; it is set only after registerReceiver succeeds
     * and is cleared in onPause.
     */
    private boolean rxOn = false;
    @Override protected void onResume() {
        super.onResume();
        // 注册进度广播：悬浮刷词后在这里更新已掌握数字
        if (!rxOn) { try { registerReceiver(progressRx, new IntentFilter("com.selravo.words.PROGRESS")); rxOn = true; } catch (Throwable ig) {} }
        refresh();
        // 自恢复：卡片或弹幕开着但服务没活，回到前台时自动拉起
        if ((sp.getBoolean("showCard", true) || sp.getBoolean("showBarrage", true)) && !floatAlive()) syncService(false);
    }
    @Override protected void onPause() {
        super.onPause();
        if (rxOn) { try { unregisterReceiver(progressRx); } catch (Throwable ig) {} rxOn = false; }
    }
    private final BroadcastReceiver progressRx = new BroadcastReceiver() {
        // Only the statistics and labels are redrawn here; the bank list rows are left as they
        // are.
        @Override public void onReceive(Context c, Intent i) { refreshStats(); }
    };

    // 配置变化时重建布局，并重画统计和列表
    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Rebuilding replaces tvBank, tvStat, the buttons and bankBox with new views, so the
        // refresh that follows is needed to fill them.
        setContentView(buildUi());
        refresh();
    }

    /**
     * Runs once per install. The seeded flag and the current bank are written even when the asset
     * yields 0 words, so a failed seed is not retried at launch; the restore link in the bank list
     * offers it again.
     */
    private void firstRun() {
        if (sp.getBoolean("seeded", false)) return;
        int n = seedFromAssets("cet4.csv", BUILT_IN);
        sp.edit().putBoolean("seeded", true).putString("bank", BUILT_IN).apply();
        if (n > 0) toast("已导入内置四级词汇 " + n + " 词");
    }

    /**
     * Returns the count Db.insertAll reports. Any failure to read or parse the asset shows a toast
     * and returns 0 instead of throwing.
     */
    private int seedFromAssets(String asset, String bankName) {
        try {
            String text = read(getAssets().open(asset));
            List<Word> ws = Csv.parse(text);
            return db.insertAll(ws, bankName);
        } catch (Throwable t) { toast("内置词库导入失败"); return 0; }
    }

    /**
     * Copies the stream in 8 KB chunks until read returns 0 or -1, then decodes the whole buffer
     * as UTF-8 at once, so a multi-byte character split across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    // ===================== 界面 =====================

    private int dp(float v) { return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    private GradientDrawable bg(int color, int round) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(round)); return d; }
    /**
     * sizeSp is a text size in scaled pixels.
     */
    private TextView text(String s, float sizeSp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp); t.setTextColor(color); return t; }

    private TextView section(String title) {
        TextView t = text(title, 13, 0xff8fa2ba); t.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2,-2); lp.topMargin = dp(22); lp.bottomMargin = dp(2); lp.leftMargin = dp(2);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Maps the barRecall values 0, 1 and 2 to button text; any other value reads as off.
     */
    private static String recallLabel(int m) {
        if (m == 1) return "回忆模式：单词 → 释义（已开）";
        if (m == 2) return "反向回忆：释义 → 单词（已开）";
        return "回忆模式：关闭";
    }

    private Button btn(String label, int bg, int fg, View.OnClickListener l) {
        Button b = new Button(this); b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f); b.setTextColor(fg); b.setAllCaps(false);
        b.setBackground(bg(bg, 12)); b.setPadding(dp(14), dp(11), dp(14), dp(11));
        b.setOnClickListener(l); return b;
    }
    private void add(LinearLayout p, View v, int topDp) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2); lp.topMargin = dp(topDp); p.addView(v, lp); }
    /**
     * Puts a and c side by side with equal weight 1, with a 10dp gap made of a 5dp margin on each.
     */
    private void addPair(LinearLayout p, View a, View c, int topDp) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1,-2); rp.topMargin = dp(topDp); p.addView(row, rp);
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(0,-2,1); la.rightMargin = dp(5); row.addView(a, la);
        LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(0,-2,1); lc.leftMargin = dp(5); row.addView(c, lc);
    }

    // 宽屏（≥700dp）时内容限宽 720dp 并居中，否则满宽
    private View buildUi() {
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(0xff0f1218); sv.setFillViewport(true);
        LinearLayout frame = new LinearLayout(this); frame.setOrientation(LinearLayout.VERTICAL); frame.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18), dp(20), dp(18), dp(30));
        int screenPx = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        // Content is limited to 720dp only on wide screens. Example: 1200px at density 2 is 600dp,
        // so the full 1200px is used; 1600px at density 2 is 800dp, so the width is min(1600,
        // 1440) = 1440px.
        int target = (int)(screenPx / density) >= 700 ? Math.min(screenPx, dp(720)) : screenPx;
        frame.addView(root, new LinearLayout.LayoutParams(target, -2));
        sv.addView(frame, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL);
        header.setBackground(bg(0xff1a1f2a, 14)); header.setPadding(dp(16),dp(12),dp(16),dp(12));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1,-2); hlp.topMargin = dp(14); root.addView(header, hlp);
        header.setOnLongClickListener(new View.OnLongClickListener() { // 长按显示悬浮诊断信息
            @Override public boolean onLongClick(View v) { toast(floatAlive() ? FloatService.diag() : "悬浮未运行"); return true; }
        });
        tvBank = text("—", 13, 0xffb9c7d9); header.addView(tvBank);
        tvStat = text("—", 12.5f, 0xff7e8fa8);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2,-2); slp.topMargin = dp(5); header.addView(tvStat, slp);

        // ── 组①：卡片层（单词卡 + 发音）──
        add(root, groupHeader("卡片", btnCard = toggleBtn("showCard")), 18);
        // Progress maps back through base and step: a stored 8000 ms gives progress 8-3 = 5, shown
        // as 8 s and saved as 8×1000. The range is 3 to 15 seconds.
        sliderRow(root, "切换间隔", "interval", 12, Math.min(12, sp.getInt("interval",8000)/1000-3), 3, 1, " 秒", 1000f);
        // A stored 26 gives progress 12 and shows 26 sp; the range is 14 to 32 sp, saved unscaled.
        sliderRow(root, "卡片字号", "cardSize", 18, Math.min(18, sp.getInt("cardSize",26)-14), 14, 1, " sp", 1f);
        // Flips speakCard (default on), then syncService repaints the toggles and stops, starts or
        // restarts the service with the new setting.
        btnSpeak = btn("", 0xff171c25, 0xffd8e3f0, new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean on = !sp.getBoolean("speakCard", true);
                sp.edit().putBoolean("speakCard", on).apply();
                syncService(false); toast(on ? "发音已开" : "发音已关");
            }
        });
        LinearLayout spk = new LinearLayout(this); spk.setOrientation(LinearLayout.HORIZONTAL); spk.setGravity(Gravity.CENTER_VERTICAL);
        TextView spkLbl = text("发音（每换一词读一次）", 13.5f, 0xffaebfd4);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,-2,1); llp.leftMargin = dp(2); spk.addView(spkLbl, llp);
        btnSpeak.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); btnSpeak.setPadding(dp(16),dp(6),dp(16),dp(6));
        spk.addView(btnSpeak, new LinearLayout.LayoutParams(-2,-2));
        add(root, spk, 10);

        // ── 组②：弹幕层 ──
        add(root, groupHeader("弹幕", btnBarrage = toggleBtn("showBarrage")), 22);
        sliderRow(root, "出现间隔", "rate", 10, Math.min(10, sp.getInt("rate",10000)/1000-5), 5, 1, " 秒", 1000f);
        // Steps of 2 seconds: a stored 30000 gives (30-8)/2 = 11, shown as 8+22 = 30 s. An odd
        // 31000 also lands on 11 and is saved back as 30000. The range is 8 to 60 s.
        sliderRow(root, "穿屏时长", "speed", 26, (sp.getInt("speed",30000)/1000-8)/2, 8, 2, " 秒", 1000f);
        sliderRow(root, "弹幕字号", "barSize", 9, Math.min(9, sp.getInt("barSize",15)-11), 11, 1, " sp", 1f);
        sliderRow(root, "区域上边", "barTop", 80, sp.getInt("barTop",6), 0, 1, " %", 1f);
        // Bottom edge covers 10 to 100 percent; the default 88 becomes progress 78.
        sliderRow(root, "区域下边", "barBottom", 90, sp.getInt("barBottom",88)-10, 10, 1, " %", 1f);
        btnRecall = btn(recallLabel(sp.getInt("barRecall",0)), 0xff1a1f2a, 0xffd8e3f0, new View.OnClickListener() {
            // Cycles 0 → 1 → 2 → 0 and always forces an immediate HOT push, so a running overlay
            // switches mode at once.
            @Override public void onClick(View v) { int m=(sp.getInt("barRecall",0)+1)%3; sp.edit().putInt("barRecall",m).apply(); btnRecall.setText(recallLabel(m)); hotFloat(true); }
        });
        add(root, btnRecall, 12);

        // ── 组③：词库管理 ──
        root.addView(section("词库"));
        // 学习池大小：三档按钮，一点到位
        LinearLayout poolRow = new LinearLayout(this); poolRow.setOrientation(LinearLayout.HORIZONTAL); poolRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView poolLbl = text("学习池", 13.5f, 0xffaebfd4);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0,-2,1); plp.leftMargin = dp(2); poolRow.addView(poolLbl, plp);
        btnPool20 = poolBtn(20); btnPool30 = poolBtn(30); btnPool40 = poolBtn(40);
        Button[] pb = {btnPool20, btnPool30, btnPool40};
        for (int i = 0; i < pb.length; i++) {
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0,-2,1); pp.leftMargin = dp(i == 0 ? 0 : 6); poolRow.addView(pb[i], pp);
        }
        add(root, poolRow, 10);
        add(root, btn("＋  导入词库", 0xff1a1f2a, 0xffd8e3f0, new View.OnClickListener() {
            @Override public void onClick(View v) { pickFile(); }
        }), 8);
        bankBox = new LinearLayout(this); bankBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1,-2); bp.topMargin = dp(6); root.addView(bankBox, bp);

        addPair(root, btn("撤销上一个", 0xff1a1f2a, 0xffb9c7d9, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // unmasterLast returns the word it reverted, or null when nothing in this bank was
                // mastered. Only a real word is returned to the pool before the pool is topped up.
                Word w = db.unmasterLast(curBank());
                if (w != null) { db.returnToPool(w.id, curBank(), poolTarget()); db.ensurePool(curBank(), poolTarget()); } // 立即回池，统计同步
                refresh(); reloadFloat(); // 悬浮在跑时重新拉起，让新进度生效
                toast(w==null ? "没有可撤销的" : "已恢复 " + w.front);
            }
        }), btn("清空进度", 0xff2a1e1e, 0xffe0a0a0, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Db.resetProgress runs only after the dialog's positive button is pressed.
                confirm("清空进度", "把「" + curBank() + "」全部恢复为未掌握？", new Runnable() { public void run() { db.resetProgress(curBank()); refresh(); reloadFloat(); toast("已清空"); } });
            }
        }), 14);
        return sv;
    }

    private String curBank() { return sp.getString("bank", BUILT_IN); }

    /**
     * The saved value is (base + progress×step)×mul. The incoming progress is clamped to 0..max so
     * that an out-of-range saved value still places the thumb. Every change writes the preference
     * immediately, even in the middle of a drag.
     */
    private void sliderRow(LinearLayout parent, final String name, final String key, int max, int progress, final int base, final int step, final String unit, final float mul) {
        if (progress < 0) progress = 0;
        if (progress > max) progress = max;
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackground(bg(0xff171c25, 12)); wrap.setPadding(dp(13), dp(7), dp(13), dp(0));
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1,-2); wlp.topMargin = dp(6); parent.addView(wrap, wlp);
        final TextView label = text(name + "  " + (base + progress*step) + unit, 12.5f, 0xffcfe0ff);
        wrap.addView(label);
        SeekBar sb = new SeekBar(this); sb.setMax(max); sb.setProgress(progress); sb.setPadding(0,0,0,0);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                int shown = base + p*step;
                label.setText(name + "  " + shown + unit); sp.edit().putInt(key, (int)(shown*mul)).apply();
                if (u) hotFloat(false); // 拖动时实时刷新（节流）
            }
            public void onStartTrackingTouch(SeekBar s) {}
            // fixArea runs when any slider is released, not only the area sliders; then a forced
            // HOT push sends the settled values.
            public void onStopTrackingTouch(SeekBar s) { fixArea(); hotFloat(true); }
        });
        wrap.addView(sb);
    }
    // 保证弹幕区域下边至少比上边低 8%
    private void fixArea() {
        int top = sp.getInt("barTop", 6), bot = sp.getInt("barBottom", 88);
        // Example: top 80, bottom 82 gives a gap of 2, so bottom becomes 88. A saved top of 95
        // would give 103, so bottom is capped at 100 and top is cut to 85.
        if (bot - top < 8) { bot = top + 8; if (bot > 100) { top = Math.min(top, 85); bot = 100; } sp.edit().putInt("barTop", top).putInt("barBottom", bot).apply(); }
    }

    // ===================== 状态刷新 =====================

    private void refreshStats() {
        // Returns early until buildUi has created the header views.
        if (tvBank == null || tvStat == null) return;
        try {
            String bank = curBank();
            int total = db.count(bank), mastered = db.countMastered(bank), pending = Math.max(0, total - mastered);
            // One decimal place below 10 percent, whole numbers above. Example: 3 of 200 is 1.5,
            // so round(15)/10 shows "1.5"; 50 of 200 is 25, shown as "25". An empty bank shows
            // "0".
            String pct = total == 0 ? "0" : (mastered*100f/total >= 10 ? String.valueOf(Math.round(mastered*100f/total)) : String.valueOf(Math.round(mastered*100f/total*10f)/10f));
            tvBank.setText(bank + "  ·  " + total + " 词");
            db.ensurePool(bank, poolTarget()); // 每次刷新都补足学习池
            tvStat.setText("已掌握 " + mastered + "  ·  未掌握 " + pending + "  ·  " + pct + "%");
            tvStat.setTextColor(mastered > 0 ? 0xff8fd3a8 : 0xff7e8fa8);
        } catch (Throwable t) {}
        updateBankLabels();
        updateToggles();
        updatePoolButtons();
    }

    // 学习池大小：默认 30，限制在 5~2000
    private int poolTarget() {
        // The first call after install overwrites any earlier poolSize with 30. Later calls only
        // read and clamp.
        if (!sp.getBoolean("poolMigrated30", false)) { // 一次性迁移：重置为 30
            sp.edit().putInt("poolSize", 30).putBoolean("poolMigrated30", true).apply();
        }
        int v = sp.getInt("poolSize", 30);
        // Example: a saved 3 is raised to 5 and a saved 5000 is lowered to 2000.
        if (v < 5) v = 5;
        if (v > 2000) v = 2000;
        return v;
    }

    // 学习池档位按钮：点击即切换为该大小
    private Button poolBtn(final int v) {
        Button b = btn(String.valueOf(v), 0xff171c25, 0xffd8e3f0, new View.OnClickListener() {
            @Override public void onClick(View x) {
                // Clicking the size already in use does nothing. Otherwise the pool for the
                // current bank is topped up to the new size before the redraw, and an ensurePool
                // failure is ignored.
                if (poolTarget() == v) return;
                sp.edit().putInt("poolSize", v).apply();
                try { db.ensurePool(curBank(), v); } catch (Throwable t) {}
                refresh(); reloadFloat(); // 悬浮在跑时重新拉起，让新学习池生效
                toast("学习池 " + v + " 词");
            }
        });
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setPadding(dp(8), dp(6), dp(8), dp(6));
        b.setMinWidth(0); b.setMinimumWidth(0); // Button 默认最小宽会让三个按钮挤不匀
        return b;
    }
    /**
     * Highlights the button whose value equals poolTarget. A saved size other than 20, 30 or 40
     * leaves all three plain.
     */
    private void updatePoolButtons() {
        int t = poolTarget();
        Button[] pb = {btnPool20, btnPool30, btnPool40}; int[] pv = {20, 30, 40};
        for (int i = 0; i < pb.length; i++) {
            if (pb[i] == null) continue;
            boolean act = (t == pv[i]);
            pb[i].setTextColor(act ? 0xff8fd3a8 : 0xff7a8797);
            pb[i].setBackground(bg(act ? 0xff1b2e22 : 0xff171c25, 10));
        }
    }

    /**
     * Produces the bank name, then mastered/total; for example 12 of 300 mastered reads as
     * "12/300".
     */
    private String bankLabel(String name) { return name + "  " + db.countMastered(name) + "/" + db.count(name); }
    private void updateBankLabels() {
        for (int i = 0; i < labelViews.size(); i++) {
            // Stops if the two lists ever differ in length, so a label is never paired with the
            // wrong name.
            if (i >= labelNames.size()) break;
            TextView tv = labelViews.get(i);
            if (tv != null) try { tv.setText(bankLabel(labelNames.get(i))); } catch (Throwable t) {}
        }
    }
    /**
     * Statistics come first, then the list. Errors while building the list are swallowed so a Db
     * error cannot crash the screen.
     */
    private void refresh() { refreshStats(); if (bankBox == null) return; try { rebuildBankList(); } catch (Throwable t) {} }

    /**
     * Both label lists are cleared before refilling, so their indexes match the new rows.
     */
    private void rebuildBankList() {
        final String cur = curBank();
        bankBox.removeAllViews();
        labelNames.clear(); labelViews.clear();
        List<String> names = db.bankNames();
        if (names.isEmpty()) {
            TextView tip = text("还没有词库，点上面「导入词库」", 12, 0xff67758a);
            tip.setPadding(dp(4), dp(10), 0, dp(10)); bankBox.addView(tip);
        }
        for (final String name : names) {
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.HORIZONTAL); item.setGravity(Gravity.CENTER_VERTICAL);
            item.setBackground(bg(name.equals(cur) ? 0xff232c3c : 0xff171c25, 12));
            item.setPadding(dp(13), dp(9), dp(9), dp(9));
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(-1,-2); ilp.topMargin = dp(6); bankBox.addView(item, ilp);
            final TextView lbl = text(bankLabel(name), 12.5f, name.equals(cur) ? 0xffcfe0ff : 0xff9fb0c6);
            labelNames.add(name); labelViews.add(lbl);
            item.addView(lbl, new LinearLayout.LayoutParams(0,-2,1));
            TextView pick = text(name.equals(cur) ? "使用中" : "切换", 12.5f, name.equals(cur) ? 0xff4ade80 : 0xff7fb0ff);
            pick.setPadding(dp(10),dp(4),dp(10),dp(4)); pick.setOnClickListener(new View.OnClickListener() {
                // Selecting the bank already in use does nothing. Otherwise the new bank is saved
                // and a running overlay is restarted on it.
                public void onClick(View v) { if (name.equals(curBank())) return; sp.edit().putString("bank", name).apply(); refresh(); reloadFloat(); toast("→ " + name); }
            }); item.addView(pick);
            TextView del = text("删除", 12.5f, 0xffb06a6a); del.setPadding(dp(10),dp(4),dp(6),dp(4));
            del.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirm("删除词库", "删除「" + name + "」及其进度？", new Runnable() { public void run() {
                        db.deleteBank(name);
                        // When the current bank was deleted, the first remaining bank from
                        // Db.bankNames becomes current, or BUILT_IN if none remain.
                        if (name.equals(curBank())) { List<String> l = db.bankNames(); sp.edit().putString("bank", l.isEmpty()?BUILT_IN:l.get(0)).apply(); }
                        refresh(); reloadFloat(); toast("已删除");
                    }});
                }
            }); item.addView(del);
        }
        // The restore link appears only while no bank has the built-in name.
        if (!names.contains(BUILT_IN)) {
            TextView restore = text("＋ 恢复内置四级词汇", 12.5f, 0xff7fb0ff);
            restore.setPadding(dp(4), dp(12), dp(4), dp(4));
            restore.setOnClickListener(new View.OnClickListener() {
                // Seeds into BUILT_IN again and selects it even if 0 words were imported.
                public void onClick(View v) { int n = seedFromAssets("cet4.csv", BUILT_IN); sp.edit().putString("bank", BUILT_IN).apply(); refresh(); reloadFloat(); toast("已导入 " + n + " 词"); }
            });
            bankBox.addView(restore);
        }
    }

    private void updateToggles() {
        // Until buildUi has run, the toggle buttons are null and nothing is repainted.
        if (btnCard == null || btnBarrage == null) return;
        boolean c = sp.getBoolean("showCard", true), b = sp.getBoolean("showBarrage", true);
        btnCard.setText(c ? "● 开" : "○ 关"); btnCard.setTextColor(c ? 0xff8fd3a8 : 0xff7a8797);
        btnCard.setBackground(bg(c ? 0xff1b2e22 : 0xff171c25, 12));
        btnBarrage.setText(b ? "● 开" : "○ 关"); btnBarrage.setTextColor(b ? 0xff8fd3a8 : 0xff7a8797);
        btnBarrage.setBackground(bg(b ? 0xff1b2e22 : 0xff171c25, 12));
        if (btnSpeak != null) {
            boolean s = sp.getBoolean("speakCard", true);
            btnSpeak.setText(s ? "● 开" : "○ 关"); btnSpeak.setTextColor(s ? 0xff8fd3a8 : 0xff7a8797);
            btnSpeak.setBackground(bg(s ? 0xff1b2e22 : 0xff171c25, 12));
        }
    }
    private LinearLayout groupHeader(String title, Button right) {
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = text(title, 15, 0xffcfe0ff); t.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0,-2,1); tlp.leftMargin = dp(2); h.addView(t, tlp);
        right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); right.setPadding(dp(16),dp(6),dp(16),dp(6));
        h.addView(right, new LinearLayout.LayoutParams(-2,-2));
        return h;
    }
    // 卡片/弹幕开关：交给 Mod.onToggle 处理，再同步服务
    private Button toggleBtn(final String key) {
        return btn("", 0xff171c25, 0xffd8e3f0, new View.OnClickListener() {
            public void onClick(View v) {
                // syncService runs after Mod.onToggle, so it reads the preferences as they stand
                // after the click.
                Mod.onToggle(MainActivity.this, key);
                syncService(true);
            }
        });
    }

    // 悬浮是否活着：心跳未超过 max(90 秒, 切换间隔×3)
    private boolean floatAlive() {
        // Needs both the RUNNING flag and a positive lastBeat. A service that has not recorded a
        // beat counts as not running.
        if (!FloatService.RUNNING || FloatService.lastBeat <= 0) return false;
        // Example: an interval of 8000 ms gives 24000, so the window is 90 s; 40000 ms would give
        // a 120 s window.
        long win = Math.max(90000L, sp.getInt("interval", 8000) * 3L);
        return System.currentTimeMillis() - FloatService.lastBeat < win;
    }

    /**
     * Time of the last HOT push, from uptimeMillis, so wall-clock changes do not disturb the
     * throttle.
     */
    private long lastHot = 0;
    // 滑块拖动时用：服务在跑就实时推配置，给 80ms 节流防轰炸发送
    private void hotFloat(boolean immediate) {
        if (!floatAlive()) return;
        long now = SystemClock.uptimeMillis();
        // Example: drag events at 0, 50 and 90 ms send pushes at 0 and 90 only; a forced push
        // always goes out and restarts the 80 ms window.
        if (!immediate && (now - lastHot) < 80) return;
        lastHot = now;
        try { startService(new Intent(this, FloatService.class).setAction("com.selravo.words.HOT")); } catch (Throwable t) {}
    }
    private void reloadFloat() { if (!floatAlive()) return; startServiceNow(); } // 悬浮在跑时重新发送启动命令

    // 一次性升级：用内置词表更新四级词库的背面内容
    private void posUpgrade() {
        // The version is written only after the asset parses, so a read failure retries on the
        // next launch. An empty parse still marks the upgrade done without touching Db.
        if (sp.getInt("posVer", 1) >= 2) return;
        try {
            List<Word> ws = Csv.parse(read(getAssets().open("cet4.csv")));
            if (!ws.isEmpty()) db.updateBacks(ws, BUILT_IN);
            sp.edit().putInt("posVer", 2).apply();
        } catch (Throwable t) {}
    }

    /**
     * yes runs only when the positive button is pressed; a failure to show the dialog is ignored.
     */
    private void confirm(String title, String msg, final Runnable yes) {
        try { new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) { yes.run(); } }).show(); } catch (Throwable t) {}
    }

    // ===================== 总开关 / 服务控制 =====================

    private boolean hasOverlay() { return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this); }

    // 无条件把服务拉起（不读开关）
    private void startServiceNow() {
        try {
            Intent i = new Intent(this, FloatService.class).setAction("com.selravo.words.START");
            // From API 26 a background-started service must go through startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } catch (Throwable t) { toast("启动失败，请重试"); }
    }

    // 卡片/弹幕/发音任一开着 → 确保运行；全关 → 停止服务
    private void syncService(boolean manual) {
        // Toggles are repainted first so the screen matches the preferences even when the service
        // is not started. The order of checks is: all off stops the service, then overlay
        // permission, then an empty bank. Only manual calls show toasts or open the permission
        // screen.
        updateToggles();
        boolean c = sp.getBoolean("showCard", true), b = sp.getBoolean("showBarrage", true), s = sp.getBoolean("speakCard", true);
        if (!c && !b && !s) { // 统一停机
            try { stopService(new Intent(this, FloatService.class)); } catch (Throwable t) {}
            if (manual) toast("悬浮已停止");
            return;
        }
        if (!hasOverlay()) {
            if (manual) { toast("需要「显示在其他应用上层」权限");
                try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()))); } catch (Throwable t) { toast("请到系统设置里手动开启"); } }
            return;
        }
        if (db.count(curBank()) == 0) { if (manual) toast("当前词库没有单词"); return; }
        startServiceNow();
        if (manual) { StringBuilder sb = new StringBuilder(); if (c) sb.append("卡片 "); if (b) sb.append("弹幕 "); if (s) sb.append("发音 "); toast(sb.length()==0 ? "已开启" : sb.toString().trim() + " 已开启"); }
    }

    // ===================== 导入 =====================

    private void pickFile() {
        // Accepts any MIME type; Csv.parse decides whether the content is usable.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT); it.addCategory(Intent.CATEGORY_OPENABLE); it.setType("*/*");
        try { startActivityForResult(it, REQ_IMPORT); } catch (Throwable t) { toast("没有可用的文件选择器"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Ignores other request codes, a cancelled picker and results without a URI.
        if (req != REQ_IMPORT || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData(); String text;
        try { text = read(getContentResolver().openInputStream(uri)); } catch (Throwable t) { toast("读取失败"); return; }
        final List<Word> list = Csv.parse(text);
        // Csv.parse found no words, so no dialog is shown.
        if (list.isEmpty()) { toast("没解析出单词，格式：正面,音标,释义"); return; }
        final EditText input = new EditText(this); input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The suggested name counts the existing banks plus one; with 2 banks it ends in 3.
        input.setText("词库" + (db.bankNames().size()+1)); input.setSelectAllOnFocus(true);
        try {
            new AlertDialog.Builder(this).setTitle("识别到 " + list.size() + " 个单词").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("导入", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Surrounding spaces are trimmed, and a blank entry falls back to the
                        // default bank name.
                        String name = input.getText().toString().trim(); if (name.length() == 0) name = "词库";
                        List<Word> fresh = new ArrayList<Word>();
                        // Fronts already in the target bank are skipped, so importing into an
                        // existing bank adds only new words.
                        for (Word x : list) if (!db.exists(x.front, name)) fresh.add(x);
                        // The target bank becomes current even when 0 words were added.
                        int n = db.insertAll(fresh, name); sp.edit().putString("bank", name).apply();
                        refresh(); reloadFloat(); toast("已导入 " + n + " 词");
                    }
                }).show();
        } catch (Throwable t) {}
    }

    /**
     * Any error while showing the toast is swallowed, so a toast can never interrupt the caller.
     */
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable t) {} }
}
