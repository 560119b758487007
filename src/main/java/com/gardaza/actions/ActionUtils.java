/*
 * Shared helpers for the item screens. Most pickers read rows from a content provider or a fixed
 * table into parallel arrays and a SimpleIconTextAdapter. On a tap they write the chosen id or
 * value into a caller-owned LongArg or IntegerArg, or edit a caller's list, and then run a
 * callback; saving the choice is left to that callback. processEdits is the entry point for
 * activity results: it sends the extras, by request code, to the process* methods or straight to
 * ActionEvent, ActionTask, ActionNote or ActionContact. Other helpers batch-update rows and start
 * mail, map and PDF viewer intents.
 */
package com.gardaza.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.ListDialog;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.attachment.AttachmentConfigureActivity;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.controls.drawables.PaddedDrawable;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.managers.ContextManagerActivity;
import com.gardaza.managers.FolderManagerActivity;
import com.gardaza.managers.TagManagerActivity;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.PIProvider;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Only static methods and constants; each picker keeps its arrays as locals captured by its click
 * listeners, so no state is shared between calls.
 */
public class ActionUtils {

	/**
	 * Number of day offsets on each side of zero in selectNDays, so the list holds 2 * 50 = 100
	 * entries: -50 to -1, then +1 to +50.
	 */
	private static final int DAY_OPTIONS = 50;

	/**
	 * Row order for selectImportance, mapping a row position to a stored importance value: row 0
	 * is value 0, row 1 is value 4 and row 4 is value 1. The same array turns a tapped row back
	 * into its value.
	 */
	public static final int[] IMPORTANCES = new int[] {
		0,
		4,
		3,
		2,
		1
	};
	
