/*
 * Scores how alike two strings are, from their Levenshtein edit distance divided by the longer
 * length.
 */
package common.text;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Similarity of two strings, from their edit distance.
 */
public class TextSimilarity {

    /**
     * 1 for equal strings, 0 for strings with nothing in common: 1 - distance / longer length.
     * A null string counts as "".
     */
    public static float similarity(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        int longer = Math.max(a.length(), b.length());
        // Two empty strings are equal, and returning early avoids dividing by zero.
        if (longer == 0) {
            return 1f;
        }
        // "kitten" vs "sitting": distance 3, longer length 7, so the result is 1 - 3/7 ≈ 0.571.
        return 1f - (float) LevenshteinDistance.getDefaultInstance().apply(a, b) / longer;
    }
}
