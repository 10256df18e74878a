/*
 * Settings listener for the ignore-duration list. It mirrors the picked entry into the preference
 * summary and into the static Constant.durationOfIgnoreMedias.
 */
package app.batch.dialog;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.activity.SettingsActivity;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Shows the chosen ignore-duration entry as the summary and applies it at once.
 */
public class DurationChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsActivity.SettingsFragment fragment;

    public DurationChangeListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        ListPreference listPreference = (ListPreference) preference;
        // findIndexOfValue gives -1 for a value that is not among the entry values, and the
        // summary is then cleared.
        int index = listPreference.findIndexOfValue((String) newValue);
        listPreference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        // NumberUtils.toInt yields 0 for null or non-numeric text, so "45" becomes 45 but "abc"
        // becomes 0.
        Constant.durationOfIgnoreMedias = NumberUtils.toInt((String) newValue);
        // Returning true lets the preference store the new value.
        return true;
    }
}
