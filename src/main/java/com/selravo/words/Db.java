/*
 * Stores word cards grouped by bank in SQLite, plus a pool table holding a per-bank subset of word
 * ids used for drilling. Word rows carry a mastered flag, a hit count and a last-touched
 * timestamp; pool rows carry a random ord key and a seen flag. next and nextPooledEx draw any
 * unmastered word at random, so repeats are possible. nextCycle walks the pool in ord order, marks
 * each entry seen and reshuffles once every entry has been seen. ensurePool and returnToPool keep
 * the pool near a target size. Almost every method swallows exceptions and returns 0, null, false
 * or nothing instead.
 */
package com.selravo.words;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** SQLite 单词库 */
public class Db extends SQLiteOpenHelper {
    private static final String NAME="words.db";
    private static final int VER=2;
    public Db(Context c){ super(c,NAME,null,VER);
        // Failure to enable write-ahead logging is ignored, and the helper keeps working without
        // it.
        try{ setWriteAheadLoggingEnabled(true); }catch(Throwable t){}
    }
    @Override public void onConfigure(SQLiteDatabase db){
        try{ super.onConfigure(db); db.enableWriteAheadLogging(); }catch(Throwable t){}
    }
    @Override public void onCreate(SQLiteDatabase db){
        // mastered holds 0 or 1; last holds epoch milliseconds written by markMastered and
        // markSeen, and unmasterLast orders by it.
        db.execSQL("CREATE TABLE word(_id INTEGER PRIMARY KEY AUTOINCREMENT,front TEXT NOT NULL,phonetic TEXT,back TEXT,bank TEXT,mastered INTEGER DEFAULT 0,hits INTEGER DEFAULT 0,last INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_bank ON word(bank)");
        db.execSQL("CREATE INDEX idx_mastered ON word(mastered)");
        // createPool also runs from onUpgrade and onOpen, so the pool table exists however the
        // database was reached; IF NOT EXISTS makes repeat runs harmless.
        createPool(db);
    }
    private static void createPool(SQLiteDatabase db){
        try{
            db.execSQL("CREATE TABLE IF NOT EXISTS pool(_id INTEGER PRIMARY KEY AUTOINCREMENT,wid INTEGER NOT NULL,bank TEXT NOT NULL,ord INTEGER DEFAULT 0,seen INTEGER DEFAULT 0)");
            // The unique (wid,bank) index is what lets the CONFLICT_IGNORE inserts below skip
            // words already pooled in that bank.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_pool_w ON pool(wid,bank)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_pool_bank2 ON pool(bank)");
        }catch(Throwable t){}
        boolean hasOrd=false, hasSeen=false; Cursor c=null;
        // Column 1 of table_info is the column name; the scan finds pool tables that predate the
        // ord or seen columns.
        try{ c=db.rawQuery("PRAGMA table_info(pool)",null);
            while(c.moveToNext()){ String n=c.getString(1);
                if("ord".equals(n)) hasOrd=true; else if("seen".equals(n)) hasSeen=true; }
        }catch(Throwable t){} close(c);
        // Existing rows get a random ord from 0 to 999999 so cycle order starts shuffled.
        if(!hasOrd){ try{ db.execSQL("ALTER TABLE pool ADD COLUMN ord INTEGER DEFAULT 0"); db.execSQL("UPDATE pool SET ord=ABS(RANDOM()%1000000)"); }catch(Throwable t){} }
        if(!hasSeen){ try{ db.execSQL("ALTER TABLE pool ADD COLUMN seen INTEGER DEFAULT 0"); }catch(Throwable t){} }
    }
    /**
     * Upgrades only ensure the pool table; the word table is left as is.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int o,int n){ createPool(db); }
    @Override public void onOpen(SQLiteDatabase db){
        try{ super.onOpen(db); }catch(Throwable t){} createPool(db);
    }

    // ====== 词库查询 ======
    public List<String> bankNames(){
        List<String> r=new ArrayList<String>(); Cursor c=null;
        try{
            c=getReadableDatabase().rawQuery("SELECT bank,COUNT(*) FROM word GROUP BY bank ORDER BY bank",null);
            // A null or empty bank name is reported as a fixed placeholder label; the COUNT column
            // is never read.
            while(c.moveToNext()){ String n=c.getString(0); r.add((n==null||n.length()==0)?"未命名":n); }
        }catch(Throwable t){} close(c); return r;
    }
    public int count(String bank){
        // A null bank counts across all banks.
        return bank==null?scalar("SELECT COUNT(*) FROM word"):scalar("SELECT COUNT(*) FROM word WHERE bank=?",bank);
    }
    public int countMastered(String bank){
        return bank==null?scalar("SELECT COUNT(*) FROM word WHERE mastered=1"):scalar("SELECT COUNT(*) FROM word WHERE mastered=1 AND bank=?",bank);
    }

    /**
     * The fragment has one placeholder, so callers must pass exactly one argument when bank is
     * non-null.
     */
    private String and(String bank){ return bank==null?"":" AND bank=?"; }
    private int scalar(String sql,String... a){
        // Empty varargs become null selection args; no row or any error yields 0.
        Cursor c=null; try{ c=getReadableDatabase().rawQuery(sql,a==null||a.length==0?null:a);
            return c.moveToFirst()?c.getInt(0):0;
        }catch(Throwable t){ return 0; } finally{ close(c); }
    }
    public Word next(String bank){
        // Returns null when the bank has no unmastered words.
        String sql="SELECT _id,front,phonetic,back,bank FROM word WHERE mastered=0"+(bank==null?"":" AND bank=?")+" ORDER BY RANDOM() LIMIT 1";
        Cursor c=null; try{ c=getReadableDatabase().rawQuery(sql,bank==null?null:new String[]{bank});
            if(c.moveToNext()){ Word w=new Word(); w.id=c.getLong(0); w.front=c.getString(1); w.phonetic=c.getString(2); w.back=c.getString(3); w.bank=c.getString(4); return w; }
        }catch(Throwable t){} finally{ close(c); } return null;
    }
    // ===== 随机池 =====
    public int poolCount(String bank){ return scalar("SELECT COUNT(*) FROM pool WHERE bank=?",bank); }
    public Word nextPooled(String bank){ return nextPooledEx(bank, null); }
    public Word nextPooledEx(String bank, long[] exclude){
        StringBuilder sb=new StringBuilder("SELECT w._id,w.front,w.phonetic,w.back,w.bank FROM word w JOIN pool p ON p.wid=w._id WHERE p.bank=? AND w.mastered=0");
        // Ids are written directly into the SQL, e.g. {3,7} adds " AND w._id NOT IN (3,7)"; a null
        // or empty array adds nothing.
        if(exclude!=null && exclude.length>0){ sb.append(" AND w._id NOT IN ("); for(int i=0;i<exclude.length;i++){ if(i>0) sb.append(','); sb.append(exclude[i]); } sb.append(')'); }
        sb.append(" ORDER BY RANDOM() LIMIT 1");
        Cursor c=null; try{ c=getReadableDatabase().rawQuery(sb.toString(), new String[]{bank});
            if(c.moveToNext()){ Word w=new Word(); w.id=c.getLong(0); w.front=c.getString(1); w.phonetic=c.getString(2); w.back=c.getString(3); w.bank=c.getString(4); return w; }
        }catch(Throwable t){} finally{ close(c); } return null;
    }

