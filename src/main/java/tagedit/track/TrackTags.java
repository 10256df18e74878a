/*
 * Plain record of the tag values written to a single track.
 */
package tagedit.track;

public class TrackTags {
    public String title;
    public String artist;
    public String album;
    public String albumArtist;
    public int trackNumber;
    public String comment;
}
