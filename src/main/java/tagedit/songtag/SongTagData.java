/*
 * Holds one candidate tag set found on a music site, scores it against a local track, and turns
 * its original and translated titles into the text to store, as the flags in Constant direct.
 * applyTo hands the scores array to SearchSongInfo, sortByScores then orders a list best first
 * through SongTagComparator, and hasTitle and formatTitle decide whether and how the title text is
 * used. formatTitle treats both title fields as lyric text and passes them to Lyric for merging
 * and cleanup.
 */
package tagedit.songtag;

import android.content.Context;
import android.text.TextUtils;

import app.feedback.Lyric;
import app.feedback.chinese.ChineseConverter;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Web.SearchSongInfo;

import java.util.Collections;
import java.util.List;

/**
 * 歌曲信息，代表用于设置到本地歌曲tag里的数据
 */
public class SongTagData {
    /**
     * Three match scores that start as zeros and are compared in order by SongTagComparator.
     */
    public float[] scores = new float[3];

    public String title; // 歌曲名
    public String artist; // 歌手名
    public String album; // 专辑名
    public String genre; // 流派类型
    public String year; // 发行年份
    public String comment; // 注释
    public String originalTitle; // 原标题
    public String translatedTitle; // 原标题的翻译
    public SearchSongInfo searchInfo; // 搜索结果原始数据

    public MusicSource source; // 所属音乐网站
    public int sourceIndex;

    /**
     * Run applyTo on each entry first. With untouched zero scores every pair compares equal, and
     * because Collections.sort is stable, the list keeps its order.
     */
    public static void sortByScores(List<SongTagData> results) {
        Collections.sort(results, new SongTagComparator());
    }

    /**
     * Passes the local audio's title, artist and album, this entry's artist, genre, year and
     * album, and this entry's scores array to SearchSongInfo.computeScores.
     */
    public void applyTo(Context mContext, String audioTitle, String audioArtist, String audioAlbum) {
        SearchSongInfo.computeScores(mContext, audioTitle, audioArtist, audioAlbum, artist, genre, year, album, scores);
    }

    /**
     * 如果标题没有效果，则不要用
     *
     * @return true:标题有效，false:标题无效
     */
    public boolean hasTitle() {
        // Every branch reduces to the same rule: with downloadLyricTranslations and
        // dontDownloadOriginalLyric a translated or original title is enough, otherwise an original
        // title is needed.
        if (Constant.downloadLyricTranslations && Constant.removeLyricTimeTags) {
            return Constant.dontDownloadOriginalLyric ? !TextUtils.isEmpty(translatedTitle) || !TextUtils.isEmpty(originalTitle) : !TextUtils.isEmpty(originalTitle);
        }
        if (Constant.downloadLyricTranslations && (Constant.reformatLyricTimeTags || Constant.deleteLyricBlankLines || Constant.deleteLyricHeadTags)) {
            return Constant.dontDownloadOriginalLyric ? !TextUtils.isEmpty(translatedTitle) || !TextUtils.isEmpty(originalTitle) : !TextUtils.isEmpty(originalTitle);
        }
        if (Constant.downloadLyricTranslations) {
            return Constant.dontDownloadOriginalLyric ? !TextUtils.isEmpty(translatedTitle) || !TextUtils.isEmpty(originalTitle) : !TextUtils.isEmpty(originalTitle);
        }
        if (Constant.removeLyricTimeTags) {
            return !TextUtils.isEmpty(originalTitle);
        }
        if (Constant.reformatLyricTimeTags || Constant.deleteLyricBlankLines || Constant.deleteLyricHeadTags) {
            return !TextUtils.isEmpty(originalTitle);
        }
        return !TextUtils.isEmpty(originalTitle);
    }

