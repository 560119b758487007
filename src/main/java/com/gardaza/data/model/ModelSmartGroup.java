/*
 * Turns smart-group rules stored as JSON into three things: SQLite selection strings, the operator
 * and value choices offered by a rule editor, and styled text for display. A rule is either a
 * "compoundPredicate" (an AND or OR over sub-predicates) or a single "comparisonPredicate"
 * (leftExpr, operator, rightExpr). Each field is identified by a position that indexes every
 * parallel table below. The static getFilterSelection methods walk the JSON recursively to build
 * SQL. The nested PredicateOrList, PredicateAndList and ComparisonPredicate classes hold an
 * OR-of-ANDs tree that parses the same JSON and writes it back, map folder and context ids between
 * server and device forms, and need editStart before editing and editFinish before saving.
 */
package com.gardaza.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.SparseArray;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.sync.net.pio.PIOUtils;
import com.gardaza.sync.net.pio.model.ModelPIOTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelSmartGroup {

	/**
	 * formatValue writes this token, then a signed day offset, in place of a fixed date when a
	 * date value is relative (starts with "{{"). An example is "%JD_TODAY%+7.1".
	 */
	public static final String JD_TODAY = "%JD_TODAY%";

	/**
	 * Zero-day relative interval. editFinish writes it for the "today" operators and as the today
	 * end of a between pair.
	 */
	private static final String INTERVAL_TODAY = "{{+0day}}";

	/**
	 * These are the leftExpr names used in rule JSON. getFieldIndex turns a name into its position
	 * by searching FIELDS.
	 */
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_COMP_DATE = "compDate";
	public static final String FIELD_START_DATE = "startDate";
	public static final String FIELD_DUE_DATE = "dueDate";
	public static final String FIELD_CREATED_DATE = "createdDate";
	public static final String FIELD_ACTION = "action";
	public static final String FIELD_PRIORITY = "priority";
	public static final String FIELD_FLAGGED = "flagged";
	public static final String FIELD_COMPLETE = "complete";
	public static final String FIELD_PROJECT = "project";
	public static final String FIELD_CONTEXT = "context";

	/**
	 * These positions must match the order of FIELDS and of every parallel array:
	 * LOCAL_FIELDS_TODAY, LOCAL_FIELDS, FIELD_LABELS, FIELD_TYPES and NULL_OPERATORS. They are
	 * also the keys of OPERATOR_NAMES. Reordering one of these without the others silently pairs a
	 * field with the wrong column, type or label.
	 */
	public static final int INDEX_TITLE = 0;
	public static final int INDEX_COMP_DATE = 1;
	public static final int INDEX_START_DATE = 2;
	public static final int INDEX_DUE_DATE = 3;
	public static final int INDEX_CREATED_DATE = 4;
	public static final int INDEX_ACTION = 5;
	public static final int INDEX_PRIORITY = 6;
	public static final int INDEX_FLAGGED = 7;
	public static final int INDEX_COMPLETE = 8;
	public static final int INDEX_PROJECT = 9;
	public static final int INDEX_CONTEXT = 10;

	public static final String[] FIELDS = {

		FIELD_TITLE, 		// INDEX_TITLE
		FIELD_COMP_DATE, 	// INDEX_COMP_DATE
		FIELD_START_DATE, 	// INDEX_START_DATE
		FIELD_DUE_DATE, 	// INDEX_DUE_DATE
		FIELD_CREATED_DATE,	// INDEX_CREATED_DATE
		FIELD_ACTION, 		// INDEX_ACTION
		FIELD_PRIORITY, 	// INDEX_PRIORITY
		FIELD_FLAGGED,		// INDEX_FLAGGED
		FIELD_COMPLETE,		// INDEX_COMPLETE
		FIELD_PROJECT, 		// INDEX_PROJECT
		FIELD_CONTEXT, 		// INDEX_CONTEXT

	};

	/**
	 * Columns compared when the right-hand value is relative ("{{...}}"). For the four date fields
	 * these are day-valued columns rather than the timestamp columns in LOCAL_FIELDS, so they can
	 * be compared against the JD_TODAY offset. formatField picks this array when isToday is true.
	 */
	public static final String[] LOCAL_FIELDS_TODAY = {

		"title", 					// INDEX_TITLE
		"completedDay", 			// INDEX_COMP_DATE
		"startDay", 				// INDEX_START_DATE
		"endDay", 					// INDEX_DUE_DATE
		"created_day",				// INDEX_CREATED_DATE
		"action", 					// INDEX_ACTION
		"importance", 				// INDEX_PRIORITY
		"starred",					// INDEX_FLAGGED
		"progress",					// INDEX_COMPLETE
		"folderId", 				// INDEX_PROJECT
		"contextId", 				// INDEX_CONTEXT

	};

	/**
	 * Columns compared against absolute values. The "date is set" guard in getFilterSelection
	 * always uses this array, even when the comparison itself uses LOCAL_FIELDS_TODAY.
	 */
	public static final String[] LOCAL_FIELDS = {

		"title", 					// INDEX_TITLE
		"completed", 				// INDEX_COMP_DATE
		"startDate", 				// INDEX_START_DATE
		"endDate", 					// INDEX_DUE_DATE
		"createdDate",				// INDEX_CREATED_DATE
		"action",					// INDEX_ACTION
		"importance", 				// INDEX_PRIORITY
		"starred",					// INDEX_FLAGGED
		"progress",					// INDEX_COMPLETE
		"folderId", 				// INDEX_PROJECT
		"contextId", 				// INDEX_CONTEXT

	};

	/**
	 * String resources naming each field. toCS and getDisplayLeft show them.
	 */
	public static final int[] FIELD_LABELS = {

		R.string.label_sg_title, 					// INDEX_TITLE
		R.string.label_sg_completed_date, 			// INDEX_COMP_DATE
		R.string.label_sg_start_date, 				// INDEX_START_DATE
		R.string.label_sg_due_date, 				// INDEX_DUE_DATE
		R.string.label_sg_created_date,				// INDEX_CREATED_DATE
		R.string.label_sg_action, 					// INDEX_ACTION
		R.string.label_sg_importance, 				// INDEX_PRIORITY
		R.string.label_sg_starred,					// INDEX_FLAGGED
		R.string.label_sg_progress,					// INDEX_COMPLETE
		R.string.label_sg_project, 					// INDEX_PROJECT
		R.string.label_sg_context, 					// INDEX_CONTEXT

	};

	/**
	 * Value types decide how formatValue quotes or parses a value and how getDisplayRight renders
	 * it.
	 */
	public static final int VALUE_TYPE_STRING = 1;
	public static final int VALUE_TYPE_NUMBER = 2;
	public static final int VALUE_TYPE_DATE = 3;
	public static final int VALUE_TYPE_BOOLEAN = 4;
	public static final int VALUE_TYPE_FOLDER_UID = 5;
	public static final int VALUE_TYPE_CONTEXT_UID = 6;

	public static final int[] FIELD_TYPES = {

		VALUE_TYPE_STRING, 			// INDEX_TITLE
		VALUE_TYPE_DATE, 			// INDEX_COMP_DATE
		VALUE_TYPE_DATE, 			// INDEX_START_DATE
		VALUE_TYPE_DATE, 			// INDEX_DUE_DATE
		VALUE_TYPE_DATE,			// INDEX_CREATED_DATE
		VALUE_TYPE_NUMBER,  		// INDEX_ACTION
		VALUE_TYPE_NUMBER, 			// INDEX_PRIORITY
		VALUE_TYPE_BOOLEAN,			// INDEX_FLAGGED
		VALUE_TYPE_NUMBER,			// INDEX_COMPLETE
		VALUE_TYPE_FOLDER_UID, 		// INDEX_PROJECT
		VALUE_TYPE_CONTEXT_UID, 	// INDEX_CONTEXT

	};

	/**
	 * Operator codes as stored in the rule JSON "operator" key. The trailing notes list the value
	 * types each code applies to.
	 */
	public static final String OPERATOR_EQUAL = "==";				// VALUE_TYPE_STRING,VALUE_TYPE_NUMBER,VALUE_TYPE_DATE,VALUE_TYPE_BOOLEAN,VALUE_TYPE_CONTEXT_UID,VALUE_TYPE_FOLDER_UID
	public static final String OPERATOR_NE = "!=";					// VALUE_TYPE_STRING,VALUE_TYPE_NUMBER,VALUE_TYPE_BOOLEAN,VALUE_TYPE_CONTEXT_UID,VALUE_TYPE_FOLDER_UID
	public static final String OPERATOR_LESS = "<";					// VALUE_TYPE_NUMBER,VALUE_TYPE_DATE
	public static final String OPERATOR_LE = "<=";					// VALUE_TYPE_NUMBER,VALUE_TYPE_DATE
	public static final String OPERATOR_GREATER = ">";				// VALUE_TYPE_NUMBER,VALUE_TYPE_DATE
	public static final String OPERATOR_GE = ">=";					// VALUE_TYPE_NUMBER,VALUE_TYPE_DATE
	public static final String OPERATOR_CONTAINS = "[=...=]";		// VALUE_TYPE_STRING
	public static final String OPERATOR_BEGINS = "[=";				// VALUE_TYPE_STRING
	public static final String OPERATOR_ENDS = "=]";				// VALUE_TYPE_STRING
	public static final String OPERATOR_MATCHES = "matches";		// VALUE_TYPE_STRING
	public static final String OPERATOR_LIKE = "like";				// VALUE_TYPE_STRING
	public static final String OPERATOR_IN = "in";					// not used in PI
	public static final String OPERATOR_BETWEEN = "between";		// VALUE_TYPE_NUMBER,VALUE_TYPE_DATE

	/**
	 * Editor-only operators for date intervals. formatOperator rejects them, so editFinish must
	 * rewrite them to between or == before a rule is turned into SQL.
	 */
	public static final String OPERATOR_IS_WITHIN_THE_NEXT = "between+";
	public static final String OPERATOR_WAS_WITHIN_THE_LAST = "between-";

	/**
	 * Editor-only operators for "exactly N days or weeks ahead or ago". editFinish turns them into
	 * == with a signed interval string.
	 */
	public static final String OPERATOR_IS_IN_EXACTLY = "==+";
	public static final String OPERATOR_WAS_EXACTLY = "==-";

	/**
	 * Editor-only operators that need no typed value. isBinary returns false for each of them.
	 * editFinish rewrites OPERATOR_NOT_SET to == "" and the today forms to plain comparisons
	 * against INTERVAL_TODAY.
	 */
	public static final String OPERATOR_NOT_SET = "==0";
	public static final String OPERATOR_TODAY = "=={{0day}}";
	public static final String OPERATOR_BEFORE_TODAY = "<{{0day}}";
	public static final String OPERATOR_ON_OR_BEFORE_TODAY = "<={{0day}}";
	public static final String OPERATOR_AFTER_TODAY = ">{{0day}}";
	public static final String OPERATOR_ON_OR_AFTER_TODAY = ">={{0day}}";

	/**
	 * Maps each field position to the ordered (operator code, label) choices offered by the
	 * editor. The display code uses the same lists to look up an operator's label.
	 */
	public static final SparseArray<List<Pair<String, Integer>>> OPERATOR_NAMES = new SparseArray<List<Pair<String, Integer>>>();

	static {

		OPERATOR_NAMES.put(INDEX_TITLE, Arrays.asList(

			new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
			new Pair<String, Integer>(OPERATOR_BEGINS, R.string.label_sg_begins),
			new Pair<String, Integer>(OPERATOR_ENDS, R.string.label_sg_ends),
			new Pair<String, Integer>(OPERATOR_CONTAINS, R.string.label_sg_contains)

		));

		// The four date fields share one list.
		List<Pair<String, Integer>> ph = Arrays.asList(

			new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_on),
			new Pair<String, Integer>(OPERATOR_TODAY, R.string.label_sg_is_today),
			new Pair<String, Integer>(OPERATOR_BEFORE_TODAY, R.string.label_sg_is_before_today),
			new Pair<String, Integer>(OPERATOR_ON_OR_BEFORE_TODAY, R.string.label_sg_is_on_or_before_today),
			new Pair<String, Integer>(OPERATOR_AFTER_TODAY, R.string.label_sg_is_after_today),
			new Pair<String, Integer>(OPERATOR_ON_OR_AFTER_TODAY, R.string.label_sg_is_on_or_after_today),

			new Pair<String, Integer>(OPERATOR_IS_WITHIN_THE_NEXT, R.string.label_sg_is_within_the_next),
			new Pair<String, Integer>(OPERATOR_WAS_WITHIN_THE_LAST, R.string.label_sg_was_within_the_last),

			new Pair<String, Integer>(OPERATOR_IS_IN_EXACTLY, R.string.label_sg_is_in_exactly),
			new Pair<String, Integer>(OPERATOR_WAS_EXACTLY, R.string.label_sg_was_in_exactly),

			new Pair<String, Integer>(OPERATOR_LESS, R.string.label_sg_is_before),
			new Pair<String, Integer>(OPERATOR_LE, R.string.label_sg_is_on_or_before),
			new Pair<String, Integer>(OPERATOR_GREATER, R.string.label_sg_is_after),
			new Pair<String, Integer>(OPERATOR_GE, R.string.label_sg_is_on_or_after)

		);

		OPERATOR_NAMES.put(INDEX_COMP_DATE, ph);
		OPERATOR_NAMES.put(INDEX_START_DATE, ph);
		OPERATOR_NAMES.put(INDEX_DUE_DATE, ph);
		OPERATOR_NAMES.put(INDEX_CREATED_DATE, ph);

		// Action, flagged, project and context share this equal / not-equal list.
		List<Pair<String, Integer>> ops = Arrays.asList(

			new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
			new Pair<String, Integer>(OPERATOR_NE, R.string.label_sg_is_not_equal)

		);

		OPERATOR_NAMES.put(INDEX_ACTION, ops);

		// For priority, > and < are labelled as more and less important.
		OPERATOR_NAMES.put(INDEX_PRIORITY, Arrays.asList(

			new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
			new Pair<String, Integer>(OPERATOR_NE, R.string.label_sg_is_not_equal),
			new Pair<String, Integer>(OPERATOR_GREATER, R.string.label_sg_is_more_important),
			new Pair<String, Integer>(OPERATOR_LESS, R.string.label_sg_is_less_important)

		));

		OPERATOR_NAMES.put(INDEX_FLAGGED, ops);

		OPERATOR_NAMES.put(INDEX_COMPLETE, Arrays.asList(

			new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
			new Pair<String, Integer>(OPERATOR_LESS, R.string.label_sg_is_less),
			new Pair<String, Integer>(OPERATOR_LE, R.string.label_sg_is_less_or_equal),
			new Pair<String, Integer>(OPERATOR_GREATER, R.string.label_sg_is_greater),
			new Pair<String, Integer>(OPERATOR_GE, R.string.label_sg_is_greater_or_equal)

		));

		OPERATOR_NAMES.put(INDEX_PROJECT, ops);
		OPERATOR_NAMES.put(INDEX_CONTEXT, ops);

	}

	/**
	 * Per field, the label for the "is not set" choice. A 0 means the field offers no such choice,
	 * and getPossibleOperators skips it for that field.
	 */
	public static final int[] NULL_OPERATORS = {

		0, 											// INDEX_TITLE
		R.string.label_sg_is_not_set, 				// INDEX_COMP_DATE
		R.string.label_sg_is_not_set, 				// INDEX_START_DATE
		R.string.label_sg_is_not_set, 				// INDEX_DUE_DATE
		0,		 									// INDEX_CREATED_DATE
		R.string.label_sg_is_not_set, 				// INDEX_ACTION
		0,		 									// INDEX_PRIORITY
		0,											// INDEX_FLAGGED
		0,											// INDEX_COMPLETE
		R.string.label_sg_is_not_set, 				// INDEX_PROJECT
		R.string.label_sg_is_not_set, 				// INDEX_CONTEXT

	};

	/**
	 * Fills the parallel operators and labels lists for a field name. The not-set choice comes
	 * first when the field has one. For example, "dueDate" yields "==0" followed by the 14 date
	 * operators, 15 entries in all. An unknown field name is swallowed and leaves both lists
	 * unchanged.
	 */
	public static void getPossibleOperators(

		String field,

		ArrayList<String> operators,
		ArrayList<Integer> labels

		) {

		try {

			int index = getFieldIndex(field);

			if (NULL_OPERATORS[index] != 0) {

				operators.add(OPERATOR_NOT_SET);
				labels.add(R.string.label_sg_is_not_set);

			}

			for (Pair<String, Integer> p : OPERATOR_NAMES.get(index)) {

				operators.add(p.first);
				labels.add(p.second);

			}

		} catch (Exception e) { }

	}

	/**
	 * Fills the values list and the parallel labels list with the choices for a field. values1 and
	 * labels1 are filled only for date fields, where they hold the unit picker. Title has no case
	 * here, so its lists stay empty, and an unknown field or any thrown error leaves them as they
	 * were.
	 */
	public static void getPossibleValues(

		Context context,

		String field,

		ArrayList<String> values,
		ArrayList<CharSequence> labels,

		// optional
		ArrayList<String> values1,
		ArrayList<CharSequence> labels1

		) {

		try {

			int i = getFieldIndex(field);

			switch (i) {

				case INDEX_ACTION:

					// The stored value is the index into LABELS_ACTION, written as text.
					for (int j = 0; j < ModelTask.LABELS_ACTION.length; j++) {

						values.add(String.valueOf(j));
						labels.add(context.getString(ModelTask.LABELS_ACTION[j]));

					}

					break;

				case INDEX_PRIORITY:

					for (int j = 0; j < ModelTask.LABELS_IMPORTANCE.length; j++) {

						// Each value is converted from the device priority index to the server
						// priority. formatValue and getDisplayRight convert it back with
						// priorityServerToDevice.
						values.add(String.valueOf(ModelPIOTask.priorityDeviceToServer(j)));
						labels.add(context.getString(ModelTask.LABELS_IMPORTANCE[j]));

					}

					break;

				case INDEX_FLAGGED:

					// Two entries, "0" for no and "1" for yes.
					for (int j = 0; j <= 1; j++) {

						values.add(String.valueOf(j));
						labels.add(context.getString(j == 0 ? R.string.label_no : R.string.label_yes));

					}

					break;

				case INDEX_COMPLETE:

					// 101 entries, "0" to "100", labelled as percentages.
					for (int j = 0; j <= 100; j++) {

						values.add(String.valueOf(j));
						labels.add(j + "%");

					}

					break;

				case INDEX_PROJECT:
				case INDEX_CONTEXT:

					boolean isFolder = i == INDEX_PROJECT;

					SpannableStringBuilder ssb = new SpannableStringBuilder();
					// Two icon drawables are made once and shared by the image spans of every row.
					int iconSize = Utils.scale(context, 20.0f);

					FilteredDrawable pidrawable = new FilteredDrawable(context, R.drawable.icon_pi_online);

					pidrawable.setBounds(0, 0, iconSize, iconSize);
					pidrawable.setAlpha(128);

					FilteredDrawable tddrawable = new FilteredDrawable(context, R.drawable.icon_toodledo);

					tddrawable.setBounds(0, 0, iconSize, iconSize);
					tddrawable.setAlpha(128);

					// Only folders or contexts whose taskCalendarId belongs to a visible calendar
					// are returned. Folders are sorted by title as stored, and contexts by title
					// ignoring case.
					Cursor c = context.getContentResolver().query(

						isFolder ? PIContract.PIFolders.CONTENT_URI : PIContract.PIContexts.CONTENT_URI,

						new String[] {

							"_id",
							isFolder ? "folder_title" : "context_title",
							"account_type"

						},

						// Filter
						"taskCalendarId IN (SELECT _id FROM calendars WHERE visible=1)",
						null,

						isFolder ? "folder_title" : "context_title COLLATE NOCASE"

					);

					if (c != null) {

						if (c.moveToFirst()) {

							do {

								ssb.clear();
								ssb.clearSpans();

								ssb.append(c.getString(1));

								// Two spaces are appended, and an image span replaces the second
								// one. Account type 1 gets the first icon, and types 2 and 7 get
								// the second. Any other type keeps the two plain spaces.
								if (!c.isNull(2)) {

									ssb.append("  ");

									int at = c.getInt(2);

									switch (at) {

										case 1:

											ssb.setSpan(new ImageSpan(pidrawable, ImageSpan.ALIGN_BOTTOM), ssb.length() - 1, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
											break;

										case 2:
										case 7:

											ssb.setSpan(new ImageSpan(tddrawable, ImageSpan.ALIGN_BOTTOM), ssb.length() - 1, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
											break;

									}

								}

								labels.add(new SpannedString(ssb));
								values.add(c.getString(0));

							} while (c.moveToNext());

						}

						c.close();

					}

					// An empty labels list after the query gets one "none defined" entry with an
					// empty value, so the picker always has a choice. formatValue later turns an
					// empty uid into 0.
					if (labels.size() == 0) {

						labels.add(context.getString(R.string.label_none_defined));
						values.add("");

					}

					break;

				case INDEX_COMP_DATE:
				case INDEX_START_DATE:
				case INDEX_DUE_DATE:
				case INDEX_CREATED_DATE:

					// Unit picker values: "0" means days and "1" means weeks, the same flag that
					// ComparisonPredicate keeps in mRightExtra.
					labels1.add(context.getText(R.string.label_days));
					values1.add("0");

					labels1.add(context.getText(R.string.label_weeks));
					values1.add("1");

					// Counts from 0 to 29 for the interval amount.
					for (int count = 0; count < 30; count++) {

						values.add(String.valueOf(count));
						labels.add(count + "");

					}

					break;

			}

		} catch (Exception e) { }

	}

	/**
	 * Returns "0=1" when the text is empty or cannot be turned into SQL, so a broken rule matches
	 * no rows rather than all of them. Errors are logged.
	 */
	public static String getFilterSelection(

		Context context,
		String filter

		) {

		if (TextUtils.isEmpty(filter)) {

			return "0=1"; // no rows

		}

		try {

			return getFilterSelection(context, new JSONObject(filter));

		} catch (Exception e) {

			GardaZaLog.logError("PIA3", "Smart group parsing problem", e);

		}

		return "0=1"; // no rows

	}

	/**
	 * Builds the selection recursively. A compound predicate becomes its sub-selections joined by
	 * AND or OR inside parentheses. A comparison predicate becomes "(column operator value)". It
	 * returns "" when the object has neither key or lacks the keys it needs. Invalid fields,
	 * operators or types throw JSONException.
	 */
	public static String getFilterSelection(

		Context context,
		JSONObject o

		) throws JSONException {

		if (o.has("compoundPredicate")) {

			JSONObject cp = o.getJSONObject("compoundPredicate");

			if (cp.has("type") && cp.has("subPredicates")) {

				StringBuffer sb = new StringBuffer();
				String type = cp.getString("type");
				JSONArray subPredicates = cp.getJSONArray("subPredicates");

				// The predicate type is accepted in any case and normalised to upper case before
				// joining. Any other type throws.
				if (PREDICATE_TYPE_AND.equalsIgnoreCase(type)) {

					type = PREDICATE_TYPE_AND;

				} else if (PREDICATE_TYPE_OR.equalsIgnoreCase(type)) {

					type = PREDICATE_TYPE_OR;

				} else {

					throw new JSONException("Invalid predicate type");

				}

				for (int i = 0; i < subPredicates.length(); i++) {

					// The join word goes only between parts, so one sub-predicate yields "(part)".
					if (sb.length() != 0) {

						sb.append(" ");
						sb.append(type);
						sb.append(" ");

					}

					JSONObject subPredicate = subPredicates.getJSONObject(i);

					sb.append(getFilterSelection(context, subPredicate));

				}

				sb.insert(0, "(");

				sb.append(")");

				return sb.toString();

			}

		} else if (o.has("comparisonPredicate")) {

			JSONObject comparisonPredicate = o.getJSONObject("comparisonPredicate");

			if (comparisonPredicate.has("operator")
			&& comparisonPredicate.has("leftExpr")
			&& comparisonPredicate.has("rightExpr")) {

				StringBuffer sb = new StringBuffer();
				sb.append("(");

				String leftExpr = comparisonPredicate.getString("leftExpr");

				int index = getFieldIndex(leftExpr);

				String operator = comparisonPredicate.getString("operator");
				JSONArray rightExpr = comparisonPredicate.optJSONArray("rightExpr");

				// A rightExpr that is not an array is a single value. An array is a between pair.
				if (rightExpr == null) {

					String right = comparisonPredicate.getString("rightExpr");

					int type = FIELD_TYPES[index];
					boolean today = isToday(right);

					boolean extra = false;

					if (type == VALUE_TYPE_DATE && (operator.equals(OPERATOR_LESS) || operator.equals(OPERATOR_LE))) {

						// Don't return tasks where the date isn't set

						sb.append("(");
						// Trace for dueDate "<" "{{+0day}}": "((endDate!=0 AND
						// endDay<%JD_TODAY%+0.0))". The guard uses LOCAL_FIELDS while the
						// comparison uses the today column.
						sb.append(LOCAL_FIELDS[index]);
						sb.append(OPERATOR_NE);
						sb.append("0");
						sb.append(" AND ");

						extra = true;

					}

					sb.append(formatField(index, operator, today));
					sb.append(formatOperator(operator, right, index));
					formatValue(context, sb, right, operator, index);

					if (extra) {

						sb.append(")");

					}

				} else {

					// for now this must be "between" and there should be 2 values

					if (operator.equals(OPERATOR_BETWEEN)) {

						// The pair becomes "field >= first AND field <= second". Each bound
						// chooses its own column and value form. Trace for dueDate
						// ["{{+0day}}","{{+1wek}}"]: "((endDay>=%JD_TODAY%+0.0 AND
						// endDay<=%JD_TODAY%+7.1))".
						sb.append("(");

						String right = rightExpr.getString(0);
						boolean today = isToday(right);

						sb.append(formatField(index, OPERATOR_GE, today));
						sb.append(formatOperator(OPERATOR_GE, right, index));
						formatValue(context, sb, right, OPERATOR_GE, index);

						sb.append(" AND ");

						right = rightExpr.getString(1);
						today = isToday(right);

						sb.append(formatField(index, OPERATOR_LE, today));
						sb.append(formatOperator(OPERATOR_LE, right, index));
						formatValue(context, sb, right, OPERATOR_LE, index);

						sb.append(")");

					}

				}

				sb.append(")");

				return sb.toString();

			}

		}

		return "";

	}

	/**
	 * Linear search over FIELDS. An unknown name throws JSONException so callers' catch blocks
	 * handle it like any other malformed rule.
	 */
	private static int getFieldIndex(String field) throws JSONException {

		for (int i = 0; i < FIELDS.length; i++) {

			if (FIELDS[i].equals(field)) {

				return i;

			}

		}

		throw new JSONException("Invalid field");

	}

	/**
	 * String columns are wrapped in lower(), and formatValue lowercases the literal, which makes
	 * text comparison case-insensitive. The operator argument is not read.
	 */
	private static String formatField(

		int index,

		@SuppressWarnings("unused")
		String operator,

		boolean today

		) {

		switch (FIELD_TYPES[index]) {

			case ModelSmartGroup.VALUE_TYPE_STRING:

				return "lower(" + (today ? LOCAL_FIELDS_TODAY : LOCAL_FIELDS)[index] + ")";

			default:

				return (today ? LOCAL_FIELDS_TODAY : LOCAL_FIELDS)[index];

		}

	}

	/**
	 * Maps a rule operator to SQL text. An empty string value with == or != becomes IS NULL or IS
	 * NOT NULL, and formatValue then appends nothing. Begins, ends and contains all become LIKE,
	 * and formatValue adds the wildcards. The in and between codes, and any unlisted code
	 * including the editor-only ones, throw. The caller splits between into two bounds before
	 * calling this.
	 */
	private static String formatOperator(

		String operator,
		String right,
		int index

		) throws JSONException {

		if (operator.equals(OPERATOR_EQUAL)) {

			if (TextUtils.isEmpty(right) && FIELD_TYPES[index] == ModelSmartGroup.VALUE_TYPE_STRING) {

				return " IS NULL";

			} else {

				return "=";

			}

		} else if (operator.equals(OPERATOR_NE)) {

			if (TextUtils.isEmpty(right) && FIELD_TYPES[index] == ModelSmartGroup.VALUE_TYPE_STRING) {

				return " IS NOT NULL";

			} else {

				return OPERATOR_NE;

			}

		} else if (operator.equals(OPERATOR_LESS)) {

			return OPERATOR_LESS;

		} else if (operator.equals(OPERATOR_LE))  {

			return OPERATOR_LE;

		} else if (operator.equals(OPERATOR_GREATER)) {

			return OPERATOR_GREATER;

		} else if (operator.equals(OPERATOR_GE)) {

			return OPERATOR_GE;

		} else if (operator.equals(OPERATOR_MATCHES)) {

			return " MATCH ";

		} else if (operator.equals(OPERATOR_LIKE) || operator.equals(OPERATOR_BEGINS) || operator.equals(OPERATOR_ENDS) || operator.equals(OPERATOR_CONTAINS)) {

			return " LIKE ";

		} else if (operator.equals(OPERATOR_IN)) {

			throw new JSONException("Invalid operator");

		} else if (operator.equals(OPERATOR_BETWEEN)) {

			throw new JSONException("Invalid operator");

		} else {

			throw new JSONException("Invalid operator");

		}

	}

	/**
	 * True for any relative interval value such as "{{-2wek}}", not only for zero days.
	 */
	private static boolean isToday(String right) {

		return right.startsWith("{{");

	}

	private static void formatValue(

		Context context,

		StringBuffer sb,

		String right,
		String operator,
		int index

		) throws JSONException {

		switch (FIELD_TYPES[index]) {

			case ModelSmartGroup.VALUE_TYPE_STRING:

				if (!TextUtils.isEmpty(right)) {

					sb.append('\'');

					// A leading % is added for ends and contains, and a trailing % for begins and
					// contains. Trace for contains "Ab'c": "'%ab''c%'".
					if (operator.equals(OPERATOR_ENDS) || operator.equals(OPERATOR_CONTAINS)) {

						sb.append('%');

					}

					// Each single quote is doubled so the SQL literal stays closed. Upper-case
					// letters are lowered to match lower(column).
					for (char c : right.toCharArray()) {

						// ' needs to be escaped

						if (c == '\'') {

							sb.append('\'');
							sb.append('\'');

						} else if (Character.isUpperCase(c)) {

							sb.append(Character.toLowerCase(c));

						} else {

							sb.append(c);

						}

					}

					if (operator.equals(OPERATOR_BEGINS) || operator.equals(OPERATOR_CONTAINS)) {

						sb.append('%');

					}

					sb.append('\'');

				}

				break;

			case ModelSmartGroup.VALUE_TYPE_NUMBER:
			case ModelSmartGroup.VALUE_TYPE_BOOLEAN:

				// An empty value becomes 0. Priority is turned from a server value into a device
				// index. Other values are parsed as longs after trimming, so non-numeric text
				// throws and the whole rule yields "0=1".
				if (TextUtils.isEmpty(right)) {

					sb.append("0");

				} else {

					sb.append(index == INDEX_PRIORITY ?

						// Priority is a special case

						"" + ModelPIOTask.priorityServerToDevice(Integer.parseInt(right)) :

						String.valueOf(Long.parseLong(right.trim())));

				}

				break;

			case VALUE_TYPE_FOLDER_UID:
			case VALUE_TYPE_CONTEXT_UID:

				// An empty uid becomes 0. Otherwise the local id is written as a number.
				sb.append(TextUtils.isEmpty(right) ? 0L : Long.parseLong(right));
				break;

			case ModelSmartGroup.VALUE_TYPE_DATE:

				if (TextUtils.isEmpty(right)) {

					sb.append("0");

				} else if (right.startsWith("{{")) {

					// Only the digits are kept, so "{{+3day}}" gives 3. A value without "day"
					// counts weeks, hence times 7. A "-" makes the offset negative.
					float days = Integer.parseInt(right.replaceAll("[^\\d]", ""));

					if (!right.contains("day")) days *= 7;

					if (right.contains("-")) days = -days;

					// For <= and > shift the value slightly past the day boundary

					if (operator.equals(OPERATOR_LE) || operator.equals(OPERATOR_GREATER)) {

						// With ">", "{{+3day}}" becomes 3.1, so "%JD_TODAY%+3.1" is written.
						days += 0.1f;

					}

					// The selection holds this token literally, followed by a signed day offset.
					// For example, "{{-2wek}}" with "<=" produces "%JD_TODAY%-13.9".
					sb.append(JD_TODAY);

					if (days < 0) {

						sb.append("-");

					} else {

						sb.append("+");

					}

					sb.append(Math.abs(days));

				} else {

					// An absolute date string is converted by PIOUtils.stringToDate and written as
					// a number.
					sb.append(PIOUtils.stringToDate(right, true));

				}

				break;

			default:

				throw new JSONException("Invalid value type");

		}

	}

	/**
	 * Returns 0 only when the rule is a compound with exactly two sub-predicates whose first is
	 * compDate == "". Every other shape, and any parse error, returns 1. The compound type is not
	 * checked. getOtherPredicate and assemblePredicates use the same split to separate this flag
	 * from the rest of the rule.
	 */
	public static int getCompPredicate(String s) {

		try {

			JSONObject o = new JSONObject(s);

			if (o.has("compoundPredicate")) {

				JSONObject cp = o.getJSONObject("compoundPredicate");
				JSONArray subPredicates = cp.getJSONArray("subPredicates");

				if (subPredicates.length() == 2) {

					JSONObject subPredicate = subPredicates.getJSONObject(0);

					JSONObject comparisonPredicate = subPredicate.getJSONObject("comparisonPredicate");

					if (comparisonPredicate.has("leftExpr")
					&& comparisonPredicate.has("rightExpr")
					&& comparisonPredicate.has("operator")) {

						String leftExpr = comparisonPredicate.getString("leftExpr");
						String rightExpr = comparisonPredicate.getString("rightExpr");
						String operator = comparisonPredicate.getString("operator");

						if (leftExpr.equals(FIELD_COMP_DATE)
						&& TextUtils.isEmpty(rightExpr)
						&& operator.equals(OPERATOR_EQUAL)) {

							// completed tasks are hidden

							return 0;

						}

					}

				}

			}

		} catch (Exception e) { }

		return 1;

	}

	/**
	 * When getCompPredicate gives 1, the whole rule is the "other" part and is returned unchanged.
	 * When it gives 0, the last of the two sub-predicates is returned as JSON text. Null is
	 * returned only if the text cannot be read.
	 */
	public static String getOtherPredicate(String s) {

		if (getCompPredicate(s) == 1) {

			return s;

		}

		try {

			JSONObject o = new JSONObject(s);

			if (o.has("compoundPredicate")) {

				JSONObject cp = o.getJSONObject("compoundPredicate");

				JSONArray subPredicates = cp.getJSONArray("subPredicates");

				return subPredicates.getJSONObject(subPredicates.length() - 1).toString();

			}

		} catch (Exception e) { }

		return null;

	}

	/**
	 * Inverse of the split above. With comp 1, other is returned unchanged. An empty other returns
	 * null, even when comp is 0. Comp 0 returns an AND compound of compDate == "" followed by
	 * other. Any other comp value wraps only other in the AND. Errors are logged and return null.
	 */
	public static String assemblePredicates(int comp, String other) {

		if (comp == 1) {

			return other;

		}

		if (TextUtils.isEmpty(other)) {

			return null;
			
		} else {

			try {

				JSONObject o = new JSONObject();

				JSONArray subPredicates = new JSONArray();

				if (comp == 0) {

					JSONObject comparisonPredicate = new JSONObject();
					comparisonPredicate.put("leftExpr", FIELD_COMP_DATE);
					comparisonPredicate.put("operator", OPERATOR_EQUAL);
					comparisonPredicate.put("rightExpr", "");

					JSONObject subPredicate = new JSONObject();

					subPredicate.put("comparisonPredicate", comparisonPredicate);

					subPredicates.put(subPredicate);

				}

				subPredicates.put(new JSONObject(other));

				JSONObject cp = new JSONObject();

				cp.put("subPredicates", subPredicates);
				cp.put("type", "AND");

				o.put("compoundPredicate", cp);

				return o.toString();

			} catch (Exception e) {

				GardaZaLog.logError("PIA3", "Assemble predicate problem", e);

			}

		}

		return null;

	}

	/**
	 * Parses and renders a rule. An empty rule, a parse failure or empty output all fall back to
	 * the "none" label.
	 */
	public static CharSequence formatDisplayRule(Context context, String s) {

		CharSequence result = null;

		if (!TextUtils.isEmpty(s)) {

			try {

				JSONObject o = new JSONObject(s);

				PredicateOrList ol = new PredicateOrList(o);

				result = ol.toCS(context);

			} catch (Exception e) { }

		}

		if (TextUtils.isEmpty(result)) {

			result = context.getString(R.string.label_none);

		}

		return result;

	}

	/**
	 * On empty text or a parse failure (logged), this returns one OR list holding one empty AND
	 * group, so an editor always has a group to add conditions to.
	 */
	public static PredicateOrList parseRule(String s) {

		if (!TextUtils.isEmpty(s)) {

			try {

				JSONObject o = new JSONObject(s);

				return new PredicateOrList(o);

			} catch (Exception e) {

				GardaZaLog.logInfo("PIA3", "Parse error", e);

			}

		}

		PredicateOrList dummy = new PredicateOrList();

		dummy.add(new PredicateAndList());

		return dummy;

	}

	/**
	 * Keys of the rule JSON used by the nested classes. The static methods above use the same
	 * literals directly.
	 */
	public static final String PREDICATE_TYPE_AND = "AND"; 
	public static final String PREDICATE_TYPE_OR = "OR";

	public static final String JSON_COMPOUND_PREDICATE = "compoundPredicate";
	public static final String JSON_TYPE = "type";
	public static final String JSON_SUB_PREDICATES = "subPredicates";
	public static final String JSON_COMPARISON_PREDICATE = "comparisonPredicate";
	public static final String JSON_LEFT_EXPR = "leftExpr";
	public static final String JSON_OPERATOR = "operator";
	public static final String JSON_RIGHT_EXPR = "rightExpr";

	/**
	 * The top level of a rule: a list of AND groups that are ORed together.
	 */
	public static class PredicateOrList extends ArrayList<PredicateAndList> {

		public PredicateOrList() { }

		/**
		 * A top-level type of exactly "AND" becomes one group built from the whole object. Any
		 * other type takes the else branch. There, each sub-predicate must itself be a
		 * compoundPredicate of AND type, and a bare comparisonPredicate makes getJSONObject throw.
		 */
		public PredicateOrList(JSONObject o) throws JSONException {

			JSONObject cp = o.getJSONObject(JSON_COMPOUND_PREDICATE);

			String type = cp.getString(JSON_TYPE);

			if (type.equals(PREDICATE_TYPE_AND)) {

				// a top-level AND is a single AND list

				this.add(new PredicateAndList(o));

			} else {

				JSONArray subPredicates = cp.getJSONArray(JSON_SUB_PREDICATES);

				for (int i = 0; i < subPredicates.length(); i++) {

					JSONObject subPredicate = subPredicates.getJSONObject(i);

					this.add(new PredicateAndList(subPredicate));

				}

			}

		}

		/**
		 * Each group converts its own predicates and may drop those whose ids have no mapping. A
		 * group can end up empty.
		 */
		public void convertServerToDevice(BiMap<String, Long> ctx, BiMap<String, Long> fld) {

			for (PredicateAndList pal : this) {

				pal.convertServerToDevice(ctx, fld);

			}

		}

		public void convertDeviceToServer(BiMap<String, Long> ctx, BiMap<String, Long> fld) {

			for (PredicateAndList pal : this) {

				pal.convertDeviceToServer(ctx, fld);

			}

		}

		/**
		 * An empty list returns null. A single group returns that group's AND JSON directly, which
		 * the constructor's AND branch reads back into one group. Two or more groups are wrapped
		 * in an OR compound. Any exception returns null.
		 */
		public JSONObject toJson() {

			try {

				if (this.size() == 0) {

					return null;

				} else if (this.size() == 1) {

					// if only a single element in the or list then

					// just return the predicate

					return this.get(0).toJson();

				} else {

					JSONArray subPredicates = new JSONArray();

					for (PredicateAndList pal : this) {

						subPredicates.put(pal.toJson());

					}

					JSONObject cp = new JSONObject();

					cp.put(JSON_SUB_PREDICATES, subPredicates);
					cp.put(JSON_TYPE, PREDICATE_TYPE_OR);

					JSONObject result = new JSONObject();

					result.put(JSON_COMPOUND_PREDICATE, cp);

					return result;

				}

			} catch (Exception e) { }

			return null;

		}

		/**
		 * Groups are separated by a newline, a smaller "or" label, and another newline.
		 */
		public CharSequence toCS(Context context) throws JSONException {

			SpannableStringBuilder ssb = new SpannableStringBuilder();

			for (int i = 0; i < this.size(); i++) {

				if (i != 0) {

					ssb.append("\n");

					CharSequence csor = context.getText(R.string.label_or);

					ssb.append(csor);

					ssb.setSpan(new RelativeSizeSpan(0.8f), ssb.length() - csor.length(), ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

					ssb.append("\n");

				}

				this.get(i).toCS(ssb, context);

			}

			return ssb;

		}

	}

	/**
	 * One AND group: comparison predicates that must all hold.
	 */
	public static class PredicateAndList extends ArrayList<ComparisonPredicate> {

		public PredicateAndList() { }

		/**
		 * An OR type is rejected. Every sub-predicate must be a comparisonPredicate, or
		 * ComparisonPredicate's init throws.
		 */
		public PredicateAndList(JSONObject o) throws JSONException {

			JSONObject cp = o.getJSONObject(JSON_COMPOUND_PREDICATE);

			String type = cp.getString(JSON_TYPE);

			if (type.equals(PREDICATE_TYPE_OR)) {

				throw new JSONException("AND predicate type expected");

			}

			JSONArray subPredicates = cp.getJSONArray(JSON_SUB_PREDICATES);

			for (int i = 0; i < subPredicates.length(); i++) {

				JSONObject subPredicate = subPredicates.getJSONObject(i);

				this.add(new ComparisonPredicate(subPredicate));

			}

		}

		/**
		 * Walks backwards so removing an element does not shift the ones still to visit.
		 * Predicates whose folder or context id has no mapping are dropped.
		 */
		public void convertServerToDevice(BiMap<String, Long> ctx, BiMap<String, Long> fld) {

			for (int i = this.size() - 1; i >= 0; i--) {

				if (!get(i).convertServerToDevice(ctx, fld)) {

					remove(i);

				}

			}

		}

		/**
		 * Same backward walk. A predicate is dropped when its device id has no server key.
		 */
		public void convertDeviceToServer(BiMap<String, Long> ctx, BiMap<String, Long> fld) {

			for (int i = this.size() - 1; i >= 0; i--) {

				if (!get(i).convertDeviceToServer(ctx, fld)) {

					remove(i);

				}

			}

		}

		/**
		 * An empty group returns null. Even one predicate is wrapped in an AND compound, which is
		 * the shape the PredicateOrList constructor expects.
		 */
		public JSONObject toJson() throws JSONException {

			if (isEmpty()) {

				return null;

			} else {

				JSONArray subPredicates = new JSONArray();

				for (ComparisonPredicate cp : this) {

					subPredicates.put(cp.toJson());

				}

				JSONObject cp = new JSONObject();

				cp.put(JSON_SUB_PREDICATES, subPredicates);
				cp.put(JSON_TYPE, PREDICATE_TYPE_AND);

				JSONObject result = new JSONObject();

				result.put(JSON_COMPOUND_PREDICATE, cp);

				return result;

			}

		}

		/**
		 * Predicates are joined by a space, a smaller "and" label, and a space, all appended to
		 * the caller's builder.
		 */
		public void toCS(SpannableStringBuilder ssb, Context context) throws JSONException {

			for (int i = 0; i < this.size(); i++) {

				if (i != 0) {

					ssb.append(" ");

					CharSequence csand = context.getText(R.string.label_and);

					ssb.append(csand);

					ssb.setSpan(new RelativeSizeSpan(0.8f), ssb.length() - csand.length(), ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

					ssb.append(" ");

				}

				this.get(i).toCS(ssb, context);

			}

		}

	}

	/**
	 * One condition: a field name, an operator code and a right-hand value.
	 */
	public static class ComparisonPredicate {

		String mLeft; // field
		String mOperator; // operator
		String mRight; // fixed value
		/**
		 * In stored form this is the second value of a between pair. During editing it holds the
		 * unit flag, "0" for days and "1" for weeks.
		 */
		String mRightExtra;

		public String getLeft() {

			return mLeft;

		}

		/**
		 * Each setter returns whether the value changed, compared with Utils.equals, and stores
		 * the new value either way.
		 */
		public boolean setLeft(String left) {

			boolean update = !Utils.equals(mLeft, left);

			mLeft = left;

			return update;

		}

		public String getOperator() {

			return mOperator;

		}

		public boolean setOperator(String operator) {

			boolean update = !Utils.equals(mOperator, operator);

			mOperator = operator;

			return update;

		}

		public String getRight() {

			return mRight;

		}

		public boolean setRight(String right) {

			boolean update = !Utils.equals(mRight, right);

			mRight = right;

			return update;

		}

		public String getRightExtra() {

			return mRightExtra;

		}

		public boolean setRightExtra(String rightExtra) {

			boolean update = !Utils.equals(mRightExtra, rightExtra);

			mRightExtra = rightExtra;

			return update;

		}

		/**
		 * Any parse failure leaves left, operator and right null, and toJson then returns null for
		 * this predicate.
		 */
		public ComparisonPredicate(String data) {

			try {

				this.init(new JSONObject(data));

			} catch (Exception e) {

				mLeft = null;
				mOperator = null;
				mRight = null;

			}

		}

		public ComparisonPredicate(JSONObject o) throws JSONException {

			this.init(o);

		}

		/**
		 * An array rightExpr supplies mRight and mRightExtra from its first two entries, and an
		 * array shorter than two throws. A plain value fills only mRight.
		 */
		private void init(JSONObject json) throws JSONException {

			JSONObject cp = json.getJSONObject(JSON_COMPARISON_PREDICATE);

			mLeft = cp.getString(JSON_LEFT_EXPR);
			mOperator = cp.getString(JSON_OPERATOR);

			JSONArray rightArray = cp.optJSONArray(JSON_RIGHT_EXPR);

			if (rightArray == null) {

				mRight = cp.getString(JSON_RIGHT_EXPR);

			} else {

				mRight = rightArray.getString(0);
				mRightExtra = rightArray.getString(1);

			}

		}

		/**
		 * False for the not-set and today operators, which take no value from the user.
		 */
		public boolean isBinary() {

			return !OPERATOR_NOT_SET.equals(mOperator)
				&& !OPERATOR_TODAY.equals(mOperator)
				&& !OPERATOR_BEFORE_TODAY.equals(mOperator)
				&& !OPERATOR_ON_OR_BEFORE_TODAY.equals(mOperator)
				&& !OPERATOR_AFTER_TODAY.equals(mOperator)
				&& !OPERATOR_ON_OR_AFTER_TODAY.equals(mOperator);

		}

		public boolean isDate() {

			try {

				int index = getFieldIndex(mLeft);

				return FIELD_TYPES[index] == VALUE_TYPE_DATE;

			} catch (Exception e) { }

			return false;

		}

		/**
		 * True for the four operators that need a count and a day or week unit.
		 */
		public boolean isEditDateInterval() {

			try {

				return OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator)
					|| OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator)
					|| OPERATOR_IS_IN_EXACTLY.equals(mOperator)
					|| OPERATOR_WAS_EXACTLY.equals(mOperator);

			} catch (Exception e) { }

			return false;

		}

		public boolean isString() {

			try {

				int index = getFieldIndex(mLeft);

				return FIELD_TYPES[index] == VALUE_TYPE_STRING;

			} catch (Exception e) { }

			return false;

		}

		/**
		 * An empty value gives 0. Otherwise the date string is parsed.
		 */
		public long getRightAsDate() {

			return TextUtils.isEmpty(mRight) ? 0L : PIOUtils.stringToDate(mRight, true);

		}

		public void setRightAsDate(long value) {

			mRight = PIOUtils.dateToString(value, true);

		}

		/**
		 * Rewrites the stored form into editor form. A == with an empty value becomes not-set. A
		 * relative single value becomes a today operator or an exactly operator with a count and a
		 * unit flag. A relative between pair becomes a within operator. Absolute values are left
		 * alone.
		 */
		public void editStart() {

			if (OPERATOR_EQUAL.equals(mOperator) && TextUtils.isEmpty(mRight)) {

				mOperator = OPERATOR_NOT_SET;

			} else if (!TextUtils.isEmpty(mRight) && mRight.startsWith("{{")) {

				// An empty mRightExtra marks a single-value rule. A non-empty one marks a between
				// pair.
				if (TextUtils.isEmpty(mRightExtra)) {

					int days = Integer.parseInt(mRight.replaceAll("[^\\d]", ""));

					if (mRight.contains("-")) {

						days *= -1;

					}

					// Trace for "==" "{{-3wek}}": days is -3, so the operator becomes WAS_EXACTLY,
					// mRight "3" and mRightExtra "1".
					mRightExtra = mRight.contains("day") ? "0" : "1";

					if (days == 0) {

						if (OPERATOR_EQUAL.equals(mOperator)) {

							mOperator = OPERATOR_TODAY;

						} else if (OPERATOR_LESS.equals(mOperator)) {

							mOperator = OPERATOR_BEFORE_TODAY;

						} else if (OPERATOR_LE.equals(mOperator)) {

							mOperator = OPERATOR_ON_OR_BEFORE_TODAY;

						} else if (OPERATOR_GREATER.equals(mOperator)) {

							mOperator = OPERATOR_AFTER_TODAY;

						} else if (OPERATOR_GE.equals(mOperator)) {

							mOperator = OPERATOR_ON_OR_AFTER_TODAY;

						}

					} else {

						mRight = Math.abs(days) + "";

						if (days > 0) {

							mOperator = OPERATOR_IS_IN_EXACTLY;

						} else {

							mOperator = OPERATOR_WAS_EXACTLY;

						}

					}

				} else { // "between" with an interval

					if (mRight.contains("-")) {

						mOperator = OPERATOR_WAS_WITHIN_THE_LAST;
						mRightExtra = mRight.contains("day") ? "0" : "1";
						mRight = mRight.replaceAll("[^\\d]", "");

					} else {

						mOperator = OPERATOR_IS_WITHIN_THE_NEXT;
						mRight = mRightExtra.replaceAll("[^\\d]", "");
						mRightExtra = mRightExtra.contains("day") ? "0" : "1";

					}

				}

			}

		}

		/**
		 * Inverse of editStart, producing the stored form. For WAS_WITHIN_THE_LAST with mRight "2"
		 * and mRightExtra "0", the result is between with mRight "{{-2day}}" and mRightExtra
		 * "{{+0day}}".
		 */
		public void editFinish() {

			if (OPERATOR_NOT_SET.equals(mOperator)) {

				mOperator = OPERATOR_EQUAL;
				mRight = "";

			} else if (OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator)) {

				mOperator = OPERATOR_BETWEEN;
				// intervalToString reads mRight and mRightExtra, so it must run before either
				// field is replaced.
				mRight = intervalToString(-Integer.parseInt(mRight));
				mRightExtra = INTERVAL_TODAY;

			} else if (OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator)) {

				mOperator = OPERATOR_BETWEEN;
				// The right side is evaluated before assignment, so the unit flag is read before
				// mRightExtra becomes the interval. mRight is then set to today.
				mRightExtra = intervalToString(Integer.parseInt(mRight));
				mRight = INTERVAL_TODAY;

			} else if (OPERATOR_IS_IN_EXACTLY.equals(mOperator)) {

				mOperator = OPERATOR_EQUAL;
				// mRightExtra keeps its unit flag here. toJson writes mRightExtra only for
				// between, so the flag is not saved.
				mRight = intervalToString(Integer.parseInt(mRight));

			} else if (OPERATOR_WAS_EXACTLY.equals(mOperator)) {

				mOperator = OPERATOR_EQUAL;
				mRight = intervalToString(-Integer.parseInt(mRight));

			} else if (OPERATOR_TODAY.equals(mOperator)) {

				mOperator = OPERATOR_EQUAL;
				mRight = INTERVAL_TODAY;

			} else if (OPERATOR_BEFORE_TODAY.equals(mOperator)) {

				mOperator = OPERATOR_LESS;
				mRight = INTERVAL_TODAY;

			} else if (OPERATOR_ON_OR_BEFORE_TODAY.equals(mOperator)) {

				mOperator = OPERATOR_LE;
				mRight = INTERVAL_TODAY;

			} else if (OPERATOR_AFTER_TODAY.equals(mOperator)) {

				mOperator = OPERATOR_GREATER;
				mRight = INTERVAL_TODAY;

			} else if (OPERATOR_ON_OR_AFTER_TODAY.equals(mOperator)) {

				mOperator = OPERATOR_GE;
				mRight = INTERVAL_TODAY;

			}

		}

		/**
		 * Only the sign comes from v. The count is the current mRight text. For mRight "3",
		 * mRightExtra "1" and v -3, the result is "{{-3wek}}".
		 */
		private String intervalToString(int v) {

			return "{{" + (v >= 0 ? "+" : "-") + mRight + (mRightExtra.equals("0") ? "day" : "wek") + "}}";

		}

		/**
		 * Chooses the singular unit label when v is 1 and the plural otherwise. The unit comes
		 * from the mRightExtra flag.
		 */
		private String intervalToDisplayString(Context context, int v) {

			if (mRightExtra.equals("0")) {

				return v + " " + context.getString(v == 1 ? R.string.label_day : R.string.label_days);

			} else {

				return v + " " + context.getString(v == 1 ? R.string.label_week : R.string.label_weeks);

			}

		}

		/**
		 * An empty value (not set) is kept as is. A context or folder value is mapped from its
		 * server key to the local id. It returns false when the key is unknown, so the AND group
		 * drops the predicate. Other fields are unchanged.
		 */
		public boolean convertServerToDevice(BiMap<String, Long> ctx, BiMap<String, Long> fld) {

			if (TextUtils.isEmpty(mRight)) {

				return true;

			}

			if (ModelSmartGroup.FIELD_CONTEXT.equals(mLeft)) {

				if (!ctx.containsKey(mRight)) {

					return false;

				}

				mRight = String.valueOf(ctx.get(mRight));

			} else if (ModelSmartGroup.FIELD_PROJECT.equals(mLeft)) {

				if (!fld.containsKey(mRight)) {

					return false;

				}

				mRight = String.valueOf(fld.get(mRight));

			}

			return true;

		}

		/**
		 * The reverse mapping. Local id 0 becomes "" (none). A known id becomes its server key. An
		 * id with no key returns false.
		 */
		public boolean convertDeviceToServer(BiMap<String, Long> ctx, BiMap<String, Long> fld) {

			if (TextUtils.isEmpty(mRight)) {

				return true;

			}

			if (ModelSmartGroup.FIELD_CONTEXT.equals(mLeft)) {

				long cno = Long.parseLong(mRight);

				try {

					if (cno == 0) {

						mRight = "";

						return true;

					} else if (ctx.containsValue(cno)) {

						mRight = ctx.getKeyByValue(cno);

						return true;

					}

				} catch (Exception e) { }

				return false;

			} else if (ModelSmartGroup.FIELD_PROJECT.equals(mLeft)) {

				long fno = Long.parseLong(mRight);

				try {

					if (fno == 0) {

						mRight = "";

						return true;

					} else if (fld.containsValue(fno)) {

						mRight = fld.getKeyByValue(fno);

						return true;

					}

				} catch (Exception e) {	}

				return false;

			}

			return true;

		}

		/**
		 * Returns null if field, operator or value is missing. Only between with a second value is
		 * written as an array. Every other case writes the single value.
		 */
		public JSONObject toJson() throws JSONException {

			if (mLeft != null && mRight != null && mOperator != null) {

				JSONObject cp = new JSONObject();
				cp.put(JSON_LEFT_EXPR, mLeft);
				cp.put(JSON_OPERATOR, mOperator);

				if (!TextUtils.isEmpty(mRightExtra) && OPERATOR_BETWEEN.equals(mOperator)) {

					JSONArray rightArray = new JSONArray();
					rightArray.put(mRight);
					rightArray.put(mRightExtra);

					cp.put(JSON_RIGHT_EXPR, rightArray);

				} else {

					cp.put(JSON_RIGHT_EXPR, mRight);

				}

				JSONObject result = new JSONObject();
				result.put(JSON_COMPARISON_PREDICATE, cp);

				return result;

			}

			return null;

		}

		/**
		 * Any error is swallowed, so the text may be partial or empty.
		 */
		public CharSequence toCS(Context context) {

			SpannableStringBuilder ssb = new SpannableStringBuilder();

			try {

				toCS(ssb, context);

			} catch (Exception e) { }

			return ssb;

		}

		/**
		 * Returns null for a missing, empty or unknown field. Otherwise it returns the field's
		 * label.
		 */
		public CharSequence getDisplayLeft(Context context) {

			if (mLeft == null) {

				return null;

			} else {

				if (TextUtils.isEmpty(mLeft)) {

					return null;

				} else {

					try {

						int index = getFieldIndex(mLeft);

						return context.getString(FIELD_LABELS[index]);

					} catch (Exception e) { }

					return null;

				}

			}

		}

		/**
		 * Not-set uses the field's NULL_OPERATORS label, and between shows "is in". Other codes
		 * are looked up in OPERATOR_NAMES, and an unlisted code is returned as raw text. An
		 * unknown field returns null.
		 */
		public CharSequence getDisplayOperator(Context context) {

			if (mOperator == null) {

				return null;

			} else {

				try {

					int index = getFieldIndex(mLeft);

					if (mOperator.equals(OPERATOR_NOT_SET)) {

						return context.getString(NULL_OPERATORS[index]);

					} else if (mOperator.equals(OPERATOR_BETWEEN)) {

						return context.getString(R.string.label_sg_is_in);

					} else {

						for (Pair<String, Integer> p : OPERATOR_NAMES.get(index)) {

							if (p.first.equals(mOperator)) {

								return context.getString(p.second);

							}

						}

						return mOperator;

					}

				} catch (Exception e) { }

				return null;

			}

		}

		/**
		 * For interval operators, this fills in a default count of "1" and unit "0" (days) when
		 * they are empty. The fields are changed on this object, so editFinish later has values to
		 * parse. The displayed text is then, for example, "1 day".
		 */
		public CharSequence getEditDisplayRight(Context context) {

			if (OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator)
			 || OPERATOR_WAS_EXACTLY.equals(mOperator)) {

				if (TextUtils.isEmpty(mRight)) {

					mRight = "1";

				}

				if (TextUtils.isEmpty(mRightExtra)) {

					mRightExtra = "0";

				}

				return intervalToDisplayString(context, Integer.parseInt(mRight));

			} else if (OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator)
			 || OPERATOR_IS_IN_EXACTLY.equals(mOperator)) {

				if (TextUtils.isEmpty(mRight)) {

					mRight = "1";

				}

				if (TextUtils.isEmpty(mRightExtra)) {

					mRightExtra = "0";

				}

				return intervalToDisplayString(context, Integer.parseInt(mRight));

			} else {

				return getDisplayRight(context, mRight);

			}

		}

		/**
		 * Renders a value by field type. Strings are quoted. Dates show "today", a signed count
		 * with a unit, or a short date and time. Action and priority show their labels, and
		 * flagged shows yes or no. Folder and context show the title with an account icon. Any
		 * error returns null.
		 */
		@SuppressWarnings("deprecation")
		public CharSequence getDisplayRight(Context context, String right) {

			if (right == null) {

				return null;

			} else {

				try {

					int index = getFieldIndex(mLeft);

					switch (FIELD_TYPES[index]) {

						case ModelSmartGroup.VALUE_TYPE_STRING:

							return '\"' + right + '\"';

						case ModelSmartGroup.VALUE_TYPE_DATE:

							if (right.startsWith("{{")) {

								// A zero count shows the "today" label whatever the sign or unit.
								int days = Integer.parseInt(right.replaceAll("[^\\d]", ""));

								if (days == 0) {

									return context.getString(R.string.label_today);

								} else {

									SpannableStringBuilder ssb = new SpannableStringBuilder();

									// The sign comes from the presence of "+". "{{-2wek}}" renders
									// as "-2 weeks".
									if (right.contains("+")) {

										ssb.append("+");

									} else {

										ssb.append("-");

									}

									ssb.append(days + "");

									ssb.append(" ");

									if (right.contains("day")) {

										ssb.append(context.getText(days == 1 ? R.string.label_day : R.string.label_days));

									} else {

										ssb.append(context.getText(days == 1 ? R.string.label_week : R.string.label_weeks));

									}

									return ssb;

								}

							}

							long date = PIOUtils.stringToDate(right, true);

							return UtilsDate.dateToShortString(context, date) + " " + UtilsDate.dateToHoursMinutesStr(context, date);

						case ModelSmartGroup.VALUE_TYPE_NUMBER:

							switch (index) {

								case INDEX_ACTION:

									return context.getString(ModelTask.LABELS_ACTION[Integer.parseInt(right)]);

								case INDEX_PRIORITY:

									int priority = ModelPIOTask.priorityServerToDevice(Integer.parseInt(right));

									return context.getString(ModelTask.LABELS_IMPORTANCE[priority]);

							}

							return right;

						case ModelSmartGroup.VALUE_TYPE_BOOLEAN:

							try {

								return context.getString(Integer.parseInt(right) == 1 ? R.string.label_yes : R.string.label_no);

							} catch (Exception e) {

								return context.getString(R.string.label_no);

							}

						case VALUE_TYPE_FOLDER_UID:
						case VALUE_TYPE_CONTEXT_UID:

							// A uid of 0 shows "none". Any other uid is looked up by local id.
							long uid = Long.parseLong(right);

							if (uid == 0) {

								return context.getString(R.string.label_none);

							} else {

								ContentValues values = null;

								SpannableStringBuilder ssb = new SpannableStringBuilder();

								boolean isFolder = index == INDEX_PROJECT;

								ParcelableEntity pe = isFolder ?

									PIContractUtils.getFolder(

										context,

										new String[] {

											"_id",
											"folder_title",
											"account_type"

										},

										Long.parseLong(right)

									) :

									PIContractUtils.getContext(

										context,

										new String[] {

											"_id",
											"context_title",
											"account_type"

										},

										Long.parseLong(right)

									);

								values = pe.getEntityValues();

								ssb.append(values.getAsString(isFolder ? "folder_title" : "context_title"));

								ssb.append("  ");

								// DISPLAY: icon

								int iconSize = Utils.scale(context, 20.0f);

								// Account type 1 gets the first icon, and types 2 and 7 get the
								// second, drawn over the second trailing space. Any other type
								// keeps plain spaces.
								switch (values.getAsInteger("account_type")) {

									case 1:

										FilteredDrawable pidrawable = new FilteredDrawable(context, R.drawable.icon_pi_online);

										pidrawable.setBounds(0, 0, iconSize, iconSize);
										pidrawable.setAlpha(128);

										ssb.setSpan(new ImageSpan(pidrawable, ImageSpan.ALIGN_BOTTOM), ssb.length() - 1, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
										break;

									case 2:
									case 7:

										FilteredDrawable tddrawable = new FilteredDrawable(context, R.drawable.icon_toodledo);

										tddrawable.setBounds(0, 0, iconSize, iconSize);
										tddrawable.setAlpha(128);

										ssb.setSpan(new ImageSpan(tddrawable, ImageSpan.ALIGN_BOTTOM), ssb.length() - 1, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
										break;

								}

								return ssb;

							}

					}

					return right;

				} catch (Exception e) { }

				return null;

			}

		}

		/**
		 * Appends "field operator value" to the caller's builder. The field label and the value
		 * are bold in the theme's text colour. An empty value shows the field's not-set label
		 * instead of an operator.
		 */
		@SuppressWarnings("deprecation")
		public void toCS(SpannableStringBuilder ssb, Context context) throws JSONException {

			ThemePrefs t = ThemePrefs.getInstance(context);

			int index = getFieldIndex(mLeft);

			String field = context.getString(FIELD_LABELS[index]);
			ssb.append(field);

			ssb.setSpan(new StyleSpan(Typeface.BOLD), ssb.length() - field.length(), ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(t.getColor(ThemePrefs.COLOR_TEXT)), ssb.length() - field.length(), ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			ssb.append(" ");

			if (TextUtils.isEmpty(mRight)) {

				// not set

				ssb.append(context.getString(NULL_OPERATORS[index]));

			} else {

				// Between shows "is in". Other codes use their OPERATOR_NAMES label, or the raw
				// code when the code is not listed.
				if (mOperator.equals(OPERATOR_BETWEEN)) {

					ssb.append(context.getString(R.string.label_sg_is_in));

				} else {

					boolean added = false;

					for (Pair<String, Integer> p : OPERATOR_NAMES.get(index)) {

						if (p.first.equals(mOperator)) {

							ssb.append(context.getString(p.second));

							added = true;

							break;

						}

					}

					if (!added) {

						// nothing in the preset list

						ssb.append(mOperator);

					}

				}

				ssb.append(" ");

				// Marks where the value text starts, so the bold and colour spans cover only the
				// value.
				int mark = ssb.length();

				// A between pair renders as "{first, second}". A single value renders alone.
				if (TextUtils.isEmpty(mRightExtra) || !OPERATOR_BETWEEN.equals(mOperator)) {

					ssb.append(getDisplayRight(context, mRight));

				} else {

					ssb.append("{");
					ssb.append(getDisplayRight(context, mRight));
					ssb.append(", ");
					ssb.append(getDisplayRight(context, mRightExtra));
					ssb.append("}");

				}

				ssb.setSpan(new StyleSpan(Typeface.BOLD), mark, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(t.getColor(ThemePrefs.COLOR_TEXT)), mark, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			}


		}

	}

}
