/*
 * Holds the fields of one Xiami search song, including its lyric file and type, and joins its
 * singer names for display.
 */
package app.tageditor.core.web.xiami;

import com.pelreren.musictageditor.Util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One song of a Xiami search answer.
 */
public class XiamiSong {
    public String songId;
    public String songName;
    public String subName;
    public String albumId;
    public String artistId;
    public String singers;
    public String albumName;
    public String lyricFile;
    public String albumLogo;
    public Integer cdSerial;
    public Integer track;
    public Long gmtCreate;
    public int lyricType;
    /**
     * Starts empty rather than null, so getArtistNames can test it directly.
     */
    public List<XiamiArtist> artists = new ArrayList<>();

    /**
     * The singers' names joined with the artist connector; the "singers" text when no singer entry
     * was kept.
     */
    public String getArtistNames() {
        if (artists.isEmpty()) {
            return singers;
        }
        StringBuilder names = new StringBuilder();
        for (XiamiArtist artist : artists) {
            // Example: names A and B give A, the connector, then B; nothing comes before the first
            // name.
            if (names.length() > 0) {
                names.append(Util.getArtistsConnector());
            }
            names.append(artist.artistName);
        }
        return names.toString();
    }
}
