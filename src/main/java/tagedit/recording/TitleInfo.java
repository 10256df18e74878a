/*
 * Plain record of one recording's title, disambiguation, length and year.
 */
package tagedit.recording;

public class TitleInfo {
    public long recordingId;
    public String title;
    public String disambiguation;
    public Long length;
    public Long year;
}
