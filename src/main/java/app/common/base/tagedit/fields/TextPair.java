/*
 * Plain mutable holder filled by the search code. PictureDownloadTask reads largePictureUrl before
 * pictureUrl, and LyricDownloadTask reads tagData.
 */
package app.common.base.tagedit.fields;

import tagedit.songtag.SongTagData;

/**
 * One Kuwo search entry. pictureUrl stays null until the entry's detail (lyrics and cover) has been
 * loaded; tagData is set then only when lyric lines were found.
 */
public class TextPair {
    public String songName;
    public String artist;
    public String album;
    public String musicId;
    public String artistId;
    public String name;
    public String pictureUrl;
    public String largePictureUrl;
    public SongTagData tagData;
}
