/*
 * Turns delimited text into Word records. It strips a leading byte-order mark, splits the text
 * into lines and picks tab or comma by counting both in the first five non-blank lines. Each line
 * then goes through a quote-aware splitter. The first non-blank line is dropped when its first
 * column looks like a header. Columns map to front, phonetic and back according to how many there
 * are, and rows with an empty front are discarded.
 */
package com.selravo.words;

import java.util.ArrayList;
import java.util.List;

public class Csv{
    /** 解析 CSV/TSV 文本；可带表头（自动跳过），逗号/制表符自动识别 */
    public static List<Word> parse(String text){
        List<Word> out = new ArrayList<Word>();
        if(text == null) return out;
        // The mark must be removed before header detection, or the first header column would not
        // match.
        if(text.startsWith("\ufeff")) text = text.substring(1);
        // Accepts CRLF, LF or CR endings; blank lines this produces are skipped below.
        String[] lines = text.split("\\r\\n|\\n|\\r");
        char sep = detectSep(lines);
        // Only the first non-blank line is ever tested as a header, whether or not it matches.
        boolean firstData = true;
        for(String ln : lines){
            if(ln == null || ln.trim().length()==0) continue;
            List<String> cols = split(ln, sep);
            if(firstData){
                String head = cols.size()>0 ? cols.get(0).trim() : "";
                if(head.contains("正面") || head.equalsIgnoreCase("word") || head.equalsIgnoreCase("front") || head.contains("单词")){
                    firstData = false; continue; // 跳过表头
                }
                firstData = false;
            }
            if(cols.size()==0) continue;
            Word w = new Word();
            w.front = get(cols,0);
            // Example: "apple,ˈæpl,fruit" gives three columns and fills phonetic and back;
            // "apple,fruit" gives two, so back is "fruit" and phonetic is empty.
            if(cols.size()>=3){ w.phonetic = get(cols,1); w.back = get(cols,2); }
            else if(cols.size()==2){ w.phonetic = ""; w.back = get(cols,1); }
            else { w.phonetic = ""; w.back = ""; }
            // get trims, so a whitespace-only front is rejected here.
            if(w.front != null && w.front.length()>0) out.add(w);
        }
        return out;
    }
    private static char detectSep(String[] lines){
        int tab=0, comma=0, n=0;
        for(String ln : lines){
            if(ln==null||ln.trim().length()==0) continue;
            tab += count(ln,'\t');
            comma += count(ln,',');
            if(++n>=5) break;
        }
        // Ties, including no separators at all, choose comma.
        return tab>comma ? '\t' : ',';
    }
    private static int count(String s,char c){ int k=0; for(int i=0;i<s.length();i++) if(s.charAt(i)==c) k++; return k; }
    /**
     * An out-of-range index yields an empty string, so short rows never throw.
     */
    private static String get(List<String> c,int i){ return i<c.size()? (c.get(i)==null?"":c.get(i).trim()) : ""; }
    /** 按 sep 切分，支持双引号包裹 */
    private static List<String> split(String line,char sep){
        List<String> res = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean q = false;
        for(int i=0;i<line.length();i++){
            char ch = line.charAt(i);
            if(q){
                if(ch=='"'){
                    // Inside quotes a doubled quote is a literal: "a""b" becomes a"b.
                    if(i+1<line.length() && line.charAt(i+1)=='"'){ cur.append('"'); i++; }
                    else q=false;
                } else cur.append(ch);
            } else {
                if(ch=='"') q=true;
                else if(ch==sep){ res.add(cur.toString()); cur.setLength(0); }
                else cur.append(ch);
            }
        }
        // The last field is always added, so a line with no separator gives one column and a
        // trailing separator gives an empty last column.
        res.add(cur.toString());
        return res;
    }
}
