/*
 * Handles a tap on a tag source row in settings. The source whose name equals the iTunes string
 * resource gets a popup menu; any other source goes straight to the search limit dialog. The
 * popup's country item opens a single-choice list that stores the chosen country code in
 * preferences and in Constant.itunesCountry, and its other items open the limit dialog. The limit
 * dialog keeps a pending value that the seek bar changes, and writes it to
 * tagsSource.webSearchLimit only when OK is pressed.
 */
package app.batch.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.activity.SettingsActivity;

public class TagSourceClickListener implements android.view.View.OnClickListener {
    public final SettingsActivity.TagsSourcesAdapter host;
    public final Constant.TagsSource tagsSource;

    public TagSourceClickListener(SettingsActivity.TagsSourcesAdapter host, Constant.TagsSource tagsSource) {
        this.host = host;
        this.tagsSource = tagsSource;
    }

    @Override
    public void onClick(View v) {
        // Sources are told apart by comparing the display name with the localized iTunes string,
        // so only that exact text gets the popup.
        if (tagsSource.tagsSource.equals(host.context.getString(R.string.tags_src_itunes))) {
            PopupMenu popupMenu = new PopupMenu(host.context, v);
            ((Activity) host.context).getMenuInflater().inflate(R.menu.tagsource_itunes_more, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_country) {
                        final SharedPreferences pref = Util.getPrefs(host.context);
                        final String[] countries = host.context.getResources().getStringArray(R.array.iTunes_params_country_list);
                        // If no entry starts with the stored code, the first country is
                        // preselected.
                        int checkedItem = 0;
                        for (int i = 0; i < countries.length; i++) {
                            // An entry is picked when its text begins with the current code, so an
                            // entry such as "XX - Name" matches the code "XX".
                            if (countries[i].startsWith(Constant.itunesCountry)) {
                                checkedItem = i;
                                break;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(host.context);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a tap on a list row, with a non-negative index, saves a
                                // value; a tap both saves and closes the dialog.
                                if (which >= 0) {
                                    // Keeps the trimmed text before the first '-', so "XX - Name"
                                    // becomes "XX".
                                    String country = countries[which].substring(0, countries[which].indexOf('-')).trim();
                                    pref.edit().putString("tagsource_itunes_param_country", country).apply();
                                    // The static field is updated along with the preference, so
                                    // the next time the list opens it preselects this country.
                                    Constant.itunesCountry = country;
                                }
                                dialog.dismiss();
                            }
                        };
                        builder.setSingleChoiceItems(countries, checkedItem, listener);
                        // The only button carries the cancel label and closes the list without
                        // saving anything.
                        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    } else {
                        showWebSearchLimitDialog();
                    }
                    return true;
                }
            });
            popupMenu.show();
        } else {
            showWebSearchLimitDialog();
        }
    }

    public final void showWebSearchLimitDialog() {
        // A one-element array lets the anonymous listeners change the pending value; it starts
        // from the source's current limit, clamped.
        final int[] limit = new int[]{Util.clampSearchLimit(host.context, tagsSource.formatSearchLimit(host.context))};
        AlertDialog.Builder builder = new AlertDialog.Builder(host.context);
        builder.setTitle(R.string.perf_web_search_items_limit_count);
        builder.setView(R.layout.dialog_web_search_items_limit);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The value is committed only on OK, so cancelling throws away any seek bar moves.
                tagsSource.webSearchLimit = limit[0];
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.show();
        // The views exist only after show() has inflated the layout given to setView.
        SeekBar sbCount = (SeekBar) dialog.findViewById(R.id.sbCount);
        final TextView tvCount = (TextView) dialog.findViewById(R.id.tvCount);
        final int minCount = host.context.getResources().getInteger(R.integer.web_search_items_limit_min_count);
        final int maxCount = host.context.getResources().getInteger(R.integer.web_search_items_limit_max_count);
        // The seek bar runs from 0 to max-min, and progress p means a limit of min+p; with min 5
        // and max 50, the bar's max is 45, and a limit of 20 sets progress to 15.
        sbCount.setMax(maxCount - minCount);
        sbCount.setProgress(limit[0] - minCount);
        tvCount.setText(Util.formatSearchLimit(host.context, limit[0]));
        sbCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change updates both the label and the pending value, and the value is only
                // saved on OK.
                tvCount.setText(Util.formatSearchLimit(host.context, minCount + progress));
                limit[0] = minCount + progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