    // ===== 顺序循环（不出重，学完整轮才重新出）=====
    public Word nextCycle(String bank){
        Word w = cyclePeek(bank);
        // A new round clears seen and reshuffles ord; if the retry is still null, the pool has no
        // unmastered words.
        if(w==null){ startNewRound(bank); w = cyclePeek(bank); } // 自动开新一轮
        if(w==null) return null;
        // Marking the entry seen is what moves the next call on; if this update fails, the same
        // word comes back.
        try{ getWritableDatabase().execSQL("UPDATE pool SET seen=1 WHERE bank=? AND wid=?", new Object[]{bank, Long.valueOf(w.id)}); }catch(Throwable t){}
        return w;
    }
    private Word cyclePeek(String bank){
        // Ties in ord fall back to pool _id so the order is fixed within a round.
        Cursor c=null; try{ c=getReadableDatabase().rawQuery("SELECT w._id,w.front,w.phonetic,w.back,w.bank FROM word w JOIN pool p ON p.wid=w._id WHERE p.bank=? AND w.mastered=0 AND p.seen=0 ORDER BY p.ord ASC, p._id ASC LIMIT 1", new String[]{bank});
            if(c.moveToNext()){ Word w=new Word(); w.id=c.getLong(0); w.front=c.getString(1); w.phonetic=c.getString(2); w.back=c.getString(3); w.bank=c.getString(4); return w; }
        }catch(Throwable t){} finally{ close(c); } return null;
    }
    public void startNewRound(String bank){ try{ getWritableDatabase().execSQL("UPDATE pool SET seen=0, ord=ABS(RANDOM()%1000000) WHERE bank=?", new Object[]{bank}); }catch(Throwable t){} }
    /**
     * Counts unseen pool rows without joining word, so mastered entries still in the pool are
     * included.
     */
    public int roundLeft(String bank){ return scalar("SELECT COUNT(*) FROM pool WHERE bank=? AND seen=0", bank); }

