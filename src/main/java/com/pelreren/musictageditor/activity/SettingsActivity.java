/*
 * Hosts the settings screen: a toolbar over a fragment container holding a SettingsFragment. That
 * fragment builds the preference tree and wires listeners that edit values through dialogs, commit
 * several of them to shared preferences and mirror them into Constant fields. Nested screens open
 * as new SettingsFragment instances rooted at the screen's key and pushed on the back stack. A
 * media store refresh started from the top screen gets its own run name and a progress dialog.
 * SettingsHandler, fed by a registered receiver, updates or closes that dialog for messages naming
 * the same run. Theme and color changes recreate the activity through a posted runnable, and
 * resultIntent carries earlier setting values back to the caller.
 */
package com.pelreren.musictageditor.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import b.w.AppHelper;

import app.batch.dialog.DurationChangeListener;
import app.batch.dialog.ErrorReportCancelListener;
import app.batch.dialog.ErrorReportSendListener;
import app.batch.dialog.TagSourceCheckListener;
import app.batch.dialog.TagSourceClickListener;
import app.batch.dialog.TagSourceTouchListener;
import app.dialog.ProgressDialog;
import app.feedback.JsonPrefs;
import app.download.DirChooserDialog;
import app.receiver.HandlerReceiver;
import app.scan.BaseBatchService;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.pelreren.musictageditor.R;
import com.pelreren.musictageditor.Util.Constant;
import com.pelreren.musictageditor.Util.TagsDbHelper;
import com.pelreren.musictageditor.Util.Util;
import com.pelreren.musictageditor.service.RefreshMediaStoreService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SettingsActivity extends AppCompatActivity {
	/** 点选显示设置项 */
	@TargetApi(11)
	public static class SettingsFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
		
		/**
		 * Builds the fragment for the top-level screen. The title string is stored under
		 * "title_id", read back in onCreate and put on the action bar in onResume.
		 */
		public static SettingsFragment newInstance(String titleId) {
			Bundle args = new Bundle();
			args.putString("title_id", titleId);

			SettingsFragment fragment = new SettingsFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public String titleId;
		/**
		 * Key of the sub-screen this fragment shows, or null for the top-level screen; it chooses
		 * which branch of onCreate wires the listeners.
		 */
		public String		screenKey;	// PreferenceScreen

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// A null rootKey inflates the whole preference tree; a key inflates only that screen's
			// subtree.
			setPreferencesFromResource(R.xml.preferences, rootKey);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			if (args != null) {
				titleId = args.getString("title_id");
				// ARG_PREFERENCE_ROOT is the key the library reads the root from.
				// onPreferenceStartScreen puts the sub-screen key under the same string, so
				// screenKey is set only on sub-screens.
				screenKey = args.getString(ARG_PREFERENCE_ROOT);
			}
			// changeListener is static and must be assigned before the bindPreferenceSummary calls
			// below, which use it. Each fragment creation replaces it with one bound to the
			// current activity.
			changeListener = new SettingsChangeListener((SettingsActivity) getActivity());
			if (screenKey == null) {
	            findPreference("refresh_mediastore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final SettingsActivity activity = (SettingsActivity) getActivity();
						// A refresh starts only when no batch service is running; otherwise a
						// toast is shown and nothing starts.
						if (!BaseBatchService.isAnyRunning()) {
							// Cleared so that a cancel during this run shows the cancelling
							// dialog; SettingsHandler sets it again when the done message arrives.
							activity.scanFinished = false;
							// The uptime suffix gives each run its own name.
							// SettingsHandler.matchesService compares it with the name carried by
							// every progress and done message.
							activity.serviceName = new StringBuilder("RefreshMediaStoreService").append(SystemClock.uptimeMillis()).toString();
							DialogInterface.OnCancelListener listener = new CancelListener(activity);
							// The progress dialog is shown before the service starts, and it is
							// cancelable because a cancel listener is passed.
							activity.showProgressDialog(activity.getString(com.pelreren.musictageditor.R.string.title_progressdialog_batch_progress), activity.getString(com.pelreren.musictageditor.R.string.msg_progressdialog_wait), listener);
							RefreshMediaStoreService.startRefresh(activity.serviceName, activity.getApplicationContext(), SettingsActivity.class);
						} else {
							Toast.makeText(activity, "Run error", Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
				Preference donate = findPreference("donate");
				donate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AppHelper.showDonateDialog(getActivity(), null);
						return true;
					}
				});
				Preference errorReport = findPreference("error_report");
				errorReport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showErrorReportDialog((SettingsActivity) getActivity());
						return true;
					}
				});
				Preference manual = findPreference("manual");
				manual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Uri uri = Uri.parse("https://docs.example/manual.html");
						Intent intent = new Intent(Intent.ACTION_VIEW , uri);
						// 启动
						SettingsFragment.this.startActivity(intent);
						return true;
					}
				});
				final Preference emailPreference = findPreference("email");
				emailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The mailto address is the preference's summary text.
						Uri uri = Uri.parse(new StringBuilder("mailto:").append((Object) emailPreference.getSummary()).toString());		
						Intent intent = new Intent(Intent.ACTION_SENDTO , uri);
						// Starting ACTION_SENDTO throws when no app can handle mailto. The
						// exception is dropped, so the click then does nothing.
						try {
							SettingsFragment.this.startActivity(intent);
						} catch (Exception e) {
						}
						return true;
					}
				});
				findPreference("tab_items").setOnPreferenceClickListener(new TabItemsClickListener(this));
				findPreference("web_search_criteria").setOnPreferenceClickListener(new WebSearchCriteriaClickListener(this));
				final Preference webSearchItemsLimitCount = findPreference("web_search_items_limit_count");
				FragmentActivity activity_1 = getActivity();
				// The summary is filled from the stored limit here; ItemsLimitConfirmListener
				// rewrites it on each OK.
				webSearchItemsLimitCount.setSummary((CharSequence) Util.formatSearchLimit(activity_1, Util.getWebSearchLimit(activity_1)));
				webSearchItemsLimitCount.setOnPreferenceClickListener(new ItemsLimitClickListener(this));
				final Preference pictureInFileTagsSizeLimit = findPreference("picture_in_file_tags_size_limit");
				FragmentActivity activity_2 = getActivity();
				pictureInFileTagsSizeLimit.setSummary((CharSequence) Util.formatPictureLimit(activity_2, Util.getPictureSizeLimitKb(activity_2)));
				pictureInFileTagsSizeLimit.setOnPreferenceClickListener(new PictureSizeClickListener(this));
				Preference popupDIYPreference = findPreference("dirpath_of_ignore_medias");
				popupDIYPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getActivity(), IgnoreDirSetupActivity.class);
						// Request code 257 is checked in onActivityResult, which copies the
						// "ignore_dirpaths_changed" flag into resultIntent for this activity's
						// caller.
						SettingsFragment.this.startActivityForResult(intent, 257);
						return true;
					}
				});
				Preference clearAllTagshistoryPreference = findPreference("clear_all_tagshistory");
				clearAllTagshistoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(com.pelreren.musictageditor.R.string.msg_confirm_clear_all_tagshistory);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog_1, int which) {
								dialog_1.dismiss();
								TagsDbHelper.HistoryDbSession.deleteAllHistory(getActivity());
								Toast.makeText(getActivity(), com.pelreren.musictageditor.R.string.msg_clear_done, Toast.LENGTH_SHORT).show();
							}
						});
						builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog_1, int which) {
								dialog_1.cancel();
							}
						});
						builder.show();	
						return true;
					}
				});
				final ListPreference lrcFilesSaveDirPreference = (ListPreference) findPreference("lrcfiles_save_directory_mode");
				// Value "1" picks a folder with a chooser, "2" takes a typed path, and any other
				// value, "0" included, means the song's own folder. Returning true lets the
				// library store the new value at once, before any dialog ends, so each cancel path
				// puts the old value back with setValue.
				lrcFilesSaveDirPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						final ListPreference listPreference = (ListPreference) preference;
						final String oldValue = listPreference.getValue();
						final String value = (String) newValue;
						if (value.equals("1")) {
							String path = Environment.getExternalStorageDirectory().getAbsolutePath();					
							new DirChooserDialog(getActivity(), path, new DirChooserDialog.Callback() {
								@Override
								public void onChosen(File file) {
									// A null file means the chooser closed without a choice. The
									// old value, summary and mode are then restored, unless the
									// old value was already the one picked.
									if(file != null) {
										String path = file.getAbsolutePath();
										SharedPreferences.Editor editor = listPreference.getSharedPreferences().edit();
										editor.putString("lrcfiles_save_directory", path);
										editor.commit();
										Constant.lrcFilesSaveDirectory = path;
										Constant.lrcFilesSaveDirectoryMode = NumberUtils.toInt(value);
										listPreference.setSummary((CharSequence) path);
									}else {
										if(!StringUtils.equals(value, oldValue)) {
											listPreference.setValue(oldValue);
											// The restored summary is the same-folder text for
											// mode "0" and otherwise the saved directory from
											// Constant.
											listPreference.setSummary(oldValue.equals("0") ? (CharSequence) getActivity().getResources().getString(com.pelreren.musictageditor.R.string.same_as_song_folder) : (CharSequence) Constant.lrcFilesSaveDirectory);
											Constant.lrcFilesSaveDirectoryMode = NumberUtils.toInt(oldValue);
										}
									}
								}
							});
						} else if (value.equals("2")) {
							// One-element array so the OK listener, created before the dialog
							// exists, can reach the text field found after show.
							final EditText[] ui = new EditText[1];
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(com.pelreren.musictageditor.R.string.custom_input);
							builder.setView(com.pelreren.musictageditor.R.layout.dialog_input_text);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog_1, int which) {
									String text = ui[0].getText().toString();
									// Text that is empty or names no existing path gets a toast
									// and is not stored. Only a valid path is committed, mirrored
									// into Constant and shown as the summary.
									if (TextUtils.isEmpty(text) || !new File(text).exists()) {
										Toast.makeText(getActivity(), com.pelreren.musictageditor.R.string.msg_dir_not_exist, Toast.LENGTH_SHORT).show();
									} else {
										dialog_1.dismiss();
										SharedPreferences.Editor editor = listPreference.getSharedPreferences().edit();
										editor.putString("lrcfiles_save_directory", text);
										editor.commit();
										Constant.lrcFilesSaveDirectory = text;
										Constant.lrcFilesSaveDirectoryMode = NumberUtils.toInt(value);
										listPreference.setSummary((CharSequence) text);
									}
								}
							});
							builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog_1, int which) {
									dialog_1.cancel();
								}
							});
							// Runs on cancel, whether from the Cancel button's dialog.cancel() or
							// from back, and undoes the list value the library already stored.
							DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if(!StringUtils.equals(value, oldValue)) {
										listPreference.setValue(oldValue);
										listPreference.setSummary(StringUtils.equals(oldValue, "0") ? (CharSequence) getActivity().getResources().getString(com.pelreren.musictageditor.R.string.same_as_song_folder) : (CharSequence) Constant.lrcFilesSaveDirectory);
										Constant.lrcFilesSaveDirectoryMode = NumberUtils.toInt(oldValue);
									}
								}
							};
							builder.setOnCancelListener(listener);
							AlertDialog dialog_2 = builder.show();
							Util.hookDialogHandler(dialog_2);
							ui[0] = (EditText) dialog_2.findViewById(com.pelreren.musictageditor.R.id.etInput);
							// The field is filled after show, when it exists, with the current
							// saved directory.
							ui[0].setText(Constant.lrcFilesSaveDirectory);
						}else {
							// "0" and any unknown value land here. Only the mode changes; the
							// directory string in Constant stays as it was.
							listPreference.setSummary((CharSequence) getActivity().getResources().getString(com.pelreren.musictageditor.R.string.same_as_song_folder));
							Constant.lrcFilesSaveDirectoryMode = NumberUtils.toInt(value);
						}
						return true;
					}
				});
				// A nonzero mode shows the saved directory; mode 0 shows the same-folder text.
				lrcFilesSaveDirPreference.setSummary(Constant.lrcFilesSaveDirectoryMode != 0 ? (CharSequence) Constant.lrcFilesSaveDirectory : (CharSequence) getActivity().getResources().getString(com.pelreren.musictageditor.R.string.same_as_song_folder));
				final ListPreference sourceTypePreference = (ListPreference) findPreference("connectors_artists");
				sourceTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						final ListPreference connectorPreference = (ListPreference) preference;
						final String oldValue = connectorPreference.getValue();
						final String value = (String) newValue;
						// "Custom" asks for the connector text; any other value is itself the
						// connector and becomes the summary.
						if (value.equals("Custom")) {
							final EditText[] ui = new EditText[1];
							AlertDialog.Builder value_3 = new AlertDialog.Builder(getActivity());
							value_3.setTitle(com.pelreren.musictageditor.R.string.custom);
							value_3.setView(com.pelreren.musictageditor.R.layout.dialog_input_text);
							value_3.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													String text = ui[0].getText().toString();
													// An empty connector is refused with a toast.
													// Non-empty text is committed under
													// "connectors_artists_custom" and mirrored in
													// Constant, with the connector mode set to "Custom".
													if (!TextUtils.isEmpty(text)) {
														dialog.dismiss();
														SharedPreferences.Editor editor = connectorPreference.getSharedPreferences().edit();
														editor.putString("connectors_artists_custom", text);
														editor.commit();
														Constant.customArtistsConnector = text;
														Constant.artistsConnector = value;
														connectorPreference.setSummary((CharSequence) text);
													} else {
														Toast.makeText(getActivity(), com.pelreren.musictageditor.R.string.msg_connectors_cannot_empty, Toast.LENGTH_SHORT).show();
													}
												}
												});
							value_3.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
							});
							DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if(!StringUtils.equals(value, oldValue)) {
										connectorPreference.setValue(oldValue);
										// The restored summary is the custom text when the old
										// value was "Custom", and otherwise the old value itself.
										connectorPreference.setSummary(StringUtils.equals(oldValue, "Custom") ? (CharSequence) Constant.customArtistsConnector : (CharSequence) oldValue);
										Constant.artistsConnector = oldValue;
									}
								}
							};
							value_3.setOnCancelListener(listener);
							AlertDialog dialog_4 = value_3.show();
							Util.hookDialogHandler(dialog_4);
							ui[0] = (EditText) dialog_4.findViewById(com.pelreren.musictageditor.R.id.etInput);
							ui[0].setText(Constant.customArtistsConnector);
						}else {
							connectorPreference.setSummary((CharSequence) value);
							Constant.artistsConnector = value;
						}
						return true;
					}
				});
				// Same rule as on change: the custom text for "Custom", otherwise the connector
				// value.
				sourceTypePreference.setSummary(StringUtils.equals(Constant.artistsConnector, "Custom") ? (CharSequence) Constant.customArtistsConnector : (CharSequence) Constant.artistsConnector);
				SwitchPreferenceCompat allowBlackThemePreference = (SwitchPreferenceCompat) findPreference("allow_black_theme");
				allowBlackThemePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The Constant value is nulled, and the activity is recreated only when
						// the current configuration has the night bit set.
						Constant.allowBlackTheme = null;
						int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
						if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
							recreateActivity(SettingsFragment.this);
						}
						return true;
					}
				});
				ColorPreferenceCompat primaryColor = (ColorPreferenceCompat) findPreference("primary_color");
				primaryColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String.format("setOnPreferenceChangeListener primary color newValue:%X", ((Integer) newValue).intValue());
						// Recreates only when the chosen color differs from the value in Constant,
						// which is nulled before the recreate is posted.
						if (newValue != null && Constant.primaryColor.intValue() != ((Integer) newValue).intValue()) {
							Constant.primaryColor = null;
							recreateActivity(SettingsFragment.this);
						}
						return true;
					}
				});
				ColorPreferenceCompat accentColor = (ColorPreferenceCompat) findPreference("accent_color");
				accentColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String msg = "setOnPreferenceChangeListener accent color newValue:" + newValue
                                + ",oldValue:" + Constant.accentColor;
						// Same rule as the primary color, applied to the accent color.
						if (newValue != null && Constant.accentColor.intValue() != ((Integer) newValue).intValue()) {
							Constant.accentColor = null;
							recreateActivity(SettingsFragment.this);
						}
						return true;
					}
				});
				final Preference tagsSourcesCombination = findPreference("tags_sources_combination");
				final Preference tagsSourcesPicture = findPreference("tags_sources_picture");
				final Preference tagsSourcesLyric = findPreference("tags_sources_lyric");
				// Each of the three preferences opens a reorderable list dialog over its own
				// source list from Util.
				setupTagsSourcesDialog(tagsSourcesCombination, Util.getCombinationSources());
				setupTagsSourcesDialog(tagsSourcesPicture, Util.getPictureSources());
				setupTagsSourcesDialog(tagsSourcesLyric, Util.getLyricSources());
				Preference lyricFilesEncodingPreference = findPreference("lrcfiles_encoding");
				// bindPreferenceSummary fills each summary from the stored value now and keeps it
				// in step with later changes through changeListener.
				bindPreferenceSummary(lyricFilesEncodingPreference);
				String ID2v4Code = "lrcfiles_filename_format_mode";
				Preference iD2v4NameFormatMode = findPreference(ID2v4Code);
				bindPreferenceSummary(iD2v4NameFormatMode);
				String id3v2Code = "id3v2_mode";
				Preference id3v2Mode = findPreference(id3v2Code);
				bindPreferenceSummary(id3v2Mode);
				String darkThemeCode = "dark_theme";
				Preference darkTheme = findPreference(darkThemeCode);
				bindPreferenceSummary(darkTheme);
				
				DurationChangeListener durationOfIgnoreMediasPreferenceListener = new DurationChangeListener(this);
				String durationOfIgnoreMedias = "duration_of_ignore_medias";
				Preference durationOfIgnoreMediasPreference = findPreference(durationOfIgnoreMedias);
				durationOfIgnoreMediasPreference.setOnPreferenceChangeListener(durationOfIgnoreMediasPreferenceListener);	
				// Called once by hand with the stored string, or "" when none is stored, so the
				// listener runs with the saved value when the screen opens.
				durationOfIgnoreMediasPreferenceListener.onPreferenceChange(durationOfIgnoreMediasPreference, PreferenceManager.getDefaultSharedPreferences(durationOfIgnoreMediasPreference.getContext()).getString(durationOfIgnoreMediasPreference.getKey(), ""));
			}else if (screenKey.equals("perf_download_lyric_translations_screen")) {
				String code = "download_lyric_translations_after_format";
				Preference saveFormat = findPreference(code);
				bindPreferenceSummary(saveFormat);
				String code1 = "download_lyric_translations_t2s_mode";
				Preference saveFormat1 = findPreference(code1);
				bindPreferenceSummary(saveFormat1);
				final String key = "connectors_lyric_and_tlyric";
				final ListPreference sourceTypePreference = (ListPreference) findPreference(key);
				sourceTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						final ListPreference connectorPreference = (ListPreference) preference;
						final String oldValue = connectorPreference.getValue();
						final String value = (String) newValue;
						// The index into entries lets the summary show the entry label instead of
						// the raw value; -1 falls back to the value.
						int index = sourceTypePreference.findIndexOfValue(value);
						if (value.equals("Custom")) {
							final EditText[] ui = new EditText[1];
							AlertDialog.Builder value_3 = new AlertDialog.Builder(getActivity());
							value_3.setTitle(com.pelreren.musictageditor.R.string.custom);
							value_3.setView(com.pelreren.musictageditor.R.layout.dialog_input_text);
							value_3.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String text = ui[0].getText().toString();
									if (!TextUtils.isEmpty(text)) {
										dialog.dismiss();
										SharedPreferences.Editor editor = connectorPreference.getSharedPreferences().edit();
										// The custom text is stored under the list key plus
										// "_custom".
										editor.putString(key + "_custom", text);
										editor.commit();
										Constant.lyricAndTranslationConnector = value;
										Constant.customLyricAndTranslationConnector = text;
										connectorPreference.setSummary((CharSequence) text);
									} else {
										Toast.makeText(getActivity(), com.pelreren.musictageditor.R.string.msg_connectors_cannot_empty, Toast.LENGTH_SHORT).show();
									}
								}
							});
							value_3.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if(!StringUtils.equals(value, oldValue)) {
										int index = sourceTypePreference.findIndexOfValue(oldValue);
										connectorPreference.setValue(oldValue);
										// Restores the summary by the same rule as on change: the
										// custom text for "Custom", otherwise the entry label, or
										// the raw value when it is not an entry.
										connectorPreference.setSummary(StringUtils.equals(oldValue, "Custom") ? Constant.customLyricAndTranslationConnector : (index >= 0 ? sourceTypePreference.getEntries()[index] : oldValue));
										Constant.lyricAndTranslationConnector = oldValue;
									}
								}
							};
							value_3.setOnCancelListener(listener);
							AlertDialog dialog = value_3.show();
							Util.hookDialogHandler(dialog);
							ui[0] = (EditText) dialog.findViewById(com.pelreren.musictageditor.R.id.etInput);
							ui[0].setText(Constant.customLyricAndTranslationConnector);
						}else {
							connectorPreference.setSummary(index >= 0 ? sourceTypePreference.getEntries()[index] : value);
							Constant.lyricAndTranslationConnector = value;
						}
						return true;
					}
				});
				int index = sourceTypePreference.findIndexOfValue(Constant.lyricAndTranslationConnector);
				// Initial summary, by the same rule as on change.
				sourceTypePreference.setSummary(StringUtils.equals(Constant.lyricAndTranslationConnector, "Custom") ? Constant.customLyricAndTranslationConnector : (index >= 0 ? sourceTypePreference.getEntries()[index] : Constant.lyricAndTranslationConnector));
			}
		}
		
		/**
		 * On click, shows a list of the given sources in which each row can be switched on or off
		 * and dragged to a new position; the adapter changes this same list object. OK requires at
		 * least one source in use, then numbers the sources in list order and commits the whole
		 * list as JSON under the preference key.
		 */
		public final void setupTagsSourcesDialog(final Preference preference, final List<Constant.TagsSource> tagsSources) {
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(final Preference preference) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(preference.getTitle());
					builder.setView(com.pelreren.musictageditor.R.layout.dialog_tags_sources);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int totalUseCount = 0;
							for (Constant.TagsSource source : tagsSources) {
								if (source.isUse) {
									totalUseCount ++;
								}
							}
							// With no source in use, a toast is shown and dismiss is not called
							// here.
							if (totalUseCount == 0) {
								Toast.makeText(getActivity(), com.pelreren.musictageditor.R.string.msg_at_least_select_one_item, Toast.LENGTH_LONG).show();
							} else {
								dialog.dismiss();	
								int seq = 0;
								// Numbering follows list order, with the "other" source pinned to
								// MAX_VALUE. For example, [A, other, B] gives A=1,
								// other=MAX_VALUE, B=2, so "other" sorts last by seq.
								for (Constant.TagsSource source : tagsSources) {
									if (source.tagsSource.equals(requireContext().getString(com.pelreren.musictageditor.R.string.tags_src_other))) {
										source.seq = Integer.MAX_VALUE;
									} else {
										source.seq = ++seq;
									}
								}
								Util.getPrefs(getActivity()).edit()
									.putString(preference.getKey(), JsonPrefs.toJson(tagsSources))
									.commit();
							}
						}
					});
					// Created and shown before findViewById, since the list view exists only after
					// that.
					AlertDialog alertDialog = builder.create();
					Util.hookDialogHandler(alertDialog);
					alertDialog.show();
					RecyclerView listView = (RecyclerView) alertDialog.findViewById(com.pelreren.musictageditor.R.id.listView);
					listView.setLayoutManager(new LinearLayoutManager(getActivity()));
					RecyclerView.Adapter adapter = new TagsSourcesAdapter(getActivity(), tagsSources);
					listView.setAdapter(adapter);
					ItemTouchHelper.Callback callback = new ItemTouchCallback((TagsSourcesAdapter) adapter);
					ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
					itemTouchHelper.attachToRecyclerView(listView);
					((TagsSourcesAdapter) adapter).itemTouchHelper = itemTouchHelper;
					return true;
				}
			});
		}

		@Override
		public void onResume() {
			super.onResume();
			// 设置标题栏的标题
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			// Set in onResume so the title comes back when back returns to a parent screen.
			activity.getSupportActionBar().setTitle(titleId);
		}

		/** A sub-screen click asks the callback fragment to open it: this fragment. */
		@Override
		public Fragment getCallbackFragment() {
			return this;
		}

		@Override
		public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
			// Opens a sub-screen as a new SettingsFragment, titled with the screen's title and
			// rooted at its key. Returning true tells the library this fragment handled it.
			String screenKey = pref.getKey();
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			String title = pref.getTitle().toString();
			//装载新的fragment
			Bundle data = new Bundle();
			data.putString("title_id", title);

			SettingsFragment fragment = new SettingsFragment();
			fragment.setArguments(data);
			// This string is the value of ARG_PREFERENCE_ROOT. The new fragment's
			// onCreatePreferences therefore gets the key as rootKey, and its onCreate sees a
			// non-null screenKey.
			fragment.getArguments().putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", pref.getKey());
			fragmentTransaction.replace(com.pelreren.musictageditor.R.id.fragContainer, fragment, pref.getKey());
			// Added to the back stack, so back returns to the parent screen.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			return true;
		}
		
		/** 重启当前Activity */
		public static void recreateActivity(SettingsFragment settingsFragment) {
			((SettingsActivity) settingsFragment.getActivity()).recreateSafely();
		}
	}
	// PreferenceChangeListener
	public static class SettingsChangeListener implements
			Preference.OnPreferenceChangeListener
	{
		/**
		 * Activity whose recreateSafely runs when the dark theme mode changes.
		 */
		public SettingsActivity settings;
		
		public SettingsChangeListener(SettingsActivity settings) {
			this.settings = settings;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// For a ListPreference, the summary becomes the entry label of the new value, or null
			// when the value is not an entry. For any other preference it is the value's string
			// form. Returning true lets the new value be stored.
			String stringValue = newValue.toString();
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				final int index = listPreference.findIndexOfValue(stringValue);
				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0
						? listPreference.getEntries()[index]
						: null);
				// The index is used directly, so the value is expected to be an entry.
				// After-format "0" enables "connectors_lyric_and_tlyric", and any other value
				// disables it.
				if (preference.getKey().equals("download_lyric_translations_after_format")) {
					String newValue1  = listPreference.getEntryValues()[index].toString();
					Preference encoding = preference.getPreferenceManager().findPreference((CharSequence) "connectors_lyric_and_tlyric");
					boolean enabled = newValue1.equals("0");
					encoding.setEnabled(enabled);
				}else if(preference.getKey().equals("dark_theme")){
					String newValue1  = listPreference.getEntryValues()[index].toString();
					int nightMode = AppCompatDelegate.getDefaultNightMode();
					Constant.darkTheme = null;
					// Recreate only when the chosen mode differs from the current one
					switch (newValue1) {
						// Entry values map to AppCompatDelegate night modes: "On" to
						// MODE_NIGHT_YES (2), "Off" to MODE_NIGHT_NO (1) and "FollowSystem" to
						// MODE_NIGHT_FOLLOW_SYSTEM (-1). The activity is recreated only when the
						// chosen mode differs from the current default.
						case "On":
							if(nightMode != 2) {
								settings.recreateSafely();
							}
							break;
						case "Off":
							if(nightMode != 1) {
								settings.recreateSafely();
							}
							break;
						case "FollowSystem":
							if(nightMode != -1) {
								settings.recreateSafely();
							}
							break;
						default:
							break;
					}
				}
			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary((CharSequence) stringValue);
			}
			return true;
		}
	}
	/** Marks the running refresh service as cancelled */
	public static class CancelListener implements DialogInterface.OnCancelListener{
		public SettingsActivity activity;
		
		public CancelListener(SettingsActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Puts true under the run's name in BaseBatchService.runningServices. Unless the run
			// has finished, it then swaps the dialog for a cancelling message that cannot be
			// cancelled, since no listener is passed.
			BaseBatchService.runningServices.put(activity.serviceName, true);
			if(!activity.scanFinished)
				showProgressDialogFromRes(activity, R.string.title_progressdialog_cancelling_task, R.string.msg_progressdialog_wait, null);
		}
	}
	
	/** 统一响应消息的对象句柄 */
	public static class SettingsHandler extends Handler{
		/** Message的回调对象 */
		public WeakReference<SettingsActivity> activityRef;
		
		public SettingsHandler(SettingsActivity activity){
			// A weak reference lets the activity be collected while messages are pending;
			// handleMessage returns at once when the activity is gone.
			activityRef = new WeakReference<SettingsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingsActivity activity = activityRef.get();
			if(activity == null) return;
			switch (msg.what) {
			// Progress update: shows the counts from the message map as "(ok/total)", for example
			// "(3/10)". The %d format needs the map values to be Integer or Long.
			case 22:
				Map<String, Object> valuesOfScanFile = (Map<String, Object>) msg.obj;
				if (matchesService(activity, valuesOfScanFile)) {
					new StringBuilder("scanFile sendmessage2 ")
							.append(valuesOfScanFile.get("ok_count")).append(",")
							.append(valuesOfScanFile.get("total_count")).toString();
					activity.showProgressDialog(activity.getString(R.string.title_progressdialog_refresh_mediastore),
							String.format("%s (%d/%d)", activity.getString(R.string.msg_progressdialog_refresh_mediastore),
									valuesOfScanFile.get("ok_count"),
									valuesOfScanFile.get("total_count")), 
							new CancelListener(activity));
				}
				break;
			// Done: closes the progress dialog, shows the final counts and sets scanFinished, so a
			// later cancel skips the cancelling dialog.
			case 23:
				Map<String, Object> valuesOfDone = (Map<String, Object>) msg.obj;
				if (matchesService(activity, valuesOfDone)) {
					if (activity.progressDialog != null) {
						activity.progressDialog.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					String message = String.format(activity.getString(R.string.msg_scan_done) + " (%d/%d)",
							valuesOfDone.get("ok_count"), valuesOfDone.get("total_count"));
					builder.setMessage(message);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
					activity.scanFinished = true;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
		/**
		 * True only when this activity has a run name and the map carries an equal "service_name".
		 * Messages from other runs, or with no name, are ignored.
		 */
		public final boolean matchesService(SettingsActivity activity, Map<String, Object> values) {
			String anotherServiceName = null;
			if(values.containsKey("service_name")) anotherServiceName = (String) values.get("service_name");
			return activity.serviceName != null && anotherServiceName != null
					? activity.serviceName.equals(anotherServiceName) : false;
		}
	}
	/**
	 * Lets rows be dragged up and down and passes each move to the adapter. No swipe directions
	 * are set, so onSwiped is not reached.
	 */
	public static class ItemTouchCallback extends ItemTouchHelper.Callback {
		public Movable adapter;
		
		public ItemTouchCallback(Movable adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
			// The adapter's result tells the helper whether the move happened.
			return adapter.move(from.getAdapterPosition(), to.getAdapterPosition());
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		}
	}
	/**
	 * Moves an item from one position to another and reports whether it moved.
	 */
	public interface Movable {
		boolean move(int from, int to);
	}
	
	/**
	 * Binds each source to a row with a switch labelled from Constant.tagsSourceLabels and a more
	 * button. Moves reorder the list passed in, which setupTagsSourcesDialog later numbers and
	 * saves.
	 */
	public static class TagsSourcesAdapter extends RecyclerView.Adapter implements Movable {
		/**
		 * Holds the icon, switch and more-button views of one row.
		 */
		public class SourceViewHolder extends RecyclerView.ViewHolder {
			public ImageView icon;
			public SwitchCompat switchView;
			public ImageButton moreButton;

			public SourceViewHolder(View itemView) {
				super(itemView);
				icon = (ImageView) itemView.findViewById(R.id.ivIcon);
				switchView = (SwitchCompat) itemView.findViewById(R.id.swSource);
				moreButton = (ImageButton) itemView.findViewById(R.id.ibMore);
			}
		}

		public Context context;
		public LayoutInflater inflater;
		public List<Constant.TagsSource> sources;
		public ItemTouchHelper itemTouchHelper;

		public TagsSourcesAdapter(Context context, List<Constant.TagsSource> tagsSources) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.sources = tagsSources;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new SourceViewHolder(inflater.inflate(R.layout.dialog_tags_sources_list_item,
					parent, false));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder base, int position) {
			SourceViewHolder holder = (SourceViewHolder) base;
			final Constant.TagsSource source = sources.get(position);
			holder.switchView.setText((String) Constant.tagsSourceLabels.get(source.tagsSource));
			holder.switchView.setChecked(source.isUse);
			// Listeners are set on every bind, because a recycled row still carries the previous
			// source's listeners.
			holder.switchView.setOnCheckedChangeListener(new TagSourceCheckListener(this, source));
			// The "other" source gets no touch listener on its icon; every other row gets a
			// TagSourceTouchListener.
			holder.icon.setOnTouchListener(!source.tagsSource.equals(this.context.getString(
					R.string.tags_src_other)) ? new TagSourceTouchListener(this, holder) : null);
			holder.moreButton.setOnClickListener(new TagSourceClickListener(this, source));
		}

		@Override
		public int getItemCount() {
			return sources.size();
		}

		@Override
		public boolean move(int from, int to) {
			// Removes, then inserts: move(0, 2) on [A, B, C] first leaves [B, C] and then gives
			// [B, C, A]. notifyItemMoved lets the list animate without a full rebind.
			sources.add(to, sources.remove(from));
			notifyItemMoved(from, to);
			return true;
		}

	}
	
	/**
	 * Name of the current refresh run, compared with the name in handler messages.
	 */
	public String serviceName;
	public Handler handler;
	public HandlerReceiver refreshHelper;
	public ProgressDialog progressDialog;
	/**
	 * Set to true once the current run's done message arrives; read by CancelListener.
	 */
	public boolean scanFinished;
	/**
	 * Sent back as this activity's result; holds earlier setting values and the
	 * ignored-directories flag.
	 */
	public Intent resultIntent = new Intent();
	
	/**
	 * Shared by every bound preference and set by SettingsFragment.onCreate before use.
	 */
	public static SettingsChangeListener changeListener;

	/** 加载Fragment描述的设置项 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The "last_" extras record the values as they were when this activity opened.
		resultIntent.putExtra("last_is_show_filetags_image", Constant.showFileTagsImage);
		resultIntent.putExtra("last_is_show_albumart_image", Constant.showAlbumArtImage);
		resultIntent.putExtra("last_is_show_folder_image", Constant.showFolderImage);
		resultIntent.putExtra("last_duration_of_ignore_medias", Constant.durationOfIgnoreMedias);
		resultIntent.putExtra("last_video_of_ignore_medias", Constant.ignoreVideos);
		resultIntent.putExtra("last_allow_edit_dff_file_tags", Constant.allowEditDffTags);
		// Stored as 1 or 0, or as -1 when the Constant value is null.
		resultIntent.putExtra("last_allow_black_theme", Constant.allowBlackTheme != null ? (Constant.allowBlackTheme.booleanValue() ? 1 : 0) : -1);
		resultIntent.putExtra("last_primary_color", Constant.primaryColor);
		resultIntent.putExtra("last_accent_color", Constant.accentColor);
		// applyDarkTheme runs before super.onCreate, and applyThemeOverlays runs after it and
		// before setContentView; keep that order when changing these calls.
		Util.applyDarkTheme(this);
		super.onCreate(savedInstanceState);
		Util.applyThemeOverlays(this);
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		// The result is set up front, so leaving by back or by home still returns RESULT_OK with
		// these extras.
		setResult(Activity.RESULT_OK, resultIntent);
		
		handler = new SettingsHandler(this);
		HashMap<String, Integer> events = new HashMap<String, Integer>();
		events.put("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_mediastore", 0);
		// Broadcasts for the refresh action reach the handler through this receiver, which
		// onDestroy unregisters.
		refreshHelper = HandlerReceiver.register(this, events, handler);
		// 将Fragment托管给ActionBarActivity
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		// Runs only on first creation. After a recreate the fragment manager restores the
		// fragments, and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
			Fragment fragment = SettingsFragment.newInstance(getString(R.string.title_activity_settings));
			fragmentTransaction.add(R.id.fragContainer, fragment, null);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * Resource-id form of showProgressDialog; a null listener makes the dialog non-cancelable.
	 */
	public static void showProgressDialogFromRes(SettingsActivity activity, int titleResId, int msgResId, DialogInterface.OnCancelListener cancelListener){
		activity.showProgressDialog(activity.getString(titleResId), activity.getString(msgResId), cancelListener);
	}
    /**
     * Keeps one progress dialog and reuses it; a non-null cancel listener makes it cancelable.
     */
    public final void showProgressDialog(String title, String msg, final DialogInterface.OnCancelListener cancelListener) {
		boolean cancelable = cancelListener != null;
    	if(progressDialog == null) {
    		//使用自定义的ProgressDialog
            progressDialog = ProgressDialog.showProgress(this, title, msg,
                    false, false, cancelable, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(cancelListener != null){
                                cancelListener.onCancel(dialog);
                            }
                        }
                    });
    	}else {
	    	// Cancelability is set only when the dialog is built here, so a change dismisses it
	    	// and builds a new one. The recursive call runs once, since progressDialog is null by
	    	// then.
	    	if(cancelable != progressDialog.cancelable) {
	    		// Cancelability differs: recreate the dialog
	    		progressDialog.dismiss();
	    		progressDialog = null;
	    		showProgressDialog(title, msg, cancelListener);
	    		return;
	    	}
    		progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            // On reuse the listener is set directly, replacing any earlier one.
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
        }
    }

    /**
     * Posting delays recreate until the current callback, such as a preference change, has
     * returned.
     */
    public void recreateSafely() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        });
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case Activity.RESULT_OK:
			// Matches the request code 257 used to open IgnoreDirSetupActivity.
			if ((requestCode & 257) == 257) {
				// Copied into resultIntent so this activity's caller learns whether the ignored
				// directories changed.
				boolean dirpathChanged = data.getBooleanExtra("ignore_dirpaths_changed", false);
				resultIntent.putExtra("ignore_dirpaths_changed", dirpathChanged);
			}
			break;
		default:
			break;
		}
	}
    
    @Override
	public void onDestroy() {
        // Pairs with the registration in onCreate.
        HandlerReceiver.unregister(this, refreshHelper);
        super.onDestroy();
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish returns the result that was set in onCreate.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public static void showErrorReportDialog(SettingsActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.perf_title_error_report);
		builder.setMessage(R.string.perf_desc_error_report);
		// Both buttons get listeners built with this activity.
		builder.setPositiveButton(R.string.label_zip_and_send, new ErrorReportSendListener(activity));
		builder.setNegativeButton(android.R.string.cancel, new ErrorReportCancelListener(activity));
		builder.show();
	}

	/**
	 * Attaches changeListener and fills the summary from the stored string, or "" when none is
	 * stored. For "dark_theme" only the summary is set, so the listener's recreate path does not
	 * run at bind time; every other key goes through the listener.
	 */
	public static void bindPreferenceSummary(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(changeListener);
		// Trigger the listener immediately with the preference's
		// current value.
        String oldValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
		if (preference.getKey().equals("dark_theme")) {
			ListPreference listPreference = (ListPreference) preference;
			final int index = listPreference.findIndexOfValue(oldValue);
			// Set the summary to reflect the new value.
			preference.setSummary(index >= 0
					? listPreference.getEntries()[index]
					: null);
		}else
			changeListener.onPreferenceChange(preference, oldValue);
	}
	
}
