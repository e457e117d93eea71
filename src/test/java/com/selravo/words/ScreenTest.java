/* Settings screen jobs (JOBS.md 1-14), driven through MainActivity as Robolectric runs it. */
package com.selravo.words;

import static com.selravo.words.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Launches MainActivity under Robolectric and drives it by clicking views found by their text.
 * Each test then checks the wb preferences, Db counts, toasts and the intents sent to
 * FloatService. launch drains the recorded service intents, so a later check sees only what the
 * step under test sent. The statics RUNNING and lastBeat are reset before each test because their
 * values would otherwise carry over within the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    static final String CET4 = "四级词汇";
    ActivityController<MainActivity> ac;
    Db db;

    @Before public void setUp() { FloatService.RUNNING = false; FloatService.lastBeat = 0; db = new Db(app()); }

    View launch() {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        while (started() != null) ;
        return root();
    }
    View root() { return ac.get().getWindow().getDecorView(); }
    static Word word(String front, String back) { Word w = new Word(); w.front = front; w.back = back; return w; }
    /**
     * Reads the word table directly and returns the id of the first row with that front.
     */
    long firstId(String front) {
        android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM word WHERE front=?", new String[]{front});
        c.moveToFirst(); long id = c.getLong(0); c.close(); return id;
    }

    @Test public void firstLaunchSeedsBuiltInBankAndPosUpgradeRewritesItsBacksOnce() {
        launch();
        assertEquals(40, db.count(CET4));
        assertEquals("已导入内置四级词汇 40 词", toast());
        db.deleteBank(CET4);
        db.insertAll(Arrays.asList(word("abandon", "旧释义")), CET4);
        // With posVer set back to 1, the next launch rewrites the backs of the built-in bank
        // without seeding it again, so the count stays 1.
        wb().edit().putInt("posVer", 1).commit();
        launch();
        assertEquals(1, db.count(CET4));
        assertEquals("vt. 放弃；抛弃；离弃", db.next(CET4).back);
    }

    @Test public void headerShowsBankNumbersAndLongPressTellsServiceState() {
        launch();
        // Three of 40 mastered leaves 37, and 3/40 is 7.5%.
        for (String f : new String[]{"ability", "absent", "absorb"}) db.markMastered(firstId(f));
        View r = launch();
        assertNotNull(find(r, CET4 + "  ·  40 词"));
        View header = (View) find(r, "已掌握 3  ·  未掌握 37  ·  7.5%").getParent();
        header.performLongClick();
        assertEquals("悬浮未运行", toast());
        service();
        header.performLongClick();
        // With the service running, the diagnostic shows the default pool size of 30, filled.
        assertTrue(toast(), toast().startsWith("词库 四级词汇 · 池 30/30"));
    }

    @Test public void cardSwitchStopsAsksPermissionRefusesEmptyBankOrStarts() {
        View r = launch();
        next(r, "卡片").performClick();
        // Without overlay permission, the click leaves both overlay switches off and opens the
        // system permission screen.
        assertFalse(wb().getBoolean("showCard", true) || wb().getBoolean("showBarrage", true));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(ac.get()).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        next(r, "卡片").performClick();
        assertEquals(FloatService.START, action());
        assertEquals("卡片 弹幕 发音 已开启", toast());
        wb().edit().putBoolean("speakCard", false).commit();
        next(r, "卡片").performClick();
        assertNotNull(shadowOf(ac.get().getApplication()).getNextStoppedService());
        assertEquals("悬浮已停止", toast());
        // A bank with no words stops the start: a toast is shown and no intent is sent.
        wb().edit().putBoolean("speakCard", true).putString("bank", "空").commit();
        next(r, "卡片").performClick();
        assertEquals("当前词库没有单词", toast());
        assertNull(started());
    }

    @Test public void barrageSwitchTakesTheSamePathWithItsKey() {
        ShadowSettings.setCanDrawOverlays(true);
        View r = launch();
        next(r, "弹幕").performClick();
        assertFalse(wb().getBoolean("showBarrage", true));
        // With the barrage off, only speech is listed, and the service is still started.
        assertEquals("发音 已开启", toast());
        assertEquals(FloatService.START, action());
    }

    @Test public void speechSwitchFlipsSpeakCardAndReachesTheRunningService() {
        ShadowSettings.setCanDrawOverlays(true);
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<FloatService> sc = Robolectric.buildService(FloatService.class, started()).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Counts speech from the first start, so the check below sees only what comes after the
        // switch.
        int spoken = tts.getSpokenTextList().size();
        TextView b = (TextView) next(root(), "发音（每换一词读一次）");
        b.performClick();
        assertFalse(wb().getBoolean("speakCard", true));
        assertEquals("○ 关", b.getText().toString());
        assertEquals("发音已关", toast());
        Intent sent = started();
        assertEquals(FloatService.START, sent.getAction());
        // Restarts with the new intent; 16 seconds of ticks must add no spoken words.
        sc.withIntent(sent).startCommand(0, 2);
        idle(16000);
        assertEquals(spoken, tts.getSpokenTextList().size());
        // With both overlays off, turning speech off leaves nothing to run, so the service is
        // stopped.
        wb().edit().putBoolean("showCard", false).putBoolean("showBarrage", false).putBoolean("speakCard", true).commit();
        b.performClick();
        assertNotNull(shadowOf(ac.get().getApplication()).getNextStoppedService());
    }

    @Test public void slidersSaveScaledValuesKeepTheAreaOpenAndPushHot() {
        View r = launch();
        service();
        slide(r, "切换间隔", 12); assertEquals(15000, wb().getInt("interval", 0));
        assertEquals(FloatService.HOT, action());
        slide(r, "卡片字号", 18); assertEquals(32, wb().getInt("cardSize", 0));
        slide(r, "出现间隔", 0); assertEquals(5000, wb().getInt("rate", 0));
        slide(r, "穿屏时长", 26); assertEquals(60000, wb().getInt("speed", 0));
        slide(r, "弹幕字号", 9); assertEquals(20, wb().getInt("barSize", 0));
        slide(r, "区域上边", 80);
        // Moving the bottom to 0 while the top is at 80 would close the band; the stored bottom
        // stays at 88.
        slide(r, "区域下边", 0);
        assertEquals(80, wb().getInt("barTop", 0));
        assertEquals(88, wb().getInt("barBottom", 0));
        assertNotNull(find(r, "切换间隔  15 秒"));
    }

    @Test public void recallButtonCyclesThreeModesAndPushesHot() {
        View r = launch();
        service();
        click(r, "回忆模式：关闭");
        // The mode moves from 0 to 1, and each press pushes HOT to the running service.
        assertEquals(1, wb().getInt("barRecall", -1));
        assertEquals(FloatService.HOT, action());
        click(r, "回忆模式：单词 → 释义（已开）");
        click(r, "反向回忆：释义 → 单词（已开）");
        // The third press wraps the mode back to 0.
        assertEquals(0, wb().getInt("barRecall", -1));
    }

    @Test public void poolButtonSavesSizeRefillsHighlightsAndRestarts() {
        View r = launch();
        service();
        click(r, "20");
        assertEquals(20, wb().getInt("poolSize", 0));
        // The pool is refilled to the new size at once, before the restart.
        assertEquals(20, db.poolCount(CET4));
        assertEquals(FloatService.START, action());
        assertEquals(0xff8fd3a8, find(r, "20").getCurrentTextColor());
        assertEquals(0xff7a8797, find(r, "30").getCurrentTextColor());
    }

    @Test public void importParsesAsksForANameSkipsKnownWordsAndSwitches() {
        View r = launch();
        click(r, "＋  导入词库");
        Intent pick = shadowOf(ac.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri u = Uri.parse("content://docs/bank.tsv");
        // A BOM and a header row, followed by two words separated by tabs.
        String[] file = {"\ufeffword\tphonetic\tmeaning\napple\tˈæpl\tn. 苹果\nabandon\t\tvt. 放弃\n"};
        shadowOf(ac.get().getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(file[0].getBytes(StandardCharsets.UTF_8)));
        shadowOf(ac.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
        assertEquals("识别到 2 个单词", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(CET4);
        // Importing into the existing bank adds only apple, since abandon is already there, which
        // gives 41.
        yes();
        assertEquals("已导入 1 词", toast());
        assertEquals(41, db.count(CET4));
        shadowOf(ac.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("  ");
        yes();
        assertEquals("词库", wb().getString("bank", null));
        assertEquals(2, db.count("词库"));
        // The supplier reads file[0] on each open, so the next result parses blank lines only,
        // finds nothing and opens no new dialog.
        file[0] = "\n \n";
        Object last = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(ac.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u));
        assertEquals("没解析出单词，格式：正面,音标,释义", toast());
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void bankListSwitchesDeletesAfterConfirmingAndRestoresBuiltIn() {
        db.insertAll(Arrays.asList(word("x", "甲"), word("y", "乙")), "乙");
        View r = launch();
        assertEquals(22, ((android.widget.LinearLayout.LayoutParams) find(r, "词库").getLayoutParams()).topMargin);
        next(r, "乙  0/2").performClick();
        assertEquals("乙", wb().getString("bank", null));
        // Deleting the bank in use switches back to the built-in bank.
        next(r, "使用中").performClick();
        yes();
        assertEquals(CET4, wb().getString("bank", null));
        assertEquals(0, db.count("乙"));
        // Deleting the last bank leaves the built-in bank empty, and the restore button reseeds
        // it.
        next(r, "使用中").performClick();
        yes();
        assertEquals(0, db.count(CET4));
        click(r, "＋ 恢复内置四级词汇");
        assertEquals(40, db.count(CET4));
        assertEquals("已导入 40 词", toast());
    }

    @Test public void undoUnmastersTheLatestWordAndReturnsItToThePool() {
        View r = launch();
        click(r, "撤销上一个");
        assertEquals("没有可撤销的", toast());
        long id = firstId("avoid");
        // The word is mastered, dropped from the pool and the pool refilled, so undo has to put it
        // back into the pool itself.
        db.markMastered(id); db.dropFromPool(id, CET4); db.ensurePool(CET4, 30);
        click(r, "撤销上一个");
        assertEquals("已恢复 avoid", toast());
        assertEquals(0, db.countMastered(CET4));
        android.database.Cursor c = db.getReadableDatabase().rawQuery("SELECT 1 FROM pool WHERE wid=" + id, null);
        assertEquals(1, c.getCount()); c.close();
    }

    @Test public void resetProgressClearsMasteredAfterConfirming() {
        View r = launch();
        db.markMastered(firstId("avoid")); db.markMastered(firstId("aware"));
        click(r, "清空进度");
        // Before the dialog is confirmed, nothing has been cleared.
        assertEquals(2, db.countMastered(CET4));
        yes();
        assertEquals(0, db.countMastered(CET4));
        assertEquals("已清空", toast());
    }

    @Test public void progressBroadcastRefreshesAndConfigurationChangeRebuilds() {
        View r = launch();
        db.markMastered(firstId("avoid"));
        ac.get().sendBroadcast(new Intent("com.selravo.words.PROGRESS"));
        // Runs the work the broadcast posted to the main looper.
        idle(0);
        TextView stat = find(r, "已掌握 1  ·  未掌握 39  ·  2.5%");
        assertNotNull(stat);
        Configuration land = new Configuration(ac.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        MainActivity before = ac.get();
        ac.configurationChange(land);
        // The activity survives the change, but its views are rebuilt, so the statistics row is a
        // new object.
        assertSame(before, ac.get());
        TextView rebuilt = find(root(), "已掌握 1  ·  未掌握 39  ·  2.5%");
        assertNotNull(rebuilt);
        assertNotSame(stat, rebuilt);
    }

    @Test public void comingBackRestartsTheServiceOnlyWhenItsHeartbeatIsStale() {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        service();
        ac.pause().resume();
        // The heartbeat from the service just started is fresh, so resuming sends nothing.
        assertNull(started());
        // A heartbeat 100 s old counts as stale, so the next resume sends START.
        FloatService.lastBeat = System.currentTimeMillis() - 100000;
        ac.pause().resume();
        assertEquals(FloatService.START, action());
    }
}