	/**
	 * Shows a yes/no dialog and runs onConfirm only when yes is tapped; no just closes the dialog
	 * without calling back.
	 */
	public static void actionConfirmation(final Context activity, String prefName, CharSequence title, CharSequence message, final Runnable onConfirm) {
		Prefs.getInstance(activity);

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// onConfirm must be non-null here; AlertDialog closes itself after a button click,
				// so no dismiss is needed on this path.
				onConfirm.run();
				return;
			}
		});
		alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
		alert.show();
	}

	/**
	 * Uses the "com.gardaza.data" authority.
	 */
	public static void setMultiple(Activity activity, ArrayList<String> list, Uri updateUri, ContentValues updateValues) {
		setMultiple(activity, list, updateUri, "com.gardaza.data", updateValues);
	}

	/**
	 * Builds one update per id against updateUri with the id appended and applies them all in a
	 * single applyBatch call on the given authority. An empty list returns before the resolver is
	 * touched. A batch failure is logged and swallowed, so the caller is not told whether any row
	 * changed.
	 */
	public static void setMultiple(Activity activity, ArrayList<String> list, Uri updateUri, String authority, ContentValues updateValues) {
		if (list.size() == 0)
			return;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		for (String id : list) {
			// Example: a base URI ending in tasks and the id 7 give a target ending in tasks/7.
			// Every operation gets the same updateValues.
			ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(updateUri, id)).withValues(updateValues).build());
		}

		try {
			activity.getContentResolver().applyBatch(authority, ops);
		} catch (Exception e) {
			PI.log(e);
		}
	}

	/**
	 * Removes the _ID column in place from the entity's main values and from each sub-value row,
	 * so no row in the entity still carries a row id.
	 */
	public static void deleteIds(ParcelableEntity entity) {
		if (entity.getEntityValues().containsKey(BaseColumns._ID)) {
			entity.getEntityValues().remove(BaseColumns._ID);
		}

		for (Entity.NamedContentValues sv : entity.getSubValues()) {
			if (sv.values.containsKey(BaseColumns._ID)) {
				sv.values.remove(BaseColumns._ID);
			}
		}
	}

	/**
	 * Offers signed day offsets in a single-choice list and hands the chosen offset to onSelect
	 * through its cookie before running it. The row at index DAY_OPTIONS, which is +1 day, starts
	 * out checked. A null onSelect only closes the dialog.
	 */
	public static void selectNDays(final Context activity, final Utils.CookieRunnable onSelect) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.title_move_by);
		int szi = 2 * DAY_OPTIONS;
		CharSequence[] items = new CharSequence[szi];
		final int[] days = new int[szi];
		// Negative offsets fill the first half in reverse order, positive offsets the second half
		for (int i = 0; i < DAY_OPTIONS; i++) {
			// Example: i = 0 puts +1 day at index 50 and -1 at index 49; i = 49 puts +50 at index
			// 99 and -50 at index 0.
			items[i+DAY_OPTIONS] = UtilsDate.formatIntervalDays(activity, i+1);
			items[DAY_OPTIONS-i-1] = "- " + UtilsDate.formatIntervalDays(activity, i+1);
			days[i+DAY_OPTIONS] = i+1;
			days[DAY_OPTIONS-i-1] = -(i+1);
		}
		// days runs parallel to items, so the tapped position indexes straight into it.
		alert.setSingleChoiceItems(items, DAY_OPTIONS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (onSelect != null) {
					onSelect.setCookie(days[which]);
					onSelect.run();
				}
			}});
		alert.show();
	}

	/**
	 * Multi-select over all tags, sorted by title with case ignored. selected is edited live on
	 * each tap: tapping a checked row removes its id, and tapping any other row inserts its id at
	 * the front. onSelect runs only from Done. If the query returns null, no dialog appears; with
	 * no tags, only a message and the buttons are shown.
	 */
	public static void selectTags(final Context activity, final ArrayList<Long> selected, final Runnable onSelect) {
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(PIContract.PITags.CONTENT_URI, 
				new String [] { "_id", "tag_title", "tag_color" }, 
				null, null, "tag_title COLLATE NOCASE");
		if (cursor != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.label_tags);
			int sz = cursor.getCount();
			if (sz == 0) {
				alert.setMessage(R.string.message_no_tags);
			} else {
				CharSequence[] items = new CharSequence[sz];
				Drawable[] icons = new Drawable[sz];
				final Long[] ids = new Long[sz];
				// Positions of the checked rows in display order. The adapter is given this list,
				// and each tap updates it.
				final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
				int index = 0;
				// Every icon is padded to this scaled size so that rows line up.
				int size = Utils.scale(activity, 40);
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					ids[index] = id;
					items[index] = cursor.getString(1);
					int color = cursor.getInt(2);
					icons[index] = new PaddedDrawable(Utils.getExactColoredIcon(activity, R.drawable.icon_tag, color), size);
					// Rows whose id is already in selected start out checked. The ids are boxed
					// Longs, so contains compares them by value.
					if (selected != null && selected.contains(id)) {
						selectedItems.add(index);
					}
					index++;
				}
				final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, icons);
                adapter.setSelectedItems(selectedItems);
				// The single-choice mode and its checked index of 0 serve only to deliver taps.
				// Taps do not close the dialog, so several tags can be toggled, and the real
				// selection is kept in selectedItems.
				alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        long id = ids[which];
                        if (selectedItems.contains(which)) {
                            if (selected != null) {
                                // id is a primitive long, which cannot narrow to int, so this
                                // resolves to remove(Object) and removes the id's value, not a
                                // position.
                                selected.remove(id);
                            }
                            // Integer.valueOf forces remove(Object); remove(which) would drop
                            // whatever element sits at that index.
                            selectedItems.remove(Integer.valueOf(which));
                        } else {
                            if (selected != null) {
                                selected.add(0, id);
                            }
                            selectedItems.add(which);
                        }
                        adapter.notifyDataSetChanged();
					}
				});
			}

			// The cursor has been fully copied into the arrays that the dialog uses, so it can be
			// closed before show.
			cursor.close();

			alert.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Done is the only path that reports the edited tag list back to the caller.
					onSelect.run();
				}
			});
			alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity, TagManagerActivity.class);
					intent.putExtra("mode", 0);
					activity.startActivity(intent);
				}
			});

			alert.show();
		}
	}

	/**
	 * Single choice among the contexts of account aid, with a None row at the top whose id is 0. A
	 * tap writes the row's id into selected, closes the dialog and runs onSelect; Manage opens the
	 * context manager. When selected holds 0, no row is marked, because only cursor rows are
	 * compared.
	 */
	public static void selectContext(final Context activity, long aid, final Utils.LongArg selected, final Runnable onSelect) {
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(PIContract.PIContexts.CONTENT_URI, 
				new String [] { "_id", "context_title" }, 
				"context_account_id=" + aid, 
				null, "context_title COLLATE NOCASE");
		if (cursor != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.label_context);

			// One extra slot for the None row at index 0, so cursor row k lands at index k + 1.
			int sz = cursor.getCount() + 1;
			CharSequence[] items = new CharSequence[sz];
			Drawable[] icons = new Drawable[sz];
			final Long[] ids = new Long[sz];
			// -1 means no row is marked as current, for example when the stored id is not among
			// this account's contexts.
			int checkedIndex = -1;
			int index = 0;
			int size = Utils.scale(activity, 40);

			ids[index] = 0L;
			items[index] = activity.getString(R.string.label_none);
			icons[index] = new PaddedDrawable(null, size);
			index++;

			while (cursor.moveToNext()) {
				long cid = cursor.getLong(0);
				ids[index] = cid;
				items[index] = cursor.getString(1);
				icons[index] = new PaddedDrawable(Utils.getColoredIcon(activity, R.drawable.icon_context), size);
				if (selected != null && selected.getValue() == cid) {
					checkedIndex = index;
				}

				index++;
			}

			SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, icons);
			adapter.setSelectedItem(checkedIndex);

			// The current choice reaches the adapter through setSelectedItem above; the builder's
			// own checked index is passed as 0.
			alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					long id = ids[which];
					if (selected != null) {
						selected.setValue(id);
					}

					dialog.dismiss();

					if (onSelect != null) {
						onSelect.run();
					}
				}
			});

			cursor.close();

			alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity, ContextManagerActivity.class);
					intent.putExtra("mode", 0);
					activity.startActivity(intent);
				}
			});

			alert.show();
		}
	}

	/**
	 * Same flow as selectContext, applied to the folders of account aid: None stores 0, and Manage
	 * opens the folder manager.
	 */
	public static void selectFolder(final Context activity, long aid, final Utils.LongArg selected, final Runnable onSelect) {
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(PIContract.PIFolders.CONTENT_URI, 
				new String [] { "_id", "folder_title" }, 
				"folder_account_id=" + aid, null, 
				"folder_title COLLATE NOCASE");
		if (cursor != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.label_project);

			int sz = cursor.getCount() + 1;
			CharSequence[] items = new CharSequence[sz];
			Drawable[] icons = new Drawable[sz];
			final Long[] ids = new Long[sz];
			int checkedIndex = -1;
			int index = 0;
			int size = Utils.scale(activity, 40);

			ids[index] = 0L;
			items[index] = activity.getString(R.string.label_none);
			icons[index] = new PaddedDrawable(null, size);
			index++;

			while (cursor.moveToNext()) {
				long fid = cursor.getLong(0);
				ids[index] = fid;
				items[index] = cursor.getString(1);
				icons[index] = new PaddedDrawable(Utils.getColoredIcon(activity, R.drawable.icon_folder), size);
				if (selected != null && selected.getValue() == fid) {
					checkedIndex = index;
				}

				index++;
			}

			SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, icons);
			adapter.setSelectedItem(checkedIndex);

			alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					long id = ids[which];
					if (selected != null) {
						selected.setValue(id);
					}

					dialog.dismiss();

					if (onSelect != null) {
						onSelect.run();
					}
				}
			});

			cursor.close();

			alert.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity, FolderManagerActivity.class);
					intent.putExtra("mode", 0);
					activity.startActivity(intent);
				}
			});
			alert.show();
		}
	}

	/**
	 * Lists the tasks in calendar cid that are not completed, sit at top level (parentId 0) and
	 * are not in except, with None storing 0. The ids in except go into the SQL text as written,
	 * so [3, 8] becomes _id NOT IN (3,8). This picker has no Manage button.
	 */
	public static void selectParent(final Context activity, final ArrayList<String> except, long cid, final Utils.LongArg selected, final Runnable onSelect) {
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(PIContract.PITasks.CONTENT_URI, 
				new String [] { "_id", "title" }, 
				"calendar_id=" + cid + " AND " +
				"completed=0 AND " +
				"parentId=0 AND " +
				"_id NOT IN (" + TextUtils.join(",", except) + ")", 
				null, "title COLLATE NOCASE");
		if (cursor != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.label_parent);

			int sz = cursor.getCount() + 1;
			CharSequence[] items = new CharSequence[sz];
			Drawable[] icons = new Drawable[sz];
			final Long[] ids = new Long[sz];
			int checkedIndex = -1;
			int index = 0;
			int size = Utils.scale(activity, 40);

			ids[index] = 0L;
			items[index] = activity.getString(R.string.label_none);
			icons[index] = new PaddedDrawable(null, size);
			index++;

			while (cursor.moveToNext()) {
				long parentId = cursor.getLong(0);
				ids[index] = parentId;
				items[index] = cursor.getString(1);
				icons[index] = new PaddedDrawable(Utils.getColoredIcon(activity, R.drawable.icon_task), size);
				if (selected != null && selected.getValue() == parentId) {
					checkedIndex = index;
				}

				index++;
			}

			SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, icons);
			adapter.setSelectedItem(checkedIndex);

			alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					long pid = ids[which];
					if (selected != null) {
						selected.setValue(pid);
					}

					dialog.dismiss();

					if (onSelect != null) {
						onSelect.run();
					}
				}
			});

			cursor.close();
			alert.show();
		}
	}

	/**
	 * Lists the calendars returned by BaseEditorActivity.loadCalendars for the given kinds. Each
	 * row shows its value string with a color badge, and rowId is the id that gets stored. When
	 * nothing is found, the method returns and no dialog appears.
	 */
	public static void selectAccount(final Context activity, int kinds, final Utils.LongArg selected, final Runnable onSelect) {
		ArrayList<ContentValues> existing = BaseEditorActivity.loadCalendars(activity.getContentResolver(), kinds);

		if (existing.size() == 0) {
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.label_account);

		int sz = existing.size();
		CharSequence[] items = new CharSequence[sz];
		Drawable[] icons = new Drawable[sz];
		final Long[] ids = new Long[sz];
		int checkedIndex = -1;
		int index = 0;
		int size = Utils.scale(activity, 40);

		for (ContentValues ac : existing) {
			// Each ContentValues must carry rowId, value and color; getAsLong and getAsInteger
			// return null when a key is absent, and unboxing that null throws.
			long aid = ac.getAsLong("rowId");
			ids[index] = aid;
			items[index] = ac.getAsString("value");
			int color = ac.getAsInteger("color");
			icons[index] = new ColorBadgeDrawable(color, size);

			if (selected != null && selected.getValue() == aid) {
				checkedIndex = index;
			}

			index++;
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, icons);
		adapter.setSelectedItem(checkedIndex);

		alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				long id = ids[which];
				if (selected != null) {
					selected.setValue(id);
				}

				dialog.dismiss();

				if (onSelect != null) {
					onSelect.run();
				}
			}
		});

		alert.show();
	}

	/**
	 * Lists 11 actions, each taking its label and icon from the same index of
	 * ModelTask.LABELS_ACTION and ICONS_ACTION. Both arrays must hold at least 11 entries.
	 */
	public static void selectAction(final Context activity, final Utils.IntegerArg selected, final Runnable onSelect) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.label_action);

		int sz = 11;
		CharSequence[] items = new CharSequence[sz];
		Drawable[] icons = new Drawable[sz];
		int checkedIndex = -1;
		int index = 0;
		int size = Utils.scale(activity, 40);

		// index always equals i here, so a row's position is its action value, and the tap handler
		// stores which unchanged.
		for (int i = 0; i < sz; i++) {
			items[index] = activity.getString(ModelTask.LABELS_ACTION[i]);
			icons[index] = new PaddedDrawable(Utils.getColoredIcon(activity, ModelTask.ICONS_ACTION[i]), size);

			if (selected != null && selected.getValue() == i) {
				checkedIndex = index;
			}

			index++;
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, icons);
		adapter.setSelectedItem(checkedIndex);

		alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selected != null) {
					selected.setValue(which);
				}

				dialog.dismiss();

				if (onSelect != null) {
					onSelect.run();
				}
			}
		});

		alert.show();
	}

	/**
	 * Lists the five importance values in IMPORTANCES order, each with a badge in the theme's
	 * color for that value. The stored result is the value, not the row position.
	 */
	public static void selectImportance(final Context activity, final Utils.IntegerArg selected, final Runnable onSelect) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.label_importance);

		int sz = 5;
		CharSequence[] items = new CharSequence[sz];
		Drawable[] icons = new Drawable[sz];
		int checkedIndex = -1;
		int index = 0;
		int size = Utils.scale(activity, 40);

		ThemePrefs theme = ThemePrefs.getInstance(activity);

		// Example: if selected holds 4, it matches at index 1, so the second row is marked.
		for (int i : IMPORTANCES) {
			items[index] = activity.getString(ModelTask.LABELS_IMPORTANCE[i]);
			int color = ModelTask.getImportanceColor(theme, i);
			icons[index] = new ColorBadgeDrawable(color, size);
			if (selected != null && selected.getValue() == i) {
				checkedIndex = index;
			}

			index++;
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, icons);
		adapter.setSelectedItem(checkedIndex);

		alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selected != null) {
					// Turns the position back into a value: tapping row 2 stores IMPORTANCES[2],
					// which is 3.
					selected.setValue(IMPORTANCES[which]);
				}

				dialog.dismiss();

				if (onSelect != null) {
					onSelect.run();
				}
			}
		});

		alert.show();
	}

	// Offers "none" followed by the letters A to Z
	public static void selectImportanceLetter(final Context activity, final Utils.IntegerArg selected, final Runnable onSelect) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.label_importance);

		CharSequence[] items = new CharSequence[27];
		int index = 0;
		// The stored value is the row position (0 is none, 1 is A, 26 is Z), so the current value
		// serves directly as the checked index. Without a holder, -1 marks no row.
		int checkedIndex = (selected != null ? selected.getValue() : -1);

		items[index++] = activity.getString(R.string.label_none);
		for (char ch = 'A'; ch <= 'Z'; ch++) {
			items[index++] = String.valueOf(ch);
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, null);
		adapter.setSelectedItem(checkedIndex);

		alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selected != null) {
					// Example: tapping C, at position 3, stores 3.
					selected.setValue(which);
				}

				dialog.dismiss();

				if (onSelect != null) {
					onSelect.run();
				}
			}
		});

	    alert.show();
	}

	// Offers "none" followed by the numbers 1 to 99
	public static void selectImportanceDigit(final Context activity, final Utils.IntegerArg selected, final Runnable onSelect) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.label_importance);

		CharSequence[] items = new CharSequence[100];
		int index = 0;
		// Values map straight to positions: 0 is none and each n from 1 to 99 sits at position n,
		// which makes 100 entries.
		int checkedIndex = (selected != null ? selected.getValue() : -1);

		items[index++] = activity.getString(R.string.label_none);
		for (int ch = 1; ch <= 99; ch++) {
			items[index++] = String.valueOf(ch);
		}

		SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, null);
		adapter.setSelectedItem(checkedIndex);

		alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selected != null) {
					// Example: tapping 42 stores 42.
					selected.setValue(which);
				}

				dialog.dismiss();

				if (onSelect != null) {
					onSelect.run();
				}
			}
		});

	    alert.show();
	}

	/**
	 * Lists calendars from the app's own calendar contract and applies the hidden-calendar
	 * preferences unless appShowHiddenCalendars is on. Both filters also keep the calendar
	 * currently in selected. The negative button flips that preference and rebuilds the picker
	 * with the same holder and callback. An empty result closes the cursor and shows nothing.
	 */
	public static void selectCalendar(final Context activity, final Utils.LongArg selected, final Runnable onSelect) {
		ContentResolver resolver = activity.getContentResolver();

		String selection = null;
		boolean showHidden = Prefs.getInstance(activity).getBoolean("appShowHiddenCalendars");
		if (!showHidden) {
			if (Prefs.getInstance(activity).getBoolean("appUseACalVisibility")) {
				// selected is read here before any null check, so it must be non-null whenever a
				// filter is built. Example: if the current id is 12, the filter is " visible=1 OR
				// _id=12".
				selection = " visible=1 OR _id=" + selected.getValue();
			} else {
				// appHiddenCalendars goes into the SQL as a comma-separated id list.
				String hidden = Prefs.getInstance(activity).getString("appHiddenCalendars");
				if (!TextUtils.isEmpty(hidden)) {
					// Example: "4,9" with a current id of 12 gives " _id NOT IN (4,9) OR _id=12".
					// An empty preference leaves selection null, so every calendar is listed.
					selection = " _id NOT IN (" + hidden + ") OR _id=" + selected.getValue();
				}
			}
		}

		Cursor cursor = resolver.query(PIOwnCalendarContract.Calendars.CONTENT_URI, 
				new String [] { "_id", 
				"calendar_displayName", 
				"calendar_color", 
				"ownerAccount" }, selection, null, 
				"calendar_displayName COLLATE NOCASE");
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				return;
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setInverseBackgroundForced(true);
			alert.setTitle(R.string.label_calendar);

			int sz = cursor.getCount();
			CharSequence[] items = new CharSequence[sz];
			Drawable[] icons = new Drawable[sz];
			final Long[] ids = new Long[sz];
			int checkedIndex = -1;
			int index = 0;
			int size = Utils.scale(activity, 40);

			while (cursor.moveToNext()) {
				String title = cursor.getString(1);
				String account = cursor.getString(3);
				// The owner account is appended only when both strings are set and differ, so the
				// title Work with the account x becomes "Work (x)".
				if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(account) && !title.equals(account)) {
					title = title + " (" + cursor.getString(3) + ")";
				}

				long cid = cursor.getLong(0);
				ids[index] = cid;
				items[index] = title;
				// A cached color takes priority. 0 means nothing is cached, so the provider's
				// color column is used with full alpha forced: 0x3366cc becomes 0xff3366cc.
				int color = CalendarInfoCache.getInstance(activity).getColor(cid);
				if (color == 0 && !cursor.isNull(2))
					color = 0xff000000 | cursor.getInt(2);

				icons[index] = new ColorBadgeDrawable(color, size);

				if (selected != null && selected.getValue() == cid) {
					checkedIndex = index;
				}

				index++;
			}

			// The arrays now hold everything the dialog needs, so the cursor is closed before the
			// dialog is built.
			cursor.close();

			SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(activity, items, icons);
			adapter.setSelectedItem(checkedIndex);

			alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					long id = ids[which];
					if (selected != null) {
						selected.setValue(id);
					}

					dialog.dismiss();

					if (onSelect != null) {
						onSelect.run();
					}
				}
			});
	
			// The label follows the current state: while hidden calendars are shown, the button
			// offers to hide them, and the other way round.
			alert.setNegativeButton(showHidden ? R.string.button_hide_hidden : R.string.button_show_hidden, 
                new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
					    Prefs prefs = Prefs.getInstance(activity);
					    prefs.setBoolean("appShowHiddenCalendars", !prefs.getBoolean("appShowHiddenCalendars"));
					    // The click closes this dialog. The call then builds a fresh dialog that
					    // uses the flipped filter.
					    selectCalendar(activity, selected, onSelect);
	                }
	            });

			alert.show();
		}
	}

	/**
	 * For mode 0, the cookie is an event instance id, and the handler gets two dates plus an
	 * allDay flag. For mode 1, the cookie is parsed as a task row id, and the handler gets two
	 * dates with a time flag for each. Any other mode does nothing.
	 */
	static public void processSelectDate(Activity activity, Bundle extras) {
		int type = extras.getInt("mode");
		String id = extras.getString("cookie");
		if (type == 0) {
			ActionEvent.editDate(activity, ModelInstance.getInstanceById(activity, id), 
					extras.getLong("date1"), 
					extras.getLong("date2"), 
					extras.getBoolean("allDay"));
		} else if (type == 1) {
			// Long.parseLong throws NumberFormatException if the cookie is not numeric, and the
			// cast requires loadTask to return a ModelTask.
			ModelTask m = (ModelTask)ModelTask.loadTask(activity, Long.parseLong(id));
			ActionTask.editDate(activity, m, 
					extras.getLong("date1"), 
					extras.getLong("date2"), 
					extras.getBoolean("time1"), 
					extras.getBoolean("time2"));
		}
	}

	/**
	 * Reads the edited location rows from list and routes by the cookie's form: an instance id
	 * goes to ActionEvent, and anything else is parsed as a task row id.
	 */
	static public void processEditLocation(Activity activity, Bundle extras) {
		ArrayList<ContentValues> schedule = extras.getParcelableArrayList("list");
		String id = extras.getString("cookie");
		if (ModelInstance.isInstanceId(id)) {
			ActionEvent.editLocations(activity, ModelInstance.getInstanceById(activity, id), schedule);
		} else {
			ModelTask m = (ModelTask)ModelTask.loadTask(activity, Long.parseLong(id));
			ActionTask.editLocations(activity, m, schedule);
		}
	}

	/**
	 * Same routing as processEditLocation, applied to alarm rows.
	 */
	static public void processEditAlarm(Activity activity, Bundle extras) {
		ArrayList<ContentValues> schedule = extras.getParcelableArrayList("list");
		String id = extras.getString("cookie");
		if (ModelInstance.isInstanceId(id)) {
			ActionEvent.editAlarms(activity, ModelInstance.getInstanceById(activity, id), schedule);
		} else {
			ModelTask m = (ModelTask)ModelTask.loadTask(activity, Long.parseLong(id));
			ActionTask.editAlarms(activity, m, schedule);
		}
	}

	/**
	 * Reads the edited attendee rows from list; no task branch exists here.
	 */
	static public void processEditAttendees(Activity activity, Bundle extras) {
		ArrayList<ContentValues> schedule = extras.getParcelableArrayList("list");
		String id = extras.getString("cookie");
		// Attendees are supported for events only
		if (ModelInstance.isInstanceId(id)) {
			ActionEvent.editAttendees(activity, ModelInstance.getInstanceById(activity, id), schedule);
		}
	}

	/**
	 * The recurrence rule arrives as one string. Tasks get the parsed id rather than a loaded
	 * model.
	 */
	static public void processEditRecurrence(Activity activity, Bundle extras) {
		String schedule = extras.getString("rule");
		String id = extras.getString("cookie");
		if (ModelInstance.isInstanceId(id)) {
			ActionEvent.editRecurrence(activity, ModelInstance.getInstanceById(activity, id), schedule);
		} else {
			ActionTask.editRecurrence(activity, Long.parseLong(id), schedule);
		}
	}

	/**
	 * The new title is read from the note extra, and the request code picks the target: 134 is an
	 * event instance, 135 a task, 136 a note. Any other code does nothing.
	 */
	static public void processEditTitle(Activity activity, Bundle extras, int requestCode) {
		String note = extras.getString("note");
		String id = extras.getString("cookie");
		if (requestCode == 134) {
			ActionEvent.editTitle(activity, ModelInstance.getInstanceById(activity, id), note);
		} else if (requestCode == 135) {
			ActionTask.editTitle(activity, Long.parseLong(id), note);
		} else if (requestCode == 136) {
			ActionNote.editTitle(activity, Long.parseLong(id), note);
		}
	}

	/**
	 * Codes 140 to 143 route to event, task, note and contact in that order. Every target except
	 * the event parses the cookie as a row id.
	 */
	static public void processEditNote(Activity activity, Bundle extras, int requestCode) {
		String note = extras.getString("note");
		String id = extras.getString("cookie");
		if (requestCode == 140) {
			ActionEvent.editNote(activity, ModelInstance.getInstanceById(activity, id), note);
		} else if (requestCode == 141) {
			ActionTask.editNote(activity, Long.parseLong(id), note);
		} else if (requestCode == 142) {
			ActionNote.editNote(activity, Long.parseLong(id), note);
		} else if (requestCode == 143) {
			ActionContact.editNote(activity, Long.parseLong(id), note);
		}
	}

	/**
	 * An empty list does nothing and a single entry opens at once. Several entries show a chooser
	 * of titles and open the picked one. Every row shares one icon drawable.
	 */
	static public void showOnMap(final Activity activity, final ArrayList<ContentValues> list) {
		if (list.size() == 0)
			return;

		if (list.size() == 1) {
			showOnMap(activity, list.get(0));
			return;
		}

		String questions[] = new String[list.size()];
		Drawable[] icons = new Drawable[list.size()];

		Drawable iLoc = Utils.getColoredIcon(activity, R.drawable.icon_location);

		int n = 0;
		for (ContentValues lo : list) {
			icons[n] = iLoc;
			questions[n] = lo.getAsString("title");
			n++;
		}

		ListDialog.simpleSelectItem(activity, R.string.title_select_location, 0, 
				questions, icons, new ListDialog.OnItemSelected() {
			@Override
			public void onItemSelected(int which) {
				showOnMap(activity, list.get(which));
			}});
	}

	static public void showOnMap(Activity activity, ContentValues loc) {
		showOnMap(activity, loc.getAsString("title"));
	}

	static public void showOnMap(Activity activity, String title) {
		try {
			// The title becomes a URL-encoded geo query centered on 0,0, so the map app searches
			// for the text; "Main St" becomes q=Main+St. Any failure, including having no app to
			// handle the intent, is ignored.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + URLEncoder.encode(title, "UTF8")));
			activity.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Takes the entity's attachment rows and adds, under virtualContactVCard, the vCard of any
	 * linked contact. It then starts AttachmentConfigureActivity for a result, with id as the
	 * cookie. processEditAttachments handles the request codes 150, 151 and 152 for that result.
	 */
	static public void editAttachments(Activity activity, ParcelableEntity instance, String id, int requestCode) {
		ArrayList<ContentValues> list = instance.getSubValues(PIContract.PIAttachments.CONTENT_URI);

		for (ContentValues cv : list) {
			String contactId = cv.getAsString("contact_id");
			if (!TextUtils.isEmpty(contactId)) {
				// contact_id must parse as a long, and the returned contact must carry its vcard
				// in the entity values.
				ParcelableEntity contact = PIContractUtils.getContact(activity, Long.parseLong(contactId));
				String vcard = contact.getEntityValues().getAsString("vcard");
				cv.put("virtualContactVCard", vcard);
			}
		}

		Intent intent = new Intent(activity, AttachmentConfigureActivity.class);
		intent.putParcelableArrayListExtra("list", list);
		intent.putExtra("cookie", id);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The request code picks the target: 150 is an event instance, 151 a task, 152 a note. Any
	 * other code does nothing.
	 */
	static public void processEditAttachments(Activity activity, Bundle extras, int requestCode) {
		ArrayList<ContentValues> list = extras.getParcelableArrayList("list");
		String id = extras.getString("cookie");
		if (requestCode == 150) {
			ActionEvent.editAttachments(activity, ModelInstance.getInstanceById(activity, id), list);
		} else if (requestCode == 151) {
			ActionTask.editAttachments(activity, Long.parseLong(id), list);
		} else if (requestCode == 152) {
			ActionNote.editAttachments(activity, Long.parseLong(id), list);
		}
	}

	/**
	 * Starts a plain-text send intent to the given addresses. Subject and body are added only when
	 * non-empty. If the intent cannot be started, the no-email-app dialog is shown instead.
	 */
	public static void sendEmail(Activity activity, ArrayList<String> addresses, String subject, String body) {
		try {
			Intent i = new Intent(Intent.ACTION_SEND);  
			i.setType("text/plain");
			// Set first so that EXTRA_TEXT is always present; a non-empty body below overwrites
			// it.
			i.putExtra(Intent.EXTRA_TEXT, "");
			i.putExtra(Intent.EXTRA_EMAIL, Utils.toArrayString(addresses));
			if (!TextUtils.isEmpty(subject)) {
				i.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (!TextUtils.isEmpty(body)) {
				i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			}
			activity.startActivity(i);
		} catch (Exception e) {
            Utils.showOkDialog(activity, R.string.title_no_email_app, R.string.message_no_email_app);
		}
	}

	public static void sendEmail(Activity activity, String subject, String body) {
		sendEmail(activity, subject, body, null, null);
	}

	/**
	 * With no attachment, a plain send intent is built; with one, Utils.getSharedFileIntent
	 * supplies the intent. Subject and body are set in both cases, even when null. The type is
	 * then forced to text/plain, replacing any type already set.
	 */
	public static void sendEmail(Activity activity, String subject, String body, String attachmentDir, File attachment) {
		try {
			Intent i = null;
			if (attachment == null) {
				i = new Intent(android.content.Intent.ACTION_SEND);
			} else {
				i = Utils.getSharedFileIntent(activity, attachment, attachmentDir);
			}
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			i.putExtra(android.content.Intent.EXTRA_TEXT, body);

			activity.startActivity(i);
		} catch (Exception e) {
			Utils.showOkDialog(activity, R.string.title_no_email_app, R.string.message_no_email_app);
		}
	}

	/**
	 * Multi-select of addresses with none checked at first. Done gathers the checked addresses and
	 * passes them to sendEmail. Taps that arrive after the activity is finishing or destroyed are
	 * ignored.
	 */
	public static void selectAndSendEmail(final Activity activity, final ArrayList<String> allAddresses, final String subject, final String body) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.title_select_addresses);
		CharSequence[] items = new CharSequence[allAddresses.size()];
		Drawable[] icons = new Drawable[allAddresses.size()];
		final ArrayList<Integer> selectedAddresses = new ArrayList<Integer>();
		final SimpleIconTextAdapter adapter;
		int size = Utils.scale(activity, 40);

		for (int i = 0; i < allAddresses.size(); i++) {
			items[i] = allAddresses.get(i);
			icons[i] = new PaddedDrawable(Utils.getColoredIcon(activity, R.drawable.icon_email), size);
		}

		adapter = new SimpleIconTextAdapter(activity, items, icons);
		adapter.setSelectedItems(selectedAddresses);

		// The single-choice mode only delivers taps; the checked positions live in
		// selectedAddresses, and the dialog stays open between taps.
		alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (activity == null || activity.isDestroyed() || activity.isFinishing())
					return;

				if (selectedAddresses.contains(which)) {
					selectedAddresses.remove(Integer.valueOf(which));
				} else {
					selectedAddresses.add(which);
				}

				adapter.notifyDataSetChanged();
			}
		});
		alert.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (activity == null || activity.isDestroyed() || activity.isFinishing())
					return;

				dialog.dismiss();

				ArrayList<String> addresses = new ArrayList<String>();
				// Addresses go out in the order they were tapped, not in list order: tapping row 2
				// and then row 0 sends address 2 first.
				for (Integer ind : selectedAddresses) {
					addresses.add(allAddresses.get(ind));
				}

				ActionUtils.sendEmail(activity, addresses, subject, body);
			}
		});
		alert.show();
	}

	/**
	 * Two-item chooser: position 0 starts a new event and position 1 a new task, both for the
	 * given day.
	 */
	public static void newItem(final BaseActivity activity, final int day) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setInverseBackgroundForced(true);
		alert.setTitle(R.string.menu_new_item);
		alert.setItems(UtilsText.getStringArray(activity, new int[] {
				R.string.label_event, R.string.label_task
		}), new DialogInterface.OnClickListener() {
			@Override 
			public void onClick(DialogInterface dialog, int which) {
				if (activity == null || activity.isDestroyed() || activity.isFinishing())
					return;

				if (which == 0) {
					ActionEvent.newEvent(activity, day);
				} else {
					ActionTask.newTask(activity, day);
				}
			}
		});
		alert.show();
	}

	/**
	 * Sends an activity result to its handler by request code. It returns true for a known code
	 * and false otherwise, so the caller can handle unknown codes itself. resultCode is not read
	 * here, and data must be non-null for every known code.
	 */
	public static boolean processEdits(Activity activity, Intent data, int requestCode, int resultCode) {
		switch (requestCode) {
		case 112:
			processSelectDate(activity, data.getExtras());
			break;
		case 113:
			processEditRecurrence(activity, data.getExtras());
			break;
		case 116:
			processEditAlarm(activity, data.getExtras());
			break;
		case 126:
			ActionContact.editData(activity, data.getExtras());
			break;
		case 134:
		case 135:
		case 136:
			processEditTitle(activity, data.getExtras(), requestCode);
			break;
		case 140:
		case 141:
		case 142:
		case 143:
			processEditNote(activity, data.getExtras(), requestCode);
			break;
		case 130:
			processEditAttendees(activity, data.getExtras());
			break;
		case 132:
			processEditLocation(activity, data.getExtras());
			break;
		case 150:
		case 151:
		case 152:
			processEditAttachments(activity, data.getExtras(), requestCode);
			break;


		// Move and pin results: 500 for events, 501 for tasks, 502 to pin a note.
		case 500:
			ActionEvent.processMove(activity, data.getExtras());
			break;
		case 501:
			ActionTask.processMove(activity, data.getExtras());
			break;
		case 502:
			ActionNote.processPin(activity, data.getExtras());
			break;


		// Color and icon results: 160 and 161 for events, 162 and 163 for tasks.
		case 160:
			ActionEvent.processEditColor(activity, data.getExtras());
			break;
		case 161:
			ActionEvent.processEditIcon(activity, data.getExtras());
			break;
		case 162:
			ActionTask.processEditColor(activity, data.getExtras());
			break;
		case 163:
			ActionTask.processEditIcon(activity, data.getExtras());
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Takes the last path segment of url as the attachment id and copies the provider's stored
	 * file into the app's external files directory. It then opens the copy with an ACTION_VIEW
	 * intent typed application/pdf. If no app handles the intent, a dialog offers an install
	 * button that opens a market details link. Copy failures are only printed.
	 */
	static public void showPdfAttachment(final Activity activity, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);		
		Uri localUrl = Uri.parse(url);
	    String attachmentId = localUrl.getLastPathSegment();
	    
	    File source = PIProvider.getAttachmentFile(activity, attachmentId);

		// Example: a url ending in /42 produces 42.tmp in the external files directory; a later
		// view of the same attachment reuses and overwrites that name.
		File destination = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/" + attachmentId + ".tmp");
		try {
			copyFile(source, destination);
			
			// The viewer receives the copy, not the provider's file.
			intent.setDataAndType(Uri.fromFile(destination), "application/pdf");
			try {
				activity.startActivity(intent);
				
			} catch (Exception e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				alert.setTitle(R.string.title_error);
				alert.setMessage(R.string.label_no_pdf_app_found);
				alert.setPositiveButton(R.string.button_install, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (activity == null || activity.isDestroyed() || activity.isFinishing())
							return;

						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
					}
				});
				alert.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies src into dst with one channel transfer, creating dst if it does not exist.
	 * FileOutputStream truncates an existing dst first. The input is opened before the try, and
	 * the finally block closes both channels even if opening dst fails.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (!dst.exists()) {
		    dst.createNewFile();
		}
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try
		{
		    outChannel = new FileOutputStream(dst).getChannel();
		    // Transfers from position 0 for the whole source size: a 2048-byte source becomes
		    // bytes 0 to 2047 of dst.
		    outChannel.transferFrom(inChannel, 0, inChannel.size());
		}
		finally
		{
		    if (inChannel != null)
		        inChannel.close();
		    if (outChannel != null)
		        outChannel.close();
		}
	}

}
