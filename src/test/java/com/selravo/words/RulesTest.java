/* The rules the jobs rest on: Csv.parse, Db's bank, progress and pool rules, Meaning. */
package com.selravo.words;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds a Db on the Robolectric application for each test instance and checks the results only
 * through Db's own queries, with the Csv and Meaning checks calling their static methods directly.
 * The helpers w and words build Word objects, and row flattens one into front|phonetic|back, so a
 * whole word can be compared as a single string.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Db db = new Db(Ui.app());

    static Word w(String front, String phonetic, String back) { Word x = new Word(); x.front = front; x.phonetic = phonetic; x.back = back; return x; }
    /**
     * Gives fronts bank+0 through bank+(n-1), an empty phonetic and the back "n. 词i".
     */
    static List<Word> words(String bank, int n) { List<Word> l = new ArrayList<Word>(); for (int i = 0; i < n; i++) l.add(w(bank + i, "", "n. 词" + i)); return l; }
    static String row(Word x) { return x.front + "|" + x.phonetic + "|" + x.back; }

    @Test public void csvPicksTheSeparatorAndHonoursQuotes() {
        // A line containing a tab splits on the tab, so the comma stays inside the phonetic. In
        // the second line the comma splits and the tab stays in the back; with only two fields the
        // second one becomes the back, as the duo row below also shows.
        assertEquals("a|b, c|x", row(Csv.parse("a\tb, c\tx").get(0)));
        assertEquals("a||b\tc", row(Csv.parse("a,b\tc").get(0)));
        // A quoted field keeps its comma, and a doubled quote inside quotes yields a single quote.
        assertEquals("x,y|ph|say \"hi\"", row(Csv.parse("\"x,y\",ph,\"say \"\"hi\"\"\"").get(0)));
    }

    @Test public void csvSkipsBomHeaderBlankLinesAndEmptyFrontsAndFillsShortRows() {
        // The BOM, the header row, blank lines and the row whose front is only spaces are dropped,
        // which leaves 3 words; a row with only a front gets an empty phonetic and back.
        List<Word> l = Csv.parse("\ufeff单词,音标,释义\r\n\r\nsolo\nduo,两个\n  ,x,y\nword,w,m");
        assertEquals(3, l.size());
        assertEquals("solo||", row(l.get(0)));
        assertEquals("duo||两个", row(l.get(1)));
        assertEquals("word|w|m", row(l.get(2)));
        // An English header beginning with Front is skipped as well.
        assertEquals(1, Csv.parse("Front,ph\nx,y").size());
        assertTrue(Csv.parse(null).isEmpty());
    }

    @Test public void dbStoresTrimmedWordsUpdatesBacksAndFindsExisting() {
        // Only the first entry counts: a blank front, a null entry and a null front are all
        // skipped, and the first is stored trimmed as a and b.
        assertEquals(1, db.insertAll(Arrays.asList(w("  a ", null, " b "), w(" ", "", "x"), null, w(null, "", "")), "B"));
        assertEquals("a||b", row(db.next("B")));
        // Returns 1 because only the existing word a is updated; the unknown zz is not inserted.
        assertEquals(1, db.updateBacks(Arrays.asList(w("a", "eɪ", "n. 甲"), w("zz", "", "")), "B"));
        assertEquals("a|eɪ|n. 甲", row(db.next("B")));
        assertTrue(db.exists("a", "B"));
        assertFalse(db.exists("a", "C"));
        // The lookup depends on both the bank and the letter case.
        assertFalse(db.exists("A", "B"));
    }

    @Test public void dbProgressRulesStayInsideTheirBank() throws Exception {
        // The B words are inserted first, so the ids used below rely on them getting 1 to 3 and
        // the C words 4 and 5.
        db.insertAll(words("B", 3), "B"); db.insertAll(words("C", 2), "C");
        db.ensurePool("B", 3); db.ensurePool("C", 2);
        assertNull(db.unmasterLast("B"));
        // The pause gives id 2 a later mastered time than id 1, so undo returns B1; id 4 is a word
        // of bank C.
        db.markMastered(1); Thread.sleep(5); db.markMastered(2); db.markMastered(4);
        assertEquals("B1", db.unmasterLast("B").front);
        assertEquals(1, db.countMastered("B"));
        db.resetProgress("B");
        assertEquals(0, db.countMastered("B"));
        assertEquals(0, db.poolCount("B"));
        assertEquals(1, db.countMastered("C"));
        db.deleteBank("C");
        assertEquals(0, db.count("C"));
        assertEquals(0, db.poolCount("C"));
        assertEquals(Arrays.asList("B"), db.bankNames());
    }

    @Test public void poolCycleShowsEveryPoolWordOnceBeforeANewRound() {
        db.insertAll(words("P", 10), "P");
        assertEquals(5, db.ensurePool("P", 5));
        Set<String> seen = new HashSet<String>();
        // Five calls on a pool of five return five different words, which ends the round.
        for (int i = 0; i < 5; i++) seen.add(db.nextCycle("P").front);
        assertEquals(5, seen.size());
        assertEquals(0, db.roundLeft("P"));
        // The sixth call opens a new round that takes one word, leaving 4.
        assertTrue(seen.contains(db.nextCycle("P").front));
        assertEquals(4, db.roundLeft("P"));
    }

    @Test public void ensurePoolPurgesMasteredTrimsAndTopsUp() {
        db.insertAll(words("P", 10), "P");
        db.ensurePool("P", 5);
        Word a = db.nextPooled("P"); db.markMastered(a.id);
        // The mastered word leaves the pool and a replacement keeps its size at 5.
        assertEquals(5, db.ensurePool("P", 5));
        for (int i = 0; i < 5; i++) assertNotEquals(a.id, db.nextCycle("P").id);
        assertEquals(3, db.ensurePool("P", 3));
        assertEquals(3, db.poolCount("P"));
        // Asking for 20 gives 9: ten words minus the one that is mastered.
        assertEquals(9, db.ensurePool("P", 20));
        assertEquals(9, db.poolCount("P"));
    }

    @Test public void meaningPrefersTheCuratedEntry() {
        Meaning.load(Ui.app());
        // The trimmed front, in a different letter case, still finds the curated entry, which wins
        // over the given back.
        assertEquals("v. 放弃；抛弃", Meaning.of("Abandon ", "x"));
        assertEquals("n. 甲", Meaning.of("zzz", "n. 甲"));
    }

    @Test public void meaningShortensTagsSensesAndBrackets() {
        // vt. and n. merge into v./n., and each semicolon group keeps only its first sense before
        // the comma.
        assertEquals("v./n. 放弃", Meaning.parse("vt. & n. 放弃；抛弃"));
        assertEquals("v. 接近；方法", Meaning.parse("v. 接近，靠近；方法"));
        // Bracketed labels are removed, and only the first two senses stay.
        assertEquals("n. 说法；计程序", Meaning.parse("n. (口)说法；[计]程序；运行"));
        // The over-long middle sense is dropped, so the last one still fits.
        assertEquals("adj. 好；坏", Meaning.parse("adj. 好；非常非常非常非常长的意思啊；坏"));
        assertEquals("abc. 测试", Meaning.parse("abc. 测试"));
        assertEquals("n. （）", Meaning.parse("n. （）"));
        String l = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        // Text without a tag is cut to 26 characters.
        assertEquals(l.substring(0, 26), Meaning.parse(l));
        assertEquals("", Meaning.parse(null));
    }
}