    /**
     * Builds the stored text in two stages. First the translation is script-converted, and then
     * one of six settings branches is taken, in priority order: translations with time-tag
     * removal, translations with other formatting, translations alone, time-tag removal, other
     * formatting, and none.
     */
    public String formatTitle(Context context) {
        // A null original becomes "", so every Lyric call below gets a non-null string.
        String itemTitle = TextUtils.isEmpty(originalTitle) ? "" : originalTitle;
        String itemSubtitle = translatedTitle;
        if (!TextUtils.isEmpty(itemSubtitle)) {
            // Mode 1 converts the translation to simplified script and mode 2 to traditional
            // script. Any other value leaves it as is, and the original is never converted.
            switch (Constant.lyricTranslationsT2sMode) {
                case 1:
                    ChineseConverter sc = ChineseConverter.SIMPLIFIED;
                    // Each converter is initialised with the context before convert is called.
                    sc.init(context);
                    itemSubtitle = sc.convert(itemSubtitle);
                    break;
                case 2:
                    ChineseConverter tc = ChineseConverter.TRADITIONAL;
                    tc.init(context);
                    itemSubtitle = tc.convert(itemSubtitle);
                    break;
                default:
                    break;
            }
        }
        if (Constant.downloadLyricTranslations && Constant.removeLyricTimeTags) {
            // With no original, or with originals disabled, nothing is merged. When originals are
            // disabled, the normalised translation is used if present, otherwise the normalised
            // original. An empty original with originals enabled is returned as "".
            if (TextUtils.isEmpty(itemTitle) || Constant.dontDownloadOriginalLyric) {
                if (Constant.dontDownloadOriginalLyric) {
                    itemTitle = TextUtils.isEmpty(itemSubtitle) ? Lyric.normalize(itemTitle) : Lyric.normalize(itemSubtitle);
                }
                return itemTitle;
            }
            // Merges the translation into the original so that both appear together, then writes
            // the lines out.
            Lyric lyric1 = new Lyric(itemTitle, false);
            if (!TextUtils.isEmpty(itemSubtitle)) {
                lyric1.merge(new Lyric(itemSubtitle, false));
            }
            StringBuilder result = new StringBuilder();
            lyric1.appendLines(result, true, false);
            // If the written text is blank after trimming, the unmerged original is kept.
            String text = result.toString().trim();
            if (!TextUtils.isEmpty(text)) {
                itemTitle = text;
            }
            return itemTitle;
        }
        if (Constant.downloadLyricTranslations && (Constant.reformatLyricTimeTags || Constant.deleteLyricBlankLines || Constant.deleteLyricHeadTags)) {
            // Same choice as the branch above, but Lyric.convert applies the blank-line and
            // head-tag options instead of normalising.
            if (TextUtils.isEmpty(itemTitle) || Constant.dontDownloadOriginalLyric) {
                if (Constant.dontDownloadOriginalLyric) {
                    itemTitle = TextUtils.isEmpty(itemSubtitle) ? Lyric.convert(itemTitle, Constant.deleteLyricBlankLines, Constant.deleteLyricHeadTags) : Lyric.convert(itemSubtitle, Constant.deleteLyricBlankLines, Constant.deleteLyricHeadTags);
                }
                return itemTitle;
            }
            Lyric lyric = new Lyric(itemTitle, false);
            if (!TextUtils.isEmpty(itemSubtitle)) {
                lyric.merge(new Lyric(itemSubtitle, false));
            }
            // As above, blank output falls back to the unmerged original.
            String text = lyric.toText(Constant.deleteLyricBlankLines, Constant.deleteLyricHeadTags);
            if (!TextUtils.isEmpty(text)) {
                itemTitle = text;
            }
            return itemTitle;
        }
        if (Constant.downloadLyricTranslations) {
            // Merges only when both texts exist and originals are allowed. A blank merge result
            // keeps the original.
            if (!TextUtils.isEmpty(itemTitle) && !TextUtils.isEmpty(itemSubtitle) && !Constant.dontDownloadOriginalLyric) {
                String merged = new Lyric(itemTitle, false).merge(new Lyric(itemSubtitle, false));
                if (!TextUtils.isEmpty(merged)) {
                    itemTitle = merged;
                }
                return itemTitle;
            }
            // With originals disabled, a present translation is returned without Lyric processing.
            // Without a translation, the original is returned even though originals are disabled.
            if (Constant.dontDownloadOriginalLyric && !TextUtils.isEmpty(itemSubtitle)) {
                return itemSubtitle;
            }
            return itemTitle;
        }
        // No translations: only the original is processed, and the subtitle converted above goes
        // unused.
        if (Constant.removeLyricTimeTags) {
            return Lyric.normalize(itemTitle);
        }
        if (Constant.reformatLyricTimeTags || Constant.deleteLyricBlankLines || Constant.deleteLyricHeadTags) {
            return Lyric.convert(itemTitle, Constant.deleteLyricBlankLines, Constant.deleteLyricHeadTags);
        }
        // No lyric option is set, so the original is returned unchanged, or "" if it was null.
        return itemTitle;
    }

    public enum MusicSource {
        MUSIC163, // 网易云
        KUGOU, // 酷狗
        QQ, // QQ
        XIAMI, // 虾米
        KUWO; // 酷我

        /**
         * Maps each site to its display name string resource.
         */
        public int getTitleResId() {
            switch (this) {
                case MUSIC163:
                    return R.string.tags_src_music163;
                case KUGOU:
                    return R.string.tags_src_kugou;
                case QQ:
                    return R.string.tags_src_qq;
                case XIAMI:
                    return R.string.tags_src_xiami;
                case KUWO:
                    return R.string.tags_src_kuwo;
                default:
                    return R.string.tags_src_other;
            }
        }
    }
}
