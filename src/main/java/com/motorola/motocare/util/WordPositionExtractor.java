/*
 * Splits a line into at most maxWords whitespace-separated words and stores each word's start and
 * exclusive end offsets in reusable arrays. The getters read from the most recent parseLine call,
 * and indexes passed to them should stay below getAvailableWords.
 */
package com.motorola.motocare.util;

public final class WordPositionExtractor {

    private final int mMaxWords;
    private final int[] mWordBegin;
    private final int[] mWordEnd;
    private String mLine;
    private int mAvailableWords;

    public WordPositionExtractor(int maxWords) {
        mMaxWords = maxWords;
        mWordBegin = new int[mMaxWords];
        mWordEnd = new int[mMaxWords];
    }

    public final int parseLine(String line) {
        mLine = line;
        mAvailableWords = 0;
        int ix = 0;
        int len = line.length();
        // Words past maxWords are ignored: with maxWords 1, "a b" yields one word.
        while (mAvailableWords < mMaxWords) {
            // find first non whitespace
            while (ix < len) {
                char c = line.charAt(ix);
                if (Character.isWhitespace(c)) {
                    ix++;
                } else {
                    break;
                }
            }
            if (ix >= len) {
                break;
            }
            mWordBegin[mAvailableWords] = ix;
            // The character at ix is already known to be non-whitespace.
            ix++;

            // find whitespace
            while (ix < len) {
                char c = line.charAt(ix);
                if (Character.isWhitespace(c)) {
                    break;
                }
                ix++;
            }
            mWordEnd[mAvailableWords] = ix;

            mAvailableWords++;

            // Skips the whitespace that ended the word; at the end of the line this just pushes ix
            // past len, which ends the next scan.
            ix++;
        }

        // For "  ab cd" the offsets are 2 to 4 and 5 to 7, and 2 is returned.
        return mAvailableWords;
    }

    public final String getWord(int index) {
        return mLine.substring(mWordBegin[index], mWordEnd[index]);
    }

    public final String getLine() {
        return mLine;
    }

    public final int getStartOffset(int index) {
        return mWordBegin[index];
    }

    public final int getEndOffset(int index) {
        return mWordEnd[index];
    }

    public final int getAvailableWords() {
        return mAvailableWords;
    }
}
