/*
 * Sorts candidate tag sets best first, comparing their three scores in order, with the first
 * difference deciding and higher scores ahead.
 */
package tagedit.songtag;

import java.util.Comparator;

public final class SongTagComparator implements Comparator {
    /**
     * Unlike the search-result comparator, this one uses scores as stored, so the first score
     * leads. Both arrays need at least three entries.
     */
    @Override
    public int compare(Object o1, Object o2) {
        SongTagData i1 = (SongTagData) o1;
        SongTagData i2 = (SongTagData) o2;
        float[] scores1 = i1.scores;
        float[] scores2 = i2.scores;
        int result = 0;
        for (int i = 0; i < 3; i++) {
            if (scores1[i] < scores2[i]) {
                result = 1;
                break;
            }
            if (scores1[i] > scores2[i]) {
                result = -1;
                break;
            }
        }
        return result;
    }
}
