/*
 * Holds one album entry's tag fields, including a list of comment tags and a credit record, and
 * derives two display strings from them: a genre name looked up from the numeric genre id, and one
 * comment string joined from the comment tags.
 */
package tagedit.album;

import com.pelreren.musictageditor.Util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class AlbumInfo {
    public long id;
    public String title;
    public Integer trackNumber;
    public String albumName;
    public String artist;
    public String composer;
    public String lyricist;
    public String copyright;
    /**
     * Starts empty, so joinComments returns "" until tags are added.
     */
    public List<Tag> comments = new ArrayList<>();
    /**
     * Starts as an empty record rather than null, so its fields can be read or set without a null
     * check.
     */
    public CreditInfo credit = new CreditInfo();
    public Integer year;
    public Integer genreId;

    /**
     * Fixed lookup over 19 listed ids, so 3 gives "Jazz" and 65 gives "Religious". A null id or
     * any unlisted id, such as 4, gives "" rather than null, so callers can append the result
     * directly.
     */
    public String genreName() {
        if (genreId != null) {
            switch (genreId.intValue()) {
                case 1:
                    return "Pop";
                case 2:
                    return "Classical";
                case 3:
                    return "Jazz";
                case 15:
                    return "Blues";
                case 19:
                    return "Country";
                case 20:
                    return "Dance";
                case 21:
                    return "Easy Listening";
                case 22:
                    return "Electronic";
                case 23:
                    return "Folk";
                case 27:
                    return "Latin";
                case 28:
                    return "Metal";
                case 31:
                    return "New Age";
                case 33:
                    return "R&B";
                case 34:
                    return "Rap";
                case 36:
                    return "Rock";
                case 37:
                    return "Soundtrack";
                case 39:
                    return "World Music";
                case 50:
                    return "Alternative";
                case 65:
                    return "Religious";
            }
        }
        // Shared fallback for both a null id and an id that no case matches.
        return "";
    }

    /**
     * Skips blank names, unescapes XML entities in the rest and joins them with the value
     * separator, e.g. "a &amp; b" and "c" give "a & b" plus separator plus "c".
     */
    public String joinComments() {
        StringBuilder cs = new StringBuilder();
        for (Tag comment : comments) {
            if (StringUtils.isNotBlank(comment.name)) {
                if (cs.length() > 0) {
                    // The connector goes in only between kept names, so skipped blank tags leave
                    // no doubled or leading separators.
                    cs.append(Util.getArtistsConnector());
                }
                cs.append(StringEscapeUtils.unescapeXml(comment.name));
            }
        }
        return cs.toString();
    }
}
