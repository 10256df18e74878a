/*
 * Holds one recording's identity, people, titles, timing, lyrics and raw JSON tag and relation
 * arrays, and can join its title list into one display string.
 */
package tagedit.recording;

import com.pelreren.musictageditor.Util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RecordingInfo {
    public long id;
    public String title;
    public String artistName;
    public List<String> artists = new ArrayList<>();
    public List<String> titles = new ArrayList<>();
    public TitleInfo detail = new TitleInfo();
    public Integer trackNumber;
    public Long duration;
    public Long position;
    public String lyrics;
    /**
     * Both JSON arrays start empty rather than null.
     */
    public JSONArray tagArray = new JSONArray();
    public JSONArray relationArray = new JSONArray();

    /**
     * Joins every entry of titles with the shared connector, blank ones included. An empty list
     * gives "".
     */
    public String joinTitles() {
        StringBuilder cs = new StringBuilder();
        for (String title : titles) {
            if (cs.length() > 0) {
                cs.append(Util.getArtistsConnector());
            }
            cs.append(title);
        }
        return cs.toString();
    }
}
