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
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.b.k.l;
import b.b.k.m;
import b.b.k.u;
import b.l.d.q;
import b.l.d.x;
import b.t.e.n;
import b.w.z;

import app.batch.dialog.DurationChangeListener;
import app.batch.dialog.ErrorReportCancelListener;
import app.batch.dialog.ErrorReportSendListener;
import app.batch.dialog.TagSourceCheckListener;
import app.batch.dialog.TagSourceClickListener;
import app.batch.dialog.TagSourceTouchListener;
import app.dialog.ProgressDialog;
import app.feedback.ActionCallback;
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

/**
 * Hosts the settings fragments, listens for media store refresh progress through a handler, and
 * returns the last-seen option values to the caller as its result.
 */
public class SettingsActivity extends m {
	/** 点选显示设置项 */
	@TargetApi(11)
	public static class SettingsFragment extends b.s.f implements b.s.f.f_2 {
		
		/**
		 * The title string travels in the arguments bundle, so it is restored together with the
		 * fragment.
		 */
		public static SettingsFragment newInstance(String titleId) {
			Bundle args = new Bundle();
			args.putString("title_id", titleId);

			SettingsFragment fragment = new SettingsFragment();
			fragment.f(args);
			return fragment;
		}

		public String titleId;
		public String		screenKey;	// PreferenceScreen