    /** 确保池子有 size 个未掌握词（会清理已掌握的池条目并补齐；池超出则随机丢弃多余） */
    public int ensurePool(String bank, int size){
        // The size is clamped to at least 1; if the database cannot be opened, 0 is returned.
        if(size<1) size=1; SQLiteDatabase db; try{ db=getWritableDatabase(); }catch(Throwable t){ return 0; }
        int cur=0;
        try{
            // Mastered words are purged first so the trim and top-up below act on unmastered
            // entries only.
            db.execSQL("DELETE FROM pool WHERE bank=? AND wid IN (SELECT _id FROM word WHERE mastered=1)",new Object[]{bank});
            cur=poolCount(bank);
            // Example: 25 rows with size 20 deletes 5 random rows of this bank.
            if(cur>size){ int extra=cur-size; db.execSQL("DELETE FROM pool WHERE _id IN (SELECT _id FROM pool WHERE bank=? ORDER BY RANDOM() LIMIT "+extra+")",new Object[]{bank}); cur=poolCount(bank); }
            if(cur<size){
                int need=size-cur; List<Long> have=new ArrayList<Long>(); Cursor c=null;
                // Candidates are unmastered words of the bank not yet pooled, in random order and
                // at most need of them; with 12 rows and size 20, up to 8 are fetched.
                try{ c=db.rawQuery("SELECT _id FROM word WHERE mastered=0 AND bank=? AND _id NOT IN (SELECT wid FROM pool WHERE bank=?) ORDER BY RANDOM() LIMIT "+need,new String[]{bank,bank});
                    while(c.moveToNext()) have.add(Long.valueOf(c.getLong(0))); }finally{ close(c); }
                // When no candidates remain, the pool stays below size and the current count is
                // returned.
                if(have.isEmpty()) return cur;
                db.beginTransaction();
                try{
                    // Each new entry gets a random ord and seen=0, so it joins the round still in
                    // progress.
                    for(int i=0;i<have.size();i++){ ContentValues cv=new ContentValues(); cv.put("wid",have.get(i)); cv.put("bank",bank); cv.put("ord",Integer.valueOf((int)(Math.random()*1000000))); cv.put("seen",Integer.valueOf(0)); try{ db.insertWithOnConflict("pool",null,cv,SQLiteDatabase.CONFLICT_IGNORE); cur++; }catch(Throwable t){} }
                    db.setTransactionSuccessful();
                }finally{ db.endTransaction(); }
            }
        }catch(Throwable t){}
        return Math.max(cur,0);
    }
    /** remove a word from the bank's pool */
    public void dropFromPool(long wid,String bank){
        try{ getWritableDatabase().delete("pool","wid=? AND bank=?",new String[]{String.valueOf(wid),bank}); }catch(Throwable t){}
    }
    /** return a word to the pool; a random entry is dropped first when the pool already holds size words and not this one */
    public void returnToPool(long wid,String bank,int size){
        SQLiteDatabase db; try{ db=getWritableDatabase(); }catch(Throwable t){ return; }
        try{
            // When the pool is at or above size and the word is not pooled yet, one random row of
            // the bank is removed first so the insert does not enlarge it.
            if(poolCount(bank)>=size&&scalar("SELECT COUNT(*) FROM pool WHERE wid=? AND bank=?",String.valueOf(wid),bank)==0){ db.execSQL("DELETE FROM pool WHERE _id IN (SELECT _id FROM pool WHERE bank=? ORDER BY RANDOM() LIMIT 1)",new Object[]{bank}); }
            ContentValues cv=new ContentValues(); cv.put("wid",Long.valueOf(wid)); cv.put("bank",bank); cv.put("ord",Integer.valueOf((int)(Math.random()*1000000))); cv.put("seen",Integer.valueOf(0));
            // If the word is already pooled in this bank, the unique index makes this insert a
            // no-op.
            db.insertWithOnConflict("pool",null,cv,SQLiteDatabase.CONFLICT_IGNORE);
        }catch(Throwable t){}
    }
    public void resetPool(String bank){ try{ getWritableDatabase().delete("pool","bank=?",new String[]{bank}); }catch(Throwable t){} }

    public void markMastered(long id){
        // Setting last records the mastery time that unmasterLast later uses to find the most
        // recent one.
        try{ ContentValues cv=new ContentValues(); cv.put("mastered",1); cv.put("last",System.currentTimeMillis());
            getWritableDatabase().update("word",cv,"_id=?",new String[]{String.valueOf(id)}); }catch(Throwable t){}
    }
    public void markSeen(long id){
        // Updates only the word row's hits and last; the pool's seen flag is untouched.
        try{ getWritableDatabase().execSQL("UPDATE word SET hits=hits+1,last=? WHERE _id=?",new Object[]{System.currentTimeMillis(),Long.valueOf(id)}); }catch(Throwable t){}
    }

