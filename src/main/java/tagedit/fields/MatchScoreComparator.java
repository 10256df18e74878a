/*
 * Orders search results so the better match sorts first, comparing score arrays after exchanging
 * their first two entries, so the second score decides before the first.
 */
package tagedit.fields;

import com.pelreren.musictageditor.Web.SearchSongInfo;

import java.util.Comparator;

/**
 * 简单比较两个歌曲数据的匹配程度
 */
public final class MatchScoreComparator implements Comparator {
    /**
     * Compares the first three swapped scores in turn, and the first difference decides, with the
     * higher score first. For example, [0.5, 0.9, x] against [0.8, 0.7, x] become [0.9, 0.5] and
     * [0.7, 0.8], so 0.9 > 0.7 gives -1 and o1 sorts ahead. Equal scores in all three places give
     * 0. Both arrays need at least three entries or indexing throws.
     */
    @Override
    public int compare(Object o1, Object o2) {
        SearchSongInfo i1 = (SearchSongInfo) o1;
        SearchSongInfo i2 = (SearchSongInfo) o2;

        float[] scores1 = swapFirstTwo(i1.scores);
        float[] scores2 = swapFirstTwo(i2.scores);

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

    /**
     * Works on a copy, so the caller's scores keep their order. Arrays shorter than two are
     * returned as the same instance, unswapped.
     */
    public final float[] swapFirstTwo(float[] array) {
        if (array.length < 2) {
            return array;
        }
        float[] result = new float[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        float temp = result[1];
        result[1] = result[0];
        result[0] = temp;
        return result;
    }
}
