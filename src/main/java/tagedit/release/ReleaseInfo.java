/*
 * Plain record of one release's identity, title, people and track position, with a one-line dump
 * for inspection.
 */
package tagedit.release;

public class ReleaseInfo {
    public String id;
    public String releaseId;
    public String title;
    public String artist;
    public String album;
    public String date;
    public String country;
    public String format;
    public String asin;
    public String type;
    public String disambiguation;
    public Integer trackNumber;
    public Integer discNumber;
    public Integer trackCount;
    public Integer duration;

    /**
     * Null Integer fields print as "null" for %d rather than throwing, because Formatter writes
     * "null" for a null argument.
     */
    @Override
    public String toString() {
        return String.format("release_id=%s, title=%s, artist=%s, album=%s, date=%s, country=%s, format=%s, type=%s, asin=%s, disambiguation=%s, tracknum=%d, discnum=%d, trackcount=%d, duration=%d",
                releaseId, title, artist, album, date, country, format, type, asin, disambiguation, trackNumber, discNumber, trackCount, null);
    }
}
