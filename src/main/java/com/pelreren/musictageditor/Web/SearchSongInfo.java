/*
 * Holds one song-tag search result and ranks a list of them against the user's query.
 * computeScores fills each result's three-slot scores array (title, artist and album similarity).
 * It first strips whitespace, folds full-width punctuation and maps Chinese characters to
 * simplified form; setupLevels runs it for one result. reorderMatches then reads those scores
 * together with normalize, containsEither, isInstrumental and findDuplicate, and moves a better
 * entry to index 0 of the caller's list. It expects scores to be filled first; otherwise every
 * slot reads 0. Results travel between Android components as Parcelables, but only some fields are
 * written.
 */
package com.pelreren.musictageditor.Web;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import common.text.TextSimilarity;

import app.download.PictureDownloadTask;
import app.feedback.chinese.ChineseConverter;
import app.util.text.log.DebugLog;
import tagedit.fields.MatchScoreComparator;
import tagedit.songtag.SongTagData;

import com.pelreren.musictageditor.R;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSongInfo implements Parcelable {
    /**
     * Every instance starts with a zero-filled three-slot scores array and both index fields at
     * -1. A value of -1 fails the sourceIndex == 0 test in reorderMatches, so an entry never given
     * an index joins none of its candidate sublists.
     */
    public SearchSongInfo() {
        scores = new float[3];
        sourceIndex = -1;
        userIndex = -1;
    }
    
    public static interface Cancelable {
        boolean isCancelled();
    }

    /**
     * Compares the query title, artist and album with this result's title, artist, albumName and
     * originalTitle, and writes the three similarities into this.scores in place. The debug
     * builder afterwards is built and dropped and has no effect on the scores.
     */
    public void setupLevels(Context ctx, String title, String artist,
        String album) {
        SearchSongInfo.computeScores(ctx, title, artist, album, this.title, this.artist, this.albumName, this.originalTitle, this.scores);
        DebugLog.builder("setupLevel ").append(this.source).append(",").append(this.sourceIndex).append(",").append(this.userIndex).toString();
    }

    /**
     * Each score is followed by a comma, so the output keeps a trailing comma: scores {1.0, 0.5,
     * 0.0} give "[1.0,0.5,0.0,]".
     */
    public String scoresToString() {
        StringBuilder sb = new StringBuilder("[");
        for (float score : this.scores) {
            sb.append(score + ",");
        }
        return sb.append("]").toString();
    }

    public String year;
    public String title;
    /**
     * Alternate title: the matching code uses it when non-blank and falls back to title, and
     * computeScores also compares it against the query title.
     */
    public String originalTitle;
    public String artist;
    public String albumName;
    /**
     * Parceled alongside albumName, but all matching and scoring code reads albumName only.
     */
    public String album;
    public String coverUrl;
    public SongTagData lyrics;
    public String subtitle;
    public String lyricsUrl;
    public int durationMs;
    public int trackNo;
    public PictureDownloadTask.PictureRequest coverInfo;
    public int score;
    /**
     * Slot 0 is title, 1 artist and 2 album similarity as written by computeScores. reorderMatches
     * treats 0.8 as a match and, in some tests, below 0.5 as clearly weak.
     */
    public float[] scores;
    public String extra;
    /**
     * reorderMatches only draws entries with sourceIndex 0 into its candidate sublists.
     */
    public int sourceIndex;
    /**
     * reorderMatches buckets entries by this value: below 1, below 2, or exactly 2.
     */
    public int userIndex;
    public Object tag;
    public String remark;
    public String sourceId;
    public SongTagData.MusicSource extraInfo;
    /**
     * Parceled with writeSerializable; getNameResId maps it to a display label.
     */
    public MusicSource source;
    public int disc;
    public String genre;
    public String comment;
    public String albumArtist;
    public String lyricist;

    /**
     * Reorders matches in place by moving chosen entries to index 0. At most one move comes from
     * the main branch and one from the final instrumental step. The main branch depends on the
     * query artist: it may be empty, given with the first result's artist score below 0.8, or
     * given with that score at least 0.8.
     */
    public static void reorderMatches(Context ctx, String title, String artist,
        String album, List<SearchSongInfo> matches) {
        // Nothing to reorder; this also guards the get(0) call below.
        if (matches.isEmpty())
            return;

        // Refers to the same list, not a copy, so the debug loop walks matches itself.
        List<SearchSongInfo> matchesCopy = matches;
        Iterator<SearchSongInfo> it1 = matchesCopy.iterator();
        SearchSongInfo searchSongInfo1;

        // Builds one debug line per entry and discards it; no state changes.
        while (it1.hasNext()) {
            searchSongInfo1 = it1.next();

            StringBuilder sb = DebugLog
                    .builder("adjuestList:")
                    .append(searchSongInfo1.source)
                    .append(",")
                    .append(searchSongInfo1.title)
                    .append(",")
                    .append(searchSongInfo1.artist)
                    .append(",")
                    .append(searchSongInfo1.albumName)
                .append(",")
                    .append(searchSongInfo1.originalTitle)
                    .append(",")
                .append(searchSongInfo1.scores[0])
                .append(",")
                    .append(searchSongInfo1.scores[1])
                    .append(",")
                    .append(searchSongInfo1.scores[2])
                    .append(",srcIndex:")
                    .append(searchSongInfo1.sourceIndex)
                    .append(",uIndex:")
                    .append(searchSongInfo1.userIndex);
            sb.toString();
        }

        // Query strings in the same normalized form as every candidate field below, so contains
        // and equals checks ignore width, spacing, case and traditional versus simplified
        // characters.
        String str4 = normalize(ctx, title);
        String str5 = normalize(ctx, artist);
        String str6 = normalize(ctx, album);
        // The first entry as received. Later tests keep comparing against this object even after
        // another entry has been moved in front of it.
        SearchSongInfo oneMath = matchesCopy.get(0);

        // 首个结果的歌手相似度不足时，尝试寻找歌手匹配的结果
        if (!str5.isEmpty() && oneMath.scores[1] < 0.8) {
            // matchesList holds the first entry plus sourceIndex 0 entries with userIndex below 2.
            // tempMatchesCopy2 holds sourceIndex 0 entries with userIndex below 1, which may
            // include the first entry. tempMatchesCopy3 is the first entry followed by the rest of
            // tempMatchesCopy2. All keep the order of matches until matchesList is sorted.
            List<SearchSongInfo> matchesList = new ArrayList<>();
            List<SearchSongInfo> tempMatchesCopy2 = new ArrayList<>();
            List<SearchSongInfo> tempMatchesCopy3 = new ArrayList<>();
            matchesList.add(oneMath);
            tempMatchesCopy3.add(oneMath);

            for (SearchSongInfo s : matches) {
                if (s.sourceIndex == 0) {
                    if (s.userIndex < 2 && s != oneMath) {
                        matchesList.add(s);
                    }

                    if (s.userIndex < 1) {
                        tempMatchesCopy2.add(s);
                        if (s != oneMath)
                            tempMatchesCopy3.add(s);
                    }

                }
            }

            // Order comes from MatchScoreComparator; the pass that reads matchesList.get(0)
            // further down depends on it.
            Collections.sort(matchesList, new MatchScoreComparator());

            // Fields of the original first entry, reused by the later fallback tests.
            String str8 = normalize(ctx, oneMath.title);
            String str9 = normalize(ctx, StringUtils.defaultIfBlank(oneMath.originalTitle,
                            oneMath.title));
            String str10 = normalize(ctx, oneMath.artist);
            String str11 = normalize(ctx, oneMath.albumName);
            // Set once any pass has promoted an entry. Each later pass runs only while it is still
            // false, so the passes act as a ladder from strictest to loosest.
            boolean flag1 = false;
            Iterator<SearchSongInfo> it4 = matchesList.iterator();

            // First pass: artist score at least 0.8, and title and album both matching by
            // containment in either direction.
            while (it4.hasNext()) {
                if ((searchSongInfo1 = it4.next()) != oneMath &&
                        searchSongInfo1.scores[1] >= 0.8) {
                    String str13 = normalize(ctx, searchSongInfo1.title);
                    String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                                    searchSongInfo1.originalTitle,
                                    searchSongInfo1.title));
                    String str16 = normalize(ctx, searchSongInfo1.albumName);

                    if (containsEither(str14, str4) && !str16.isEmpty() &&
                            !str6.isEmpty() &&
                            containsEither(str16, str6)) {
                        flag1 = true;
                        SearchSongInfo tempSong = searchSongInfo1;

                        // If the query isn't instrumental but this candidate is, prefer its
                        // non-instrumental counterpart from findDuplicate, keeping the candidate
                        // when none exists.
                        if (isOnlyOneInstrumental(str4, str13))
                            tempSong = findDuplicate(ctx, matches,
                                    searchSongInfo1);

                        searchSongInfo1 = tempSong != null ? tempSong
                                : searchSongInfo1;
                        // Move to front by removing and reinserting at 0; break stops after one
                        // promotion.
                        matches.remove(searchSongInfo1);
                        matches.add(0, searchSongInfo1);
                        break;
                    }

                }
            }

            if (!flag1) {
                Iterator<SearchSongInfo> it5 = matchesList.iterator();

                // Second pass: same as the first but without the album test, so it can also pick
                // entries with no album.
                while (it5.hasNext()) {
                    if ((searchSongInfo1 = it5.next()) != oneMath &&
                            searchSongInfo1.scores[1] >= 0.8) {
                        String str13 = normalize(ctx, searchSongInfo1.title);
                        String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                                searchSongInfo1.originalTitle,
                                searchSongInfo1.title));

                        if (containsEither(str14, str4)) {
                            flag1 = true;
                            SearchSongInfo tempSong = searchSongInfo1;

                            if (isOnlyOneInstrumental(str4, str13)) {
                                tempSong = findDuplicate(ctx, matches,
                                        searchSongInfo1);
                            }

                            searchSongInfo1 = tempSong != null ? tempSong
                                    : searchSongInfo1;
                            matches.remove(searchSongInfo1);
                            matches.add(0, searchSongInfo1);
                            break;
                        }
                    }
                }
            }

            // Third pass, only when the first entry has an album. It scans the whole list for a
            // userIndex 2 entry whose album and artist equal the query's exactly and whose title
            // matches. Instrumental-only candidates are skipped here rather than swapped.
            if (!flag1 && !str11.isEmpty()) {
                Iterator<SearchSongInfo> it71 = matches.iterator();

                while (it71.hasNext()) {
                    if ((searchSongInfo1 = it71.next()) != oneMath &&
                            searchSongInfo1.userIndex == 2) {
                        String str13 = normalize(ctx, searchSongInfo1.title);
                        String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                                searchSongInfo1.originalTitle,
                                searchSongInfo1.title));
                        String str15 = normalize(ctx, searchSongInfo1.artist);
                        String str16 = normalize(ctx, searchSongInfo1.albumName);

                        if (!str16.isEmpty() && str16.equals(str6) &&
                                str15.equals(str5) && containsEither(str14, str4) &&
                                !isOnlyOneInstrumental(str4, str13)) {
                            flag1 = true;
                            matches.remove(searchSongInfo1);
                            matches.add(0, searchSongInfo1);
                            break;
                        }
                    }
                }
            }

            // Fourth pass: userIndex below 2, artist equal to the query's, and album matched by
            // containment instead of equality.
            if (!flag1 && !str11.isEmpty()) {
                Iterator<SearchSongInfo> it8 = matches.iterator();

                while (it8.hasNext()) {
                    if ((searchSongInfo1 = it8.next()) != oneMath &&
                            searchSongInfo1.userIndex < 2) {
                        String str13 = normalize(ctx, searchSongInfo1.title);
                        String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                                searchSongInfo1.originalTitle,
                                searchSongInfo1.title));
                        String str15 = normalize(ctx, searchSongInfo1.artist);
                        String str16 = normalize(ctx, searchSongInfo1.albumName);

                        if (!str16.isEmpty() &&
                        containsEither(str16, str6) &&
                        str15.equals(str5) &&
                        containsEither(str14, str4) &&
                                !isOnlyOneInstrumental(str4, str13)) {
                            flag1 = true;
                            matches.remove(searchSongInfo1);
                            matches.add(0, searchSongInfo1);
                            break;
                        }
                    }
                }
            }

            // Fifth pass over matchesList, which still holds the first entry, testing artist by
            // containment instead of score. Promoting the first entry itself leaves it in place,
            // though an instrumental swap can still replace it.
            if (!flag1 && !str11.isEmpty()) {
                Iterator<SearchSongInfo> it91 = matchesList.iterator();

                while (it91.hasNext()) {
                    searchSongInfo1 = it91.next();
                    if (containsEither(normalize(ctx, searchSongInfo1.artist), str5)) {
                        String str13 = normalize(ctx, searchSongInfo1.title);
                        String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                                searchSongInfo1.originalTitle,
                                searchSongInfo1.title));
                        String str15 = normalize(ctx, searchSongInfo1.albumName);

                        if (!str15.isEmpty() && containsEither(str14, str4) &&
                                containsEither(str15, str6)) {
                            flag1 = true;
                            SearchSongInfo tempSong = searchSongInfo1;

                            if (isOnlyOneInstrumental(str4, str13)) {
                                tempSong = findDuplicate(ctx, matches,
                                        searchSongInfo1);
                            }

                            searchSongInfo1 = tempSong != null ? tempSong
                                    : searchSongInfo1;
                            matches.remove(searchSongInfo1);
                            matches.add(0, searchSongInfo1);
                            break;
                        }
                    }
                }
            }

            // Sixth pass: the same containment tests without the album, over tempMatchesCopy3;
            // unlike the album passes, it also runs when the first entry has no album.
            if (!flag1) {
                Iterator<SearchSongInfo> it92 = tempMatchesCopy3.iterator();

                while (it92.hasNext()) {
                    searchSongInfo1 = it92.next();
                    if (containsEither(normalize(ctx, searchSongInfo1.artist), str5)) {
                        String str13 = normalize(ctx, searchSongInfo1.title);
                        String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                                searchSongInfo1.originalTitle,
                                searchSongInfo1.title));

                        if (containsEither(str14, str4)) {
                            flag1 = true;
                            SearchSongInfo tempSong = searchSongInfo1;

                            if (isOnlyOneInstrumental(str4, str13)) {
                                tempSong = findDuplicate(ctx, matches,
                                        searchSongInfo1);
                            }

                            searchSongInfo1 = tempSong != null ? tempSong
                                    : searchSongInfo1;
                            matches.remove(searchSongInfo1);
                            matches.add(0, searchSongInfo1);
                            break;
                        }
                    }
                }
            }

            // Seventh pass: promote the top of the sorted matchesList when its artist score is at
            // least 0.8. The first entry's title must neither contain nor be contained in the
            // query title, and must score below 0.8.
            SearchSongInfo firstMatch = matchesList.get(0);
            if (!flag1 && firstMatch != oneMath && firstMatch.scores[1] >= 0.8 &&
                    !containsEither(str9, str4) && oneMath.scores[0] < 0.8) {
                SearchSongInfo tempSong = firstMatch;

                if (isOnlyOneInstrumental(str4, normalize(ctx, firstMatch.title))) {
                    tempSong = findDuplicate(ctx, matches, firstMatch);
                }

                firstMatch = tempSong != null ? tempSong : firstMatch;
                matches.remove(firstMatch);
                matches.add(0, firstMatch);
                flag1 = true;
            }

            if (!flag1 && !tempMatchesCopy2.isEmpty()) {
                // 首个结果的歌名和专辑已匹配时为 true，之后用作是否已找到的标记
                boolean flag2 = containsEither(str9, str4) && !str11.isEmpty() &&
                        !str6.isEmpty() && containsEither(str11, str6) &&
                        isInstrumental(str4) == isInstrumental(str8);

                // Skipped only when the first entry already matches title, album, instrumental
                // status and artist.
                if (!flag2 || !containsEither(str10, str5)) {
                    // Once flag2 is already true and the walk reaches the first entry, it stops,
                    // so only entries listed before it are tried.
                    for (SearchSongInfo searchSongInfo2 : tempMatchesCopy2) {
                        if (searchSongInfo2 != oneMath) {
                            String str13 = normalize(ctx, searchSongInfo2.title);
                            String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                                    searchSongInfo2.originalTitle,
                                    searchSongInfo2.title));
                            String str15 = normalize(ctx, searchSongInfo2.artist);
                            String str16 = normalize(ctx, searchSongInfo2.albumName);

                            if (containsEither(str14, str4) && !str16.isEmpty() &&
                                    !str6.isEmpty() && containsEither(str16, str6)) {
                                // When the first entry already matches (flag2) and isn't an
                                // instrumental mismatch, a candidate is passed over if the first
                                // entry's title score is higher. Example: first 0.9 and candidate
                                // 0.7 skips; a candidate at 0.9 goes on.
                                if (!isOnlyOneInstrumental(str4, str8) && flag2 &&
                                        !(oneMath.scores[0] <= searchSongInfo2.scores[0])) {
                                    continue;
                                }

                                // findDuplicate may return null; the candidate is then dropped and
                                // the loop continues with the next one.
                                if (isOnlyOneInstrumental(str4, str13)) {
                                    searchSongInfo2 = findDuplicate(ctx, matches,
                                            searchSongInfo2);
                                }

                                if (searchSongInfo2 != null) {
                                    // A candidate equal to the first entry in normalized title,
                                    // artist and album counts as found, but nothing is moved.
                                    if (!str13.equals(str8) || !str15.equals(str10) ||
                                            !str16.equals(str11)) {
                                        matches.remove(searchSongInfo2);
                                        matches.add(0, searchSongInfo2);
                                    }
                                    flag2 = true;
                                    break;
                                }
                            }
                        } else if (flag2) {
                            break;
                        }
                    }

                    // Last resort: the first entry's artist fails containment, and either album is
                    // missing or the first entry's album is weak both by score and by containment.
                    if (!flag2 && !containsEither(str10, str5) &&
                            (str6.isEmpty() || str11.isEmpty() ||
                                    oneMath.scores[2] < 0.8 && !containsEither(str11, str6))) {
                        Iterator<SearchSongInfo> it10 = tempMatchesCopy2.iterator();

                        while (it10.hasNext()) {
                            searchSongInfo1 = it10.next();
                            // Only entries ahead of the first entry in tempMatchesCopy2 are
                            // considered.
                            if (searchSongInfo1 == oneMath)
                                break;

                            String str13 = normalize(ctx, searchSongInfo1.title);
                            String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                                    searchSongInfo1.originalTitle,
                                    searchSongInfo1.title));
                            String str15 = normalize(ctx, searchSongInfo1.artist);

                            // The candidate's title must match. Either the first entry's title is
                            // weak (no containment and score below 0.8), or the candidate's own
                            // title score is at least 0.8.
                            if (containsEither(str14, str4) &&
                                    (!containsEither(str9, str4) && oneMath.scores[0] < 0.8 ||
                                            searchSongInfo1.scores[0] >= 0.8)) {
                                // If the candidate's artist also fails containment, its artist
                                // score must at least equal the first entry's, unless that score
                                // is below 0.5. Example: first 0.6 and candidate 0.55 is skipped;
                                // a first score of 0.4 lets any candidate through.
                                if (!containsEither(str15, str5)) {
                                    float[] oneScores = oneMath.scores;
                                    if (!(oneScores[1] < 0.5) &&
                                            !(searchSongInfo1.scores[1] >= oneScores[1])) {
                                        continue;
                                    }
                                }

                                if (isOnlyOneInstrumental(str4, str13)) {
                                    searchSongInfo1 = findDuplicate(ctx, matches,
                                            searchSongInfo1);
                                }

                                if (searchSongInfo1 != null) {
                                    matches.remove(searchSongInfo1);
                                    matches.add(0, searchSongInfo1);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (!str5.isEmpty() && oneMath.scores[1] >= 0.8) {
            // 歌手已匹配但专辑不匹配时，尝试寻找专辑也匹配的结果
            String str7 = normalize(ctx, StringUtils.defaultIfBlank(
                    oneMath.originalTitle, oneMath.title));
            String str12 = normalize(ctx, oneMath.albumName);

            // Runs only when the first entry's title matches, but both albums are present and
            // disagree by containment and by score.
            if ((containsEither(str7, str4) || oneMath.scores[0] >= 0.8) &&
                    !str6.isEmpty() && !str12.isEmpty() &&
                    !containsEither(str12, str6) && oneMath.scores[2] < 0.8) {
                Iterator<SearchSongInfo> it2 = matches.iterator();

                while (it2.hasNext()) {
                    searchSongInfo1 = it2.next();
                    String str13 = normalize(ctx, searchSongInfo1.title);
                    String str14 = normalize(ctx, StringUtils.defaultIfBlank(
                            searchSongInfo1.originalTitle,
                            searchSongInfo1.title));
                    String str15 = normalize(ctx, searchSongInfo1.artist);
                    String str16 = normalize(ctx, searchSongInfo1.albumName);

                    // The candidate must tie or beat the first entry's album score, show strong
                    // title and artist evidence, and not be an instrumental the query didn't ask
                    // for.
                    if (searchSongInfo1 != oneMath && !str16.isEmpty() &&
                            containsEither(str14, str4) &&
                            (searchSongInfo1.scores[0] >= 0.8 || str14.contains(str7)) &&
                            containsEither(str15, str5) &&
                            searchSongInfo1.scores[1] >= 0.8 &&
                            containsEither(str16, str6) &&
                            searchSongInfo1.scores[2] >= oneMath.scores[2] &&
                            !isOnlyOneInstrumental(str4, str13)) {
                        matches.remove(searchSongInfo1);
                        matches.add(0, searchSongInfo1);
                        break;
                    }
                }
            }
        } else if (str5.isEmpty()) {
            // 未提供歌手时，按歌名寻找同源的结果
            String str4222 = normalize(ctx, StringUtils.defaultIfBlank(
                    oneMath.originalTitle, oneMath.title));

            // Runs when the first entry's title is weak by score (below 0.5) and by containment.
            // The first sourceIndex 0 entry with userIndex below 2 whose title matches is
            // promoted.
            if (oneMath.scores[0] < 0.5 && !containsEither(str4222, str4)) {
                Iterator<SearchSongInfo> it93 = matches.iterator();

                while (it93.hasNext()) {
                    if ((searchSongInfo1 = it93.next()) != oneMath &&
                    searchSongInfo1.sourceIndex == 0 &&
                    searchSongInfo1.userIndex < 2) {

                        str4222 = normalize(ctx, StringUtils.defaultIfBlank(
                                        searchSongInfo1.originalTitle,
                                        searchSongInfo1.title));
                        if (!containsEither(str4222, str4)) continue;
                        matches.remove(searchSongInfo1);
                        matches.add(0, searchSongInfo1);
                        break;
                    }
                }
            }
        }

        // 若首个结果是伴奏版本，优先换成对应的原版
        if (!str5.isEmpty() && matches.size() > 1 &&
                isOnlyOneInstrumental(str4, normalize(ctx, oneMath.title))) {
            // The instrumental test uses the original first entry's title, while the counterpart
            // is searched for whichever entry is first now. A counterpart, if found, goes to the
            // front.
            searchSongInfo1 = findDuplicate(ctx, matches, matches.get(0));

            if (searchSongInfo1 != null) {
                matches.remove(searchSongInfo1);
                matches.add(0, searchSongInfo1);
            }
        }
    }

    /**
     * True when the query isn't instrumental but the candidate is, for example "hello" against
     * "hello (instrumental)". Both inputs are expected to be normalized already.
     */
    public static boolean isOnlyOneInstrumental(String str1, String str2) {
        return !isInstrumental(str1) && isInstrumental(str2);
    }

    /**
     * Looks for another entry that resembles the non-instrumental original of matche. Its title
     * must not be instrumental and must be a prefix of matche's title, and its artist must be
     * equal. Its album must be equal, or be a prefix of matche's album when that album is marked
     * instrumental. Returns the first such entry in list order, or null. Example: "song (off
     * vocal)" by "x" on "a" pairs with "song" by "x" on "a". An empty normalized title is a prefix
     * of any title.
     */
    public static SearchSongInfo findDuplicate(Context ctx,
        List<SearchSongInfo> matches, SearchSongInfo matche) {
        String str1 = normalize(ctx, matche.title);
        String str2 = normalize(ctx, matche.artist);
        String str3 = normalize(ctx, matche.albumName);

        Iterator<SearchSongInfo> it = matches.iterator();
        while (it.hasNext()) {
            SearchSongInfo s;
            // Identity check, so an equal but separate object can still be returned.
            if ((s = it.next()) == matche) continue;

            String str4 = normalize(ctx, s.title);
            String str5 = normalize(ctx, s.artist);
            String str6 = normalize(ctx, s.albumName);

            if (!isInstrumental(str4) && str1.startsWith(str4) &&
                    str5.equals(str2) &&
                    (str6.equals(str3) ||
                            (str3.startsWith(str6) && isInstrumental(str3)))) {
                return s;
            }
        }
        return null;
    }

    /**
     * Plain substring checks against lowercase English markers and two Chinese accompaniment
     * markers. Input must already be lowercased, as normalize does, since "Instrumental" wouldn't
     * match.
     */
    public static boolean isInstrumental(String str1) {
        return str1.contains("instrumental") || str1.contains("off vocal") ||
                str1.contains("伴奏") || str1.contains("纯音乐");
    }

    /**
     * Substring match in either direction. An empty string on either side always matches, for
     * example containsEither("", "abc") is true, so an empty query title or album passes this
     * test.
     */
    public static boolean containsEither(String str1, String str2) {
        return str1.contains(str2) || str2.contains(str1);
    }

    /**
     * Turns null into an empty string and folds full-width punctuation to ASCII. It makes every
     * whitespace character a space, drops spaces after : , . ! ? and around /, and collapses runs
     * of spaces. It then converts to simplified characters, lowercases and trims. Example: "Hello，
     * World！ " becomes "hello,world!".
     */
    public static String normalize(Context ctx, String s) {
        return toSimplified(
                ctx,
                StringUtils.defaultString(s)
                        .replace("（", "(")
                        .replace("）", ")")
                        .replace("！", "!")
                        .replace("？", "?")
                        .replace("…", "...")
                        .replace("，", ",")
                        .replace("。", ".")
                        .replace("：", ":")
                        .replace("．", ".")
                        .replaceAll("\\s", " ")
                        .replaceAll("[:] +", ":")
                        .replaceAll("[,] +", ",")
                        .replaceAll("[.] +", ".")
                        .replaceAll("[!] +", "!")
                        .replaceAll("[?] +", "?")
                        .replaceAll(" +[/]", "/")
                        .replaceAll("[/] +", "/")
                        .replaceAll(" {2,}", " ")
        ).toLowerCase().trim();
    }

    /**
     * Maps the input one char at a time through the character table of
     * ChineseConverter.SIMPLIFIED.
     */
    public static String toSimplified(Context ctx, String content) {
        ChineseConverter simplified = ChineseConverter.SIMPLIFIED;
        // init runs on every call so the table is ready before the loop reads it.
        simplified.init(ctx);
        Reader room = new StringReader(content);
        Writer out = new StringWriter();

        try {
            int ch;
            int read;
            while ((read = room.read()) != -1) {
                ch = (char) read;
                // Only the CJK Unified Ideographs range U+4E00 to U+9FA5 is mapped, indexed by
                // offset from U+4E00, so charMap must cover 20902 entries. All other chars,
                // including surrogate halves, are copied unchanged.
                if (ch >= 0x4E00 && ch <= 0x9FA5) {
                    ch = simplified.charMap[ch - 0x4E00];
                }
                out.write(ch);
            }

            return out.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; returns the unconverted input.
        return content;
    }

    /**
     * The first three strings are the query title, artist and album; the next three are the
     * result's title, artist and album. Similarities go into scores[0], [1] and [2], so the array
     * needs at least three slots. Unlike normalize, this removes all whitespace and doesn't
     * lowercase.
     */
    public static void computeScores(Context ctx, String str1, String str2,
        String str3, String str4, String str5, String str6,
        String originalTitle, float[] scores) {
        // Null result fields become empty strings; the query arguments get no such default.
        if (str4 == null) {
            str4 = "";
        }
        if (str5 == null) {
            str5 = "";
        }
        if (str6 == null) {
            str6 = "";
        }
        if (originalTitle == null) {
            originalTitle = "";
        } else {
            originalTitle = originalTitle.trim();
        }

        // from8 starts as the trimmed original title, so it is compared even when the query has an
        // artist. The other extras stay empty unless the query artist is blank.
        String from6 = "", from7 = "", from8 = originalTitle, from9 = "", from10 = "", titleOnly = "";

        // 未提供歌手时，把结果的歌名与歌手组合后再与查询歌名比较
        if (StringUtils.isBlank(str2)) {
            // Both orders are tried. Example: result title "Hello" and artist "Adele" give "Hello
            // Adele" and "Adele Hello". After whitespace removal, a query title "Adele Hello"
            // equals the second exactly.
            from6 = DebugLog.concat(str4, " ", str5);
            from7 = DebugLog.concat(str5, " ", str4);

            if (StringUtils.isNotBlank(originalTitle)) {
                from8 = DebugLog.concat(originalTitle, " ", str5);
                from9 = DebugLog.concat(str5, " ", originalTitle);
                from10 = originalTitle;
            }
            titleOnly = str4;
            str4 = from6;
            // The result's artist is cleared, so scores[1] compares the blank query artist against
            // an empty string.
            str5 = "";
        }

        // Index layout: 0 query title, 1 result title (or title plus artist), 2 query artist, 3
        // result artist, 4 query album, 5 result album, 6 to 10 alternate title forms.
        String[] insideStrs = { str1, str4, str2, str5, str3, str6, from8,
                from7, from9, titleOnly, from10 };

        // All whitespace is removed before the punctuation folds, so spacing never affects
        // similarity.
        replaceInArray("\\s+", "", insideStrs);
        replaceInArray("（", "(", insideStrs);
        replaceInArray("）", ")", insideStrs);
        replaceInArray("！", "!", insideStrs);
        replaceInArray("？", "?", insideStrs);
        replaceInArray("…", "...", insideStrs);
        replaceInArray("，", ",", insideStrs);
        replaceInArray("。", ".", insideStrs);
        replaceInArray("：", ":", insideStrs);
        replaceInArray("．", ".", insideStrs);
        
        for (int i = 0; i < insideStrs.length; i++) {
            if (insideStrs[i] != null)
                insideStrs[i] = toSimplified(ctx, insideStrs[i]);
        }

        // Title score is the best of the main comparison and every non-empty alternate in slots 6
        // to 10.
        scores[0] = TextSimilarity.similarity(insideStrs[0], insideStrs[1]);
        for (int j = 6; j <= 10; j++) {
            if (!TextUtils.isEmpty(insideStrs[j])) {
                scores[0] = Math.max(TextSimilarity.similarity(insideStrs[0], insideStrs[j]),
                        scores[0]);
            }
        }
        scores[1] = TextSimilarity.similarity(insideStrs[2], insideStrs[3]);


        // 歌手相似度低时，拆分多歌手后逐个比较
        if (scores[1] < 0.6f) {
            try {
                // Splits the result artist on slash, ampersand and commas; full-width commas were
                // already folded to ',' above, and the ideographic comma is split too.
                ArrayList<String> list = new ArrayList<>(Arrays
                        .asList(insideStrs[3].split("[/&,]|，|、")));

                if (list.size() > 1) {
                    Iterator<String> it = list.iterator();
                    String part;

                    while (it.hasNext()) {
                        // Blank pieces, such as the one between the slashes in "A//B", are dropped
                        // before the count is checked again.
                        if ((part = it.next()).trim().isEmpty()) {
                            it.remove();
                        }
                    }

                    if (list.size() > 1) {
                        for (String single : list) {
                            // Each piece's similarity is lowered by 0.01, so a hit on one listed
                            // artist ranks just below an equally strong whole-string match.
                            // Example: for query "A" and result "A/B", piece "A" contributes its
                            // similarity minus 0.01.
                            scores[1] = Math.max(
                                    TextSimilarity.similarity(insideStrs[2], single.trim()) - 0.01f,
                                    scores[1]);
                        }
                    }
                }
            } catch (Exception e0) {
                e0.printStackTrace();
            }
        }

        scores[2] = TextSimilarity.similarity(insideStrs[4], insideStrs[5]);
    }

    /**
     * str1 is a regular expression and str2 a replacement string, applied to each non-null element
     * in place.
     */
    public static void replaceInArray(String str1, String str2, String[] strArray) {
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i] != null)
                strArray[i] = strArray[i].replaceAll(str1, str2);
        }
    }

    /**
     * Sorts in descending order by title score, then artist, then album; the first slot that
     * differs decides. Example: {0.9, 0.2, 0} sorts before {0.8, 1, 1}. Equal arrays compare as 0
     * and keep their order because Collections.sort is stable. Each entry needs at least three
     * scores.
     */
    public static void sortByScores(List<SearchSongInfo> matches) {
        Collections.sort(matches, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                SearchSongInfo s1 = (SearchSongInfo) o1;
                SearchSongInfo s2 = (SearchSongInfo) o2;

                float[] tempArray1 = s1.scores;
                float[] tempArray2 = s2.scores;

                int retval = 0;
                for (int i = 0; i < 3; i++) {
                    if (tempArray1[i] < tempArray2[i]) {
                        retval = 1;
                        break;
                    }
                    if (tempArray1[i] > tempArray2[i]) {
                        retval = -1;
                        break;
                    }
                }
                return retval;
            }
        });
    }

    /**
     * Throws JSONException when the key is missing (from getString) and also when its value is
     * JSON null.
     */
    public static String getNonNullString(JSONObject obj, String str1) throws JSONException {
        String value = obj.getString(str1);
        if (obj.isNull(str1)) {
            throw new JSONException(DebugLog.concat("null json object ", str1));
        }
        return value;
    }

    /**
     * A missing key and JSON null both yield an empty string; other values come back as text
     * through optString.
     */
    public static String optStringOrEmpty(JSONObject obj, String str1) {
        if (obj.isNull(str1)) return "";
        return obj.optString(str1);
    }

    public enum MusicSource {
        MUSIC163, MUSIC_BRAINZ, VGMDB, QQ, XIAMI, ITUNES, KUWO;

        /**
         * Maps by ordinal number, so the order of the constants matters. MUSIC_BRAINZ and VGMDB
         * (ordinals 1 and 2) fall through to the generic label, and reordering or inserting
         * constants shifts every mapping.
         */
        public int getNameResId() {
            switch (ordinal()) {
                case 0:
                    return R.string.tags_src_music163;
                case 3:
                    return R.string.tags_src_qq;
                case 4:
                    return R.string.tags_src_xiami;
                case 5:
                    return R.string.tags_src_itunes;
                case 6:
                    return R.string.tags_src_kuwo;
                default:
                    return R.string.tags_src_other;
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only some fields; createFromParcel must read them back in exactly this order and
        // with the same types. originalTitle, scores, sourceIndex, userIndex, lyrics, coverInfo,
        // tag and the other unwritten fields come back at the constructor's defaults (zero scores,
        // indices -1).
        dest.writeString(this.title);
        dest.writeString(this.artist);

        dest.writeString(this.albumName);
        dest.writeString(this.subtitle);

        dest.writeString(this.coverUrl);
        dest.writeInt(this.durationMs);
        dest.writeInt(this.trackNo);

        dest.writeString(this.album);
        dest.writeString(this.sourceId);

        // Enum constants are Serializable, so createFromParcel reads the value back with a cast.
        dest.writeSerializable(this.source);
        dest.writeString(this.year);
        dest.writeInt(this.disc);
        dest.writeString(this.genre);
        dest.writeString(this.comment);
    }

    public static final Parcelable.Creator<SearchSongInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public Object[] newArray(int size) {
            return new SearchSongInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            // Rebuilds through the no-argument constructor, so unparceled entries start from its
            // defaults.
            SearchSongInfo s = new SearchSongInfo();

            // Reads follow writeToParcel one field at a time; any change to one side must be
            // mirrored in the other.
            s.title = source.readString();
            s.artist = source.readString();

            s.albumName = source.readString();
            s.subtitle = source.readString();

            s.coverUrl = source.readString();
            s.durationMs = source.readInt();

            s.trackNo = source.readInt();
            s.album = source.readString();
            s.sourceId = source.readString();
            s.source = (MusicSource) source.readSerializable();
            s.year = source.readString();
            s.disc = source.readInt();
            s.genre = source.readString();
            s.comment = source.readString();

            return s;
        }
    };
}
