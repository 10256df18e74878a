/*
 * Plain holder of one singer's numeric id and display name.
 */
package app.tageditor.core.web.xiami;

/**
 * One singer of a Xiami song.
 */
public class XiamiArtist {
    public long artistId;
    public String artistName;
}