    public Word unmasterLast(String bank){
        SQLiteDatabase db; Cursor c=null; try{ db=getWritableDatabase();
            // Picks the most recently mastered word; the returned Word carries only id, front and
            // the bank argument, which may be null.
            String sql="SELECT _id,front FROM word WHERE mastered=1"+(bank==null?"":" AND bank=?")+" ORDER BY last DESC LIMIT 1";
            c=db.rawQuery(sql,bank==null?null:new String[]{bank});
            if(!c.moveToNext()) return null;
            // The cursor is closed before the update, and c is set to null so finally does not
            // close it again.
            long id=c.getLong(0); String front=c.getString(1); close(c); c=null;
            ContentValues cv=new ContentValues(); cv.put("mastered",0); db.update("word",cv,"_id=?",new String[]{String.valueOf(id)});
            Word w=new Word(); w.id=id; w.front=front; w.bank=bank; return w;
        }catch(Throwable t){ return null; } finally{ close(c); }
    }
    public void resetProgress(String bank){
        // WHERE 1=1 lets and() append its clause; mastered and hits are cleared but last is kept,
        // then the bank's pool rows are deleted.
        try{ getWritableDatabase().execSQL("UPDATE word SET mastered=0,hits=0 WHERE 1=1"+and(bank),bank==null?new Object[0]:new Object[]{bank}); resetPool(bank); }catch(Throwable t){}
    }
    public void deleteBank(String bank){
        // Pool rows are removed along with the words so no entries point at deleted ids.
        try{ getWritableDatabase().delete("word","bank=?",new String[]{bank}); resetPool(bank); }catch(Throwable t){}
    }

    // ===== 入库 =====
    public int insertAll(List<Word> ws,String bank){
        if(ws==null||ws.isEmpty()) return 0; int n=0; SQLiteDatabase db;
        try{ db=getWritableDatabase(); }catch(Throwable t){ return 0; }
        try{
            db.beginTransaction(); try{
                // Null or blank fronts are skipped and values are trimmed; nothing here checks for
                // duplicates, which exists covers separately.
                for(Word w:ws){ if(w==null||w.front==null||w.front.trim().length()==0) continue;
                    ContentValues cv=new ContentValues();
                    cv.put("front",w.front.trim()); cv.put("phonetic",w.phonetic==null?"":w.phonetic.trim()); cv.put("back",w.back==null?"":w.back.trim());
                    cv.put("bank",bank); cv.put("mastered",0);
                    // insert returns -1 on failure, so only stored rows are counted.
                    if(db.insert("word",null,cv)>0) n++;
                } db.setTransactionSuccessful();
            }finally{ db.endTransaction(); }
        }catch(Throwable t){}
        return n;
    }
    // update (phonetic,back) of existing cards in a bank by matching front; returns count updated
    public int updateBacks(List<Word> ws,String bank){
        if(ws==null||ws.isEmpty()) return 0; int n=0; SQLiteDatabase db;
        try{ db=getWritableDatabase(); }catch(Throwable t){ return 0; }
        try{
            db.beginTransaction(); try{
                for(Word w:ws){ if(w==null||w.front==null) continue;
                    ContentValues cv=new ContentValues();
                    cv.put("back", w.back==null?"":w.back.trim());
                    cv.put("phonetic", w.phonetic==null?"":w.phonetic.trim());
                    // front is matched trimmed, as insertAll stores it; n sums affected rows, so
                    // several cards with one front each count.
                    n += db.update("word", cv, "front=? AND bank=?", new String[]{w.front.trim(), bank});
                }
                db.setTransactionSuccessful();
            }finally{ db.endTransaction(); }
        }catch(Throwable t){}
        return n;
    }
    /** whether a word with this front already exists in the bank (for dedupe) */
    public boolean exists(String front,String bank){
        // Exact match on both front and bank; any error reads as not present.
        Cursor c=null; try{ c=getReadableDatabase().rawQuery("SELECT 1 FROM word WHERE front=? AND bank=? LIMIT 1", new String[]{front,bank});
            return c.moveToFirst(); }catch(Throwable t){ return false; } finally{ close(c); }
    }
    /**
     * Accepts null and ignores close failures, so callers can use it on every exit path.
     */
    private static void close(Cursor c){ if(c!=null) try{c.close();}catch(Throwable t){} }
}
