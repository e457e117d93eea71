/*
 * Plain data holder for one word entry, with no behaviour.
 */
package com.selravo.words;

/** 一条单词。 */
public class Word {
    public long id;
    public String front;     // 单词
    public String back;      // 释义
    public String phonetic;  // 音标
    public String bank;
}
