/*
 * Each constant lazily builds an ICU transliterator for its direction in init, which must run
 * before convert; SIMPLIFIED also fills charMap so single characters convert by table lookup.
 */
package app.feedback.chinese;

import android.content.Context;

import com.ibm.icu.text.Transliterator;

/**
 * Converts Chinese text to simplified (SIMPLIFIED) or to traditional (TRADITIONAL) characters,
 * with ICU's Traditional-Simplified / Simplified-Traditional transliterators.
 */
public enum ChineseConverter {
    SIMPLIFIED("Traditional-Simplified"),
    TRADITIONAL("Simplified-Traditional");

    private final String transliteratorId;
    private Transliterator transliterator;

    /**
     * One-character map of U+4E00..U+9FA5, indexed by ch - 0x4E00; filled by init for SIMPLIFIED,
     * the only one that SearchSongInfo.toSimplified reads.
     */
    public char[] charMap;

    ChineseConverter(String transliteratorId) {
        this.transliteratorId = transliteratorId;
    }

    /**
     * Guarded and synchronized, so repeat or concurrent calls return at once; the transliterator
     * is stored last, after charMap is in place.
     */
    public synchronized void init(Context context) {
        if (transliterator != null) {
            return;
        }
        Transliterator t = Transliterator.getInstance(transliteratorId);
        if (this == SIMPLIFIED) {
            char[] map = new char[0x9FA5 - 0x4E00 + 1];
            for (int i = 0; i < map.length; i++) {
                String s = t.transliterate(String.valueOf((char) (0x4E00 + i)));
                // One entry per code point, 20902 in all; a result longer or shorter than one char
                // keeps the character itself.
                map[i] = s.length() == 1 ? s.charAt(0) : (char) (0x4E00 + i);
            }
            charMap = map;
        }
        transliterator = t;
    }

    public String convert(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return transliterator.transliterate(text);
    }
}