		@Override
		public void b(Bundle savedInstanceState) {
			super.b(savedInstanceState);
			Bundle args = g_2;
			if (args != null) {
				titleId = args.getString("title_id");
			}
			// Stored in the activity's static field, so the most recently created fragment owns
			// the shared summary listener used by bindPreferenceSummary.
			changeListener = new SettingsChangeListener((SettingsActivity) n());
			// A null screenKey means the root screen; only the lyric translations sub-screen is
			// handled otherwise, and any other key gets no extra setup.
			if (screenKey == null) {
	            a((CharSequence) "refresh_mediastore").g = new Preference.d_2() {
					@Override
					public boolean a(Preference preference) {
						final SettingsActivity activity = (SettingsActivity) n();
						// Only one batch service may run at a time; starting a refresh while
						// another runs just shows a toast.
						if (!BaseBatchService.isAnyRunning()) {
							activity.scanFinished = false;
							// The uptime suffix makes the name unique per run, so handler messages
							// from an earlier refresh fail matchesService and are ignored.
							activity.serviceName = new StringBuilder("RefreshMediaStoreService").append(SystemClock.uptimeMillis()).toString();
							DialogInterface.OnCancelListener listener = new CancelListener(activity);
							activity.showProgressDialog(activity.getString(com.pelreren.musictageditor.R.string.title_progressdialog_batch_progress), activity.getString(com.pelreren.musictageditor.R.string.msg_progressdialog_wait), listener);
							RefreshMediaStoreService.startRefresh(activity.serviceName, activity.getApplicationContext(), SettingsActivity.class);
						} else {
							Toast.makeText(activity, "Run error", Toast.LENGTH_LONG).show();
						}
						return true;
					}
				};
				Preference donate = a((CharSequence) "donate");
				donate.g = new Preference.d_2() {
					@Override
					public boolean a(Preference preference) {
						z.a((Context) n(), (ActionCallback) null);
						return true;
					}
				};
				Preference errorReport = a((CharSequence) "error_report");
				errorReport.g = new Preference.d_2() {
					@Override
					public boolean a(Preference preference) {
						showErrorReportDialog((SettingsActivity) n());
						return true;
					}
				};
				Preference manual = a((CharSequence) "manual");
				manual.g = new Preference.d_2() {
					@Override
					public boolean a(Preference preference) {
						Uri uri = Uri.parse("https://docs.example/manual.html");
						Intent intent = new Intent(Intent.ACTION_VIEW , uri);
						// 启动
						SettingsFragment.this.a(intent);
						return true;
					}
				};
				final Preference emailPreference = a((CharSequence) "email");
				emailPreference.g = new Preference.d_2() {
					@Override
					public boolean a(Preference preference) {
						Uri uri = Uri.parse(new StringBuilder("mailto:").append((Object) emailPreference.d()).toString());		
						Intent intent = new Intent(Intent.ACTION_SENDTO , uri);
						// Exceptions are swallowed here, so a device that cannot handle mailto
						// links does nothing instead of crashing.
						try {
							SettingsFragment.this.a(intent);
						} catch (Exception e) {
						}
						return true;
					}
				};
				a((CharSequence) "tab_items").g = new TabItemsClickListener(this);
				a((CharSequence) "web_search_criteria").g = new WebSearchCriteriaClickListener(this);
				final Preference webSearchItemsLimitCount = a((CharSequence) "web_search_items_limit_count");
				b.l.d.d_2 activity_1 = n();
				webSearchItemsLimitCount.a((CharSequence) Util.formatSearchLimit(activity_1, Util.getSearchLimit(activity_1)));
				webSearchItemsLimitCount.g = new ItemsLimitClickListener(this);
				final Preference pictureInFileTagsSizeLimit = a((CharSequence) "picture_in_file_tags_size_limit");
				b.l.d.d_2 activity_2 = n();
				pictureInFileTagsSizeLimit.a((CharSequence) Util.formatPictureSizeLimit(activity_2, Util.getPictureSizeLimit(activity_2)));
				pictureInFileTagsSizeLimit.g = new PictureSizeClickListener(this);
				Preference popupDIYPreference = a((CharSequence) "dirpath_of_ignore_medias");
				popupDIYPreference.g = new Preference.d_2() {
					@Override
					public boolean a(Preference preference) {
						Intent intent = new Intent(n(), IgnoreDirSetupActivity.class);
						// The 257 request code is checked in onActivityResult to pick up the
						// ignore_dirpaths_changed extra.
						SettingsFragment.this.a(intent, 257);
						return true;
					}
				};
				Preference clearAllTagshistoryPreference = a((CharSequence) "clear_all_tagshistory");
				clearAllTagshistoryPreference.g = new Preference.d_2() {
					@Override
					public boolean a(Preference preference) {
						l.a_2 builder = new l.a_2(n());
						builder.a(com.pelreren.musictageditor.R.string.msg_confirm_clear_all_tagshistory);
						builder.c(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog_1, int which) {
								dialog_1.dismiss();
								TagsDbHelper.HistoryDbSession.deleteAllHistory(n());
								Toast.makeText(n(), com.pelreren.musictageditor.R.string.msg_clear_done, Toast.LENGTH_SHORT).show();
							}
						});
						builder.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog_1, int which) {
								dialog_1.cancel();
							}
						});
						builder.b();	
						return true;
					}
				};
				final ListPreference lrcFilesSaveDirPreference = (ListPreference) a((CharSequence) "lrcfiles_save_directory_mode");
				lrcFilesSaveDirPreference.f_3 = new Preference.c_2() {
					@Override
					public boolean a(Preference preference, Object newValue) {
						final ListPreference listPreference = (ListPreference) preference;
						final String oldValue = listPreference.X;
						final String value = (String) newValue;
						// Value "1" picks a folder with a chooser, "2" takes a typed path, and
						// anything else stores lyrics next to the song file.
						if (value.equals("1")) {
							String path = Environment.getExternalStorageDirectory().getAbsolutePath();					
							new DirChooserDialog(n(), path, new DirChooserDialog.Callback() {
								@Override
								public void onChosen(File file) {
									if(file != null) {
										String path = file.getAbsolutePath();
										SharedPreferences.Editor editor = listPreference.c().edit();
										editor.putString("lrcfiles_save_directory", path);
										editor.commit();
										Constant.lyricsCachePath = path;
										listPreference.a((CharSequence) path);
									}else {
										if(!StringUtils.equals(value, oldValue)) {
											listPreference.d(oldValue);
											listPreference.a(oldValue.equals("0") ? (CharSequence) n().getResources().getString(com.pelreren.musictageditor.R.string.same_as_song_folder) : (CharSequence) Constant.lyricsCachePath);
											Constant.listSortMode = NumberUtils.toInt(oldValue);
										}
									}
								}
							});
						} else if (value.equals("2")) {
							final EditText[] ui = new EditText[1];
							l.a_2 builder = new l.a_2(n());
							builder.b(com.pelreren.musictageditor.R.string.custom_input);
							builder.c(com.pelreren.musictageditor.R.layout.dialog_input_text);
							builder.c(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog_1, int which) {
									String text = ui[0].getText().toString();
									// Only a non-empty path that already exists is accepted;
									// otherwise the dialog stays open and shows a toast.
									if (TextUtils.isEmpty(text) || !new File(text).exists()) {
										Toast.makeText(n(), com.pelreren.musictageditor.R.string.msg_dir_not_exist, Toast.LENGTH_SHORT).show();
									} else {
										dialog_1.dismiss();
										SharedPreferences.Editor editor = listPreference.c().edit();
										editor.putString("lrcfiles_save_directory", text);
										editor.commit();
										Constant.lyricsCachePath = text;
										listPreference.a((CharSequence) text);
									}
								}
							});
							builder.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog_1, int which) {
									dialog_1.cancel();
								}
							});
							DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if(!StringUtils.equals(value, oldValue)) {
										listPreference.d(oldValue);
										listPreference.a(StringUtils.equals(oldValue, "0") ? (CharSequence) n().getResources().getString(com.pelreren.musictageditor.R.string.same_as_song_folder) : (CharSequence) Constant.lyricsCachePath);
										Constant.listSortMode = NumberUtils.toInt(oldValue);
									}
								}
							};
							// Canceling the dialog, by button or back, goes through this listener
							// and rolls back the list selection.
							builder.a.p = listener;
							u dialog_2 = builder.b();
							Util.applyDialogStyle(dialog_2);
							ui[0] = (EditText) dialog_2.findViewById(com.pelreren.musictageditor.R.id.etInput);
							ui[0].setText(Constant.lyricsCachePath);
						}else {
							listPreference.a((CharSequence) n().getResources().getString(com.pelreren.musictageditor.R.string.same_as_song_folder));
						}
						// Returning true accepts the new value at once, so the cancel paths have
						// to restore the old value by hand.
						return true;
					}
				};
				// Mode 0 shows the "same as song folder" text; any other mode shows the stored
				// path.
				lrcFilesSaveDirPreference.a(Constant.listSortMode != 0 ? (CharSequence) Constant.lyricsCachePath : (CharSequence) n().getResources().getString(com.pelreren.musictageditor.R.string.same_as_song_folder));
				final ListPreference sourceTypePreference = (ListPreference) a((CharSequence) "connectors_artists");
				sourceTypePreference.f_3 = new Preference.c_2() {
					@Override
					public boolean a(Preference preference, Object newValue) {
						final ListPreference connectorPreference = (ListPreference) preference;
						final String oldValue = connectorPreference.X;
						final String value = (String) newValue;
						// "Custom" opens a text dialog; an empty connector is refused and the
						// dialog stays open.
						if (value.equals("Custom")) {
							final EditText[] ui = new EditText[1];
							l.a_2 value_3 = new l.a_2(n());
							value_3.b(com.pelreren.musictageditor.R.string.custom);
							value_3.c(com.pelreren.musictageditor.R.layout.dialog_input_text);
							value_3.c(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													String text = ui[0].getText().toString();
													if (!TextUtils.isEmpty(text)) {
														dialog.dismiss();
														SharedPreferences.Editor editor = connectorPreference.c().edit();
														editor.putString("connectors_artists_custom", text);
														editor.commit();
														Constant.artworkCachePath = text;
														connectorPreference.a((CharSequence) text);
													} else {
														Toast.makeText(n(), com.pelreren.musictageditor.R.string.msg_connectors_cannot_empty, Toast.LENGTH_SHORT).show();
													}
												}
												});
							value_3.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.cancel();
												}
							});
							DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if(!StringUtils.equals(value, oldValue)) {
										connectorPreference.d(oldValue);
										connectorPreference.a(StringUtils.equals(oldValue, "Custom") ? (CharSequence) Constant.artworkCachePath : (CharSequence) oldValue);
										Constant.userAgentString = oldValue;
									}
								}
							};
							value_3.a.p = listener;
							u dialog_4 = value_3.b();
							Util.applyDialogStyle(dialog_4);
							ui[0] = (EditText) dialog_4.findViewById(com.pelreren.musictageditor.R.id.etInput);
							ui[0].setText(Constant.artworkCachePath);
						}else {
							connectorPreference.a((CharSequence) value);
						}
						return true;
					}
				};
				// With "Custom" selected the summary shows the custom text instead of the option
				// name.
				sourceTypePreference.a(StringUtils.equals(Constant.userAgentString, "Custom") ? (CharSequence) Constant.artworkCachePath : (CharSequence) Constant.userAgentString);
				SwitchPreferenceCompat allowBlackThemePreference = (SwitchPreferenceCompat) a((CharSequence) "allow_black_theme");
				allowBlackThemePreference.f_3 = new Preference.c_2() {
					@Override
					public boolean a(Preference preference, Object newValue) {
						Constant.showHiddenFiles = null;
						// A recreate happens only while the system is in night mode, because only
						// then does this switch change the visible theme.
						int nightModeFlags = v().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
						if(nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
							recreateActivity(SettingsFragment.this);
						}
						return true;
					}
				};
				ColorPreferenceCompat primaryColor = (ColorPreferenceCompat) a((CharSequence) "primary_color");
				primaryColor.f_3 = new Preference.c_2() {
					@Override
					public boolean a(Preference preference, Object newValue) {
						String.format("setOnPreferenceChangeListener primary color newValue:%X", ((Integer) newValue).intValue());
						// Recreate only when the color really changed; the cached value is set to
						// null first so it is read again after the recreate.
						if (newValue != null && Constant.pendingRequestCode.intValue() != ((Integer) newValue).intValue()) {
							Constant.pendingRequestCode = null;
							recreateActivity(SettingsFragment.this);
						}
						return true;
					}
				};
				ColorPreferenceCompat accentColor = (ColorPreferenceCompat) a((CharSequence) "accent_color");
				accentColor.f_3 = new Preference.c_2() {
					@Override
					public boolean a(Preference preference, Object newValue) {
						String msg = "setOnPreferenceChangeListener accent color newValue:" + newValue
                                + ",oldValue:" + Constant.maxConcurrentTasks;
						if (newValue != null && Constant.maxConcurrentTasks.intValue() != ((Integer) newValue).intValue()) {
							Constant.maxConcurrentTasks = null;
							recreateActivity(SettingsFragment.this);
						}
						return true;
					}
				};
				final Preference tagsSourcesCombination = a((CharSequence) "tags_sources_combination");
				final Preference tagsSourcesPicture = a((CharSequence) "tags_sources_picture");
				final Preference tagsSourcesLyric = a((CharSequence) "tags_sources_lyric");
				setupTagsSourcesDialog(tagsSourcesCombination, Util.getTagsSourcesCombination());
				setupTagsSourcesDialog(tagsSourcesPicture, Util.getPictureSources());
				setupTagsSourcesDialog(tagsSourcesLyric, Util.getLyricSources());
				Preference lyricFilesEncodingPreference = a((CharSequence) "lrcfiles_encoding");
				bindPreferenceSummary(lyricFilesEncodingPreference);
				String ID2v4Code = "lrcfiles_filename_format_mode";
				Preference iD2v4NameFormatMode = a((CharSequence) ID2v4Code);
				bindPreferenceSummary(iD2v4NameFormatMode);
				String id3v2Code = "id3v2_mode";
				Preference id3v2Mode = a((CharSequence) id3v2Code);
				bindPreferenceSummary(id3v2Mode);
				String darkThemeCode = "dark_theme";
				Preference darkTheme = a((CharSequence) darkThemeCode);
				bindPreferenceSummary(darkTheme);
				
				DurationChangeListener durationOfIgnoreMediasPreferenceListener = new DurationChangeListener(this);
				String durationOfIgnoreMedias = "duration_of_ignore_medias";
				Preference durationOfIgnoreMediasPreference = a((CharSequence) durationOfIgnoreMedias);
				durationOfIgnoreMediasPreference.f_3 = durationOfIgnoreMediasPreferenceListener;	
				durationOfIgnoreMediasPreferenceListener.a(durationOfIgnoreMediasPreference, PreferenceManager.getDefaultSharedPreferences(durationOfIgnoreMediasPreference.b_4).getString(durationOfIgnoreMediasPreference.n_2, ""));
			}else if (screenKey.equals("perf_download_lyric_translations_screen")) {
				String code = "download_lyric_translations_after_format";
				Preference saveFormat = a((CharSequence) code);
				bindPreferenceSummary(saveFormat);
				String code1 = "download_lyric_translations_t2s_mode";
				Preference saveFormat1 = a((CharSequence) code1);
				bindPreferenceSummary(saveFormat1);
				final String key = "connectors_lyric_and_tlyric";
				final ListPreference sourceTypePreference = (ListPreference) a((CharSequence) key);
				sourceTypePreference.f_3 = new Preference.c_2() {
					@Override
					public boolean a(Preference preference, Object newValue) {
						final ListPreference connectorPreference = (ListPreference) preference;
						final String oldValue = connectorPreference.X;
						final String value = (String) newValue;
						// Index of the value in the entry values; -1 when it is missing, in which
						// case the raw value is shown.
						int index = sourceTypePreference.c(value);
						if (value.equals("Custom")) {
							final EditText[] ui = new EditText[1];
							l.a_2 value_3 = new l.a_2(n());
							value_3.b(com.pelreren.musictageditor.R.string.custom);
							value_3.c(com.pelreren.musictageditor.R.layout.dialog_input_text);
							value_3.c(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String text = ui[0].getText().toString();
									if (!TextUtils.isEmpty(text)) {
										dialog.dismiss();
										SharedPreferences.Editor editor = connectorPreference.c().edit();
										editor.putString(key + "_custom", text);
										editor.commit();
										Constant.defaultSaveFormat = value;
										Constant.defaultEncoding = text;
										connectorPreference.a((CharSequence) text);
									} else {
										Toast.makeText(n(), com.pelreren.musictageditor.R.string.msg_connectors_cannot_empty, Toast.LENGTH_SHORT).show();
									}
								}
							});
							value_3.a(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if(!StringUtils.equals(value, oldValue)) {
										int index = sourceTypePreference.c(oldValue);
										connectorPreference.d(oldValue);
										connectorPreference.a(StringUtils.equals(oldValue, "Custom") ? Constant.defaultEncoding : (index >= 0 ? sourceTypePreference.V[index] : oldValue));
										Constant.defaultSaveFormat = oldValue;
									}
								}
							};
							value_3.a.p = listener;
							u dialog = value_3.b();
							Util.applyDialogStyle(dialog);
							ui[0] = (EditText) dialog.findViewById(com.pelreren.musictageditor.R.id.etInput);
							ui[0].setText(Constant.defaultEncoding);
						}else {
							connectorPreference.a(index >= 0 ? sourceTypePreference.V[index] : value);
							Constant.defaultSaveFormat = value;
						}
						return true;
					}
				};
				int index = sourceTypePreference.c(Constant.defaultSaveFormat);
				sourceTypePreference.a(StringUtils.equals(Constant.defaultSaveFormat, "Custom") ? Constant.defaultEncoding : (index >= 0 ? sourceTypePreference.V[index] : Constant.defaultSaveFormat));
			}
		}
		
		public final void setupTagsSourcesDialog(final Preference preference, final List<Constant.TagsSource> tagsSources) {
			preference.g = new Preference.d_2() {
				@Override
				public boolean a(final Preference preference) {
					l.a_2 builder = new l.a_2(n());
					builder.a.f = preference.j_2;
					builder.c(com.pelreren.musictageditor.R.layout.dialog_tags_sources);
					builder.c(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int totalUseCount = 0;
							for (Constant.TagsSource source : tagsSources) {
								if (source.isUse) {
									totalUseCount ++;
								}
							}
							// At least one source must stay enabled; otherwise the dialog stays
							// open.
							if (totalUseCount == 0) {
								Toast.makeText(n(), com.pelreren.musictageditor.R.string.msg_at_least_select_one_item, Toast.LENGTH_LONG).show();
							} else {
								dialog.dismiss();	
								// Enabled and disabled sources are numbered in list order starting
								// at 1, and the "other" source is always put last with
								// Integer.MAX_VALUE.
								int seq = 0;
								for (Constant.TagsSource source : tagsSources) {
									if (source.tagsSource.equals(q().getString(com.pelreren.musictageditor.R.string.tags_src_other))) {
										source.seq = Integer.MAX_VALUE;
									} else {
										source.seq = ++seq;
									}
								}
								Util.getPreferences(n()).edit()
									.putString(preference.n_2, JsonPrefs.toJson(tagsSources))
									.commit();
							}
						}
					});
					l alertDialog = builder.a();
					Util.applyDialogStyle(alertDialog);
					// show() has to run before findViewById, since the dialog's views exist only
					// after it is shown.
					alertDialog.show();
					RecyclerView listView = (RecyclerView) alertDialog.findViewById(com.pelreren.musictageditor.R.id.listView);
					listView.setLayoutManager(new LinearLayoutManager(n()));
					RecyclerView.e adapter = new TagsSourcesAdapter(n(), tagsSources);
					listView.setAdapter(adapter);
					n.d_2 callback = new ItemTouchCallback((TagsSourcesAdapter) adapter);
					n itemTouchHelper = new n(callback);
					// Attach the touch helper to the list, detaching it from any previous one
					RecyclerView attachedView = itemTouchHelper.r_2;
					if (attachedView != listView) {
						if (attachedView != null) {
							attachedView.b(itemTouchHelper);
							RecyclerView oldView = itemTouchHelper.r_2;
							RecyclerView.q oldTouchListener = itemTouchHelper.B;
							oldView.q.remove(oldTouchListener);
							if (oldView.r_2 == oldTouchListener) {
								oldView.r_2 = null;
							}
							List<RecyclerView.o> attachListeners = itemTouchHelper.r_2.D;
							if (attachListeners != null) {
								attachListeners.remove(itemTouchHelper);
							}
							for (int i = itemTouchHelper.p.size() - 1; i >= 0; i--) {
								n.f recoverAnimation = itemTouchHelper.p.get(0);
								itemTouchHelper.m.a(recoverAnimation.e);
							}
							itemTouchHelper.p.clear();
							itemTouchHelper.x = null;
							itemTouchHelper.y = -1;
							VelocityTracker velocityTracker = itemTouchHelper.t;
							if (velocityTracker != null) {
								velocityTracker.recycle();
								itemTouchHelper.t = null;
							}
							n.e gestureListener = itemTouchHelper.A;
							if (gestureListener != null) {
								gestureListener.b = false;
								itemTouchHelper.A = null;
							}
							if (itemTouchHelper.z != null) {
								itemTouchHelper.z = null;
							}
						}
						itemTouchHelper.r_2 = listView;
						Resources resources = listView.getResources();
						itemTouchHelper.f = resources.getDimension(((b.t.b_2) null).item_touch_helper_swipe_escape_velocity);
						itemTouchHelper.g = resources.getDimension(((b.t.b_2) null).item_touch_helper_swipe_escape_max_velocity);
						itemTouchHelper.q = ViewConfiguration.get(itemTouchHelper.r_2.getContext()).getScaledTouchSlop();
						itemTouchHelper.r_2.a((RecyclerView.l) itemTouchHelper);
						RecyclerView newView = itemTouchHelper.r_2;
						RecyclerView.q newTouchListener = itemTouchHelper.B;
						newView.q.add(newTouchListener);
						itemTouchHelper.r_2.a((RecyclerView.o) itemTouchHelper);
						itemTouchHelper.A = itemTouchHelper.new e();
						itemTouchHelper.z = new b.h.l.d_2(itemTouchHelper.r_2.getContext(), itemTouchHelper.A);
					}
					((TagsSourcesAdapter) adapter).itemTouchHelper = itemTouchHelper;
					return true;
				}
			};
		}

		@Override
		public void G() {
			F = true;
			// 设置标题栏的标题
			m activity = (m) n();
			activity.j().a(titleId);
		}

		@Override
		public boolean a(b.s.f caller, PreferenceScreen pref) {
			String screenKey = pref.n_2;
			q fragmentManager = n().g();
			x fragmentTransaction = new b.l.d.a_2(fragmentManager);
			String title = pref.j_2.toString();
			//装载新的fragment
			Bundle data = new Bundle();
			data.putString("title_id", title);

			SettingsFragment fragment = new SettingsFragment();
			fragment.f(data);
			fragment.g_2.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", pref.n_2);
			fragmentTransaction.a(com.pelreren.musictageditor.R.id.fragContainer, fragment, pref.n_2, 2);
			// Adding to the back stack needs the transaction to allow it; otherwise this throws.
			if (!fragmentTransaction.h) {
				throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
			}
			fragmentTransaction.g = true;
			fragmentTransaction.i = null;
			fragmentTransaction.a();
			return true;
		}
		
		/** 重启当前Activity */
		public static void recreateActivity(SettingsFragment settingsFragment) {
			((SettingsActivity) settingsFragment.n()).recreateSafely();
		}
	}
	// PreferenceChangeListener
	public static class SettingsChangeListener implements
			Preference.c_2
	{
		public SettingsActivity settings;
		
		public SettingsChangeListener(SettingsActivity settings) {
			this.settings = settings;
		}

		@Override
		public boolean a(Preference preference, Object newValue) {
			String stringValue = newValue.toString();
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				final int index = listPreference.c(stringValue);
				// Set the summary to reflect the new value.
				preference.a(index >= 0
						? listPreference.V[index]
						: null);
				// Only format "0" enables the lyric and translation connector preference; any
				// other format disables it.
				if (preference.n_2.equals("download_lyric_translations_after_format")) {
					// Assumes the value is in the list; an index of -1 here would throw.
					String newValue1  = listPreference.W[index].toString();
					Preference encoding = preference.K.b((CharSequence) "connectors_lyric_and_tlyric");
					boolean enabled = newValue1.equals("0");
					if (encoding.r_2 != enabled) {
						encoding.r_2 = enabled;
						encoding.b(encoding.l());
						encoding.g();
					}
				}else if(preference.n_2.equals("dark_theme")){
					String newValue1  = listPreference.W[index].toString();
					int nightMode = b.b.k.o.b_4;
					Constant.currentLocale = null;
					// Recreate only when the chosen mode differs from the current one
					switch (newValue1) {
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
				preference.a((CharSequence) stringValue);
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
			activityRef = new WeakReference<SettingsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SettingsActivity activity = activityRef.get();
			if(activity == null) return;
			switch (msg.what) {
			// 22 reports progress and 23 reports that the scan is done; both are applied only when
			// the service name matches the current run.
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
			case 23:
				Map<String, Object> valuesOfDone = (Map<String, Object>) msg.obj;
				if (matchesService(activity, valuesOfDone)) {
					if (activity.progressDialog != null) {
						activity.progressDialog.dismiss();
					}
					l.a_2 builder = new l.a_2(activity);
					String message = String.format(activity.getString(R.string.msg_scan_done) + " (%d/%d)",
							valuesOfDone.get("ok_count"), valuesOfDone.get("total_count"));
					builder.a.h = message;
					builder.c(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.b();
					activity.scanFinished = true;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
		public final boolean matchesService(SettingsActivity activity, Map<String, Object> values) {
			String anotherServiceName = null;
			if(values.containsKey("service_name")) anotherServiceName = (String) values.get("service_name");
			// False when either name is missing.
			return activity.serviceName != null && anotherServiceName != null
					? activity.serviceName.equals(anotherServiceName) : false;
		}
	}
	public static class ItemTouchCallback extends n.d_2 {
		public Movable adapter;
		
		public ItemTouchCallback(Movable adapter) {
			this.adapter = adapter;
		}
	}
	public interface Movable {
	}
	
	public static class TagsSourcesAdapter extends RecyclerView.e implements Movable {
		public class SourceViewHolder extends RecyclerView.a0 {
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
		public n itemTouchHelper;

		public TagsSourcesAdapter(Context context, List<Constant.TagsSource> tagsSources) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.sources = tagsSources;
		}

		@Override
		public RecyclerView.a0 a(ViewGroup parent, int viewType) {
			return new SourceViewHolder(inflater.inflate(R.layout.dialog_tags_sources_list_item,
					parent, false));
		}

		@Override
		public void a(RecyclerView.a0 base, int position) {
			SourceViewHolder holder = (SourceViewHolder) base;
			final Constant.TagsSource source = sources.get(position);
			holder.switchView.setText((String) Constant.tagsSourceNames.get(source.tagsSource));
			holder.switchView.setChecked(source.isUse);
			holder.switchView.setOnCheckedChangeListener(new TagSourceCheckListener(this, source));
			holder.icon.setOnTouchListener(!source.tagsSource.equals(this.context.getString(
					R.string.tags_src_other)) ? new TagSourceTouchListener(this, holder) : null);
			holder.moreButton.setOnClickListener(new TagSourceClickListener(this, source));
		}

		@Override
		public int a() {
			return sources.size();
		}

	}
	
	public String serviceName;
	public Handler handler;
	public HandlerReceiver refreshHelper;
	public ProgressDialog progressDialog;
	public boolean scanFinished;
	public Intent resultIntent = new Intent();
	
	public static SettingsChangeListener changeListener;

	/** 加载Fragment描述的设置项 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The values at entry are saved into the result, so the caller can compare them and see
		// which options changed.
		resultIntent.putExtra("last_is_show_filetags_image", Constant.autoFillTitle);
		resultIntent.putExtra("last_is_show_albumart_image", Constant.autoFillArtist);
		resultIntent.putExtra("last_is_show_folder_image", Constant.autoFillAlbum);
		resultIntent.putExtra("last_duration_of_ignore_medias", Constant.pageSize);
		resultIntent.putExtra("last_video_of_ignore_medias", Constant.backupBeforeSave);
		resultIntent.putExtra("last_allow_edit_dff_file_tags", Constant.useWebArtwork);
		resultIntent.putExtra("last_allow_black_theme", Constant.showHiddenFiles != null ? (Constant.showHiddenFiles.booleanValue() ? 1 : 0) : -1);
		resultIntent.putExtra("last_primary_color", Constant.pendingRequestCode);
		resultIntent.putExtra("last_accent_color", Constant.maxConcurrentTasks);
		// The theme is applied before super.onCreate so the first layout already uses it.
		Util.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		Util.applyThemeAfterCreate(this);
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		a(toolbar);
		b.b.k.a_2 actionBar = j();
		if(actionBar != null)
			actionBar.c(true);
		setResult(Activity.RESULT_OK, resultIntent);
		
		handler = new SettingsHandler(this);
		HashMap<String, Integer> events = new HashMap<String, Integer>();
		events.put("com.pelreren.musictageditor.Receiver.BaseActivityReceiver.refresh_mediastore", 0);
		refreshHelper = HandlerReceiver.register(this, events, handler);
		// 将Fragment托管给ActionBarActivity
		q supportFragmentManager = g();
		// After a recreate the fragment manager restores the fragment itself; adding it again
		// would stack two copies.
		if (savedInstanceState == null) {
			x fragmentTransaction = new b.l.d.a_2(supportFragmentManager);
			Fragment fragment = SettingsFragment.newInstance(getString(R.string.title_activity_settings));
			fragmentTransaction.a(R.id.fragContainer, fragment, null, 1);
			fragmentTransaction.a();
		}
	}
	
	public static void showProgressDialogFromRes(SettingsActivity activity, int titleResId, int msgResId, DialogInterface.OnCancelListener cancelListener){
		activity.showProgressDialog(activity.getString(titleResId), activity.getString(msgResId), cancelListener);
	}
    /**
     * Reuses a single dialog; when the cancel listener changes between null and non-null, the
     * dialog is rebuilt because its cancelability is fixed when it is created.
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
	    	if(cancelable != progressDialog.cancelable) {
	    		// Cancelability differs: recreate the dialog
	    		progressDialog.dismiss();
	    		progressDialog = null;
	    		showProgressDialog(title, msg, cancelListener);
	    		return;
	    	}
    		progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
        }
    }

    /**
     * Posting defers the recreate until the current callback returns, so preference listeners do
     * not recreate the activity in the middle of a call.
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
			// Tested as a bit mask, so any request code that contains all the bits of 257 also
			// matches.
			if ((requestCode & 257) == 257) {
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
        HandlerReceiver.unregister(this, refreshHelper);
        super.onDestroy();
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public static void showErrorReportDialog(SettingsActivity activity) {
		l.a_2 builder = new l.a_2(activity);
		builder.b(R.string.perf_title_error_report);
		builder.a(R.string.perf_desc_error_report);
		builder.c(R.string.label_zip_and_send, new ErrorReportSendListener(activity));
		builder.a(android.R.string.cancel, new ErrorReportCancelListener(activity));
		builder.b();
	}

	/**
	 * Attaches the shared summary listener and fills the summary from the stored string;
	 * dark_theme only sets its summary, so the recreate logic does not run at setup.
	 */
	public static void bindPreferenceSummary(Preference preference) {
		// Set the listener to watch for value changes.
		preference.f_3 = changeListener;
		// Trigger the listener immediately with the preference's
		// current value.
        String oldValue = PreferenceManager.getDefaultSharedPreferences(preference.b_4).getString(preference.n_2, "");
		if (preference.n_2.equals("dark_theme")) {
			ListPreference listPreference = (ListPreference) preference;
			final int index = listPreference.c(oldValue);
			// Set the summary to reflect the new value.
			preference.a(index >= 0
					? listPreference.V[index]
					: null);
		}else
			changeListener.a(preference, oldValue);
	}
	
}
