/*
 * Models a smart-group filter rule stored as JSON: either a single comparison or a compound node
 * whose sub-predicates form an OR of AND groups of field comparisons. The three nested classes
 * parse that JSON into a PredicateOrList of PredicateAndLists of ComparisonPredicates, remap
 * context and folder values between server keys and device ids, serialize back, and render styled
 * display text. The static methods turn the same JSON into an SQL selection over local task
 * columns, going through getFilterSelection, formatField, formatOperator and formatValue, and they
 * supply the operator and value choices an editor offers. Parallel arrays indexed by field
 * position link JSON field names, column names, labels, value types and operator lists. A
 * comparison being edited is expected to get editStart before editing and editFinish after, which
 * convert between stored relative-date values and the editor-only operators.
 */
package com.gardaza.homewidgets.widget.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.sync.net.pio.model.ModelPIOTask;
import com.gardaza.homewidgets.widget.shared.PIOUtils;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelSmartGroup {

	/**
	 * Relative date meaning zero days from today; editFinish uses it as the fixed end of "within"
	 * ranges and as the value of every "today" operator.
	 */
	private static final String INTERVAL_TODAY = "{{+0day}}";
	
	/**
	 * JSON leftExpr names; each one's position in FIELDS equals its INDEX_ constant, and that
	 * position is the index every parallel array below is read with.
	 */
	public static final String FIELD_TITLE			= "title";
	public static final String FIELD_COMP_DATE		= "compDate";
	public static final String FIELD_START_DATE		= "startDate";
	public static final String FIELD_DUE_DATE		= "dueDate";
	public static final String FIELD_CREATED_DATE	= "createdDate";
	public static final String FIELD_ACTION			= "action";
	public static final String FIELD_PRIORITY		= "priority";
	public static final String FIELD_FLAGGED		= "flagged";
	public static final String FIELD_COMPLETE		= "complete";
	public static final String FIELD_PROJECT		= "project";
	public static final String FIELD_CONTEXT		= "context";
	
	public static final int INDEX_TITLE			= 0;
	public static final int INDEX_COMP_DATE		= 1;
	public static final int INDEX_START_DATE	= 2;
	public static final int INDEX_DUE_DATE		= 3;
	public static final int INDEX_CREATED_DATE	= 4;
	public static final int INDEX_ACTION		= 5;
	public static final int INDEX_PRIORITY		= 6;
	public static final int INDEX_FLAGGED		= 7;
	public static final int INDEX_COMPLETE		= 8;
	public static final int INDEX_PROJECT		= 9;
	public static final int INDEX_CONTEXT		= 10;
	
	/**
	 * Order must stay in step with LOCAL_FIELDS, FIELD_LABELS, FIELD_TYPES, NULL_OPERATORS and the
	 * keys of OPERATOR_NAMES, since getFieldIndex returns a position in this array and all of
	 * those are read at that same position.
	 */
	public static final String[] FIELDS = new String[] {
		FIELD_TITLE,
		FIELD_COMP_DATE,
		FIELD_START_DATE,
		FIELD_DUE_DATE,
		FIELD_CREATED_DATE,
		FIELD_ACTION,
		FIELD_PRIORITY,
		FIELD_FLAGGED,
		FIELD_COMPLETE,
		FIELD_PROJECT,
		FIELD_CONTEXT,
	};
	
	/**
	 * Local column names written into the SQL selection by formatField, one per entry of FIELDS at
	 * the same position.
	 */
	public static final String[] LOCAL_FIELDS = new String[] {
		"title",
		"completed",
		"startDate",
		"endDate",
		"createdDate",
		"action",
		"importance",
		"starred",
		"progress",
		"folderId",
		"contextId",
	};
	
	/**
	 * String resources shown as the bold field name in toCS and returned by getDisplayLeft.
	 */
	public static final int[] FIELD_LABELS = new int[] {
		R.string.label_sg_title,
		R.string.label_sg_completed_date,
		R.string.label_sg_start_date,
		R.string.label_sg_due_date,
		R.string.label_sg_created_date,
		R.string.label_sg_action,
		R.string.label_sg_importance,
		R.string.label_sg_starred,
		R.string.label_sg_progress,
		R.string.label_sg_folder,
		R.string.label_sg_context,
	};
	
	/**
	 * Value kinds that decide how formatValue writes a right-hand value into SQL and how
	 * getDisplayRight renders it.
	 */
	public static final int VALUE_TYPE_STRING		= 1;
	public static final int VALUE_TYPE_NUMBER		= 2;
	public static final int VALUE_TYPE_DATE			= 3;
	public static final int VALUE_TYPE_BOOLEAN		= 4;
	public static final int VALUE_TYPE_FOLDER_UID	= 5;
	public static final int VALUE_TYPE_CONTEXT_UID	= 6;
	
	/**
	 * One type per field position; for example position 8 (complete) is a number, so its value
	 * goes through formatNumber rather than being quoted.
	 */
	public static final int[] FIELD_TYPES = new int[] {
		VALUE_TYPE_STRING,
		VALUE_TYPE_DATE,
		VALUE_TYPE_DATE,
		VALUE_TYPE_DATE,
		VALUE_TYPE_DATE,
		VALUE_TYPE_NUMBER,
		VALUE_TYPE_NUMBER,
		VALUE_TYPE_BOOLEAN,
		VALUE_TYPE_NUMBER,
		VALUE_TYPE_FOLDER_UID,
		VALUE_TYPE_CONTEXT_UID,
	};
	
	/**
	 * Operators that can appear in stored JSON and that formatOperator translates to SQL.
	 */
	public static final String OPERATOR_EQUAL					= "==";
	public static final String OPERATOR_NE						= "!=";
	public static final String OPERATOR_GREATER					= ">";
	public static final String OPERATOR_LESS					= "<";
	public static final String OPERATOR_LE						= "<=";
	public static final String OPERATOR_GE						= ">=";
	public static final String OPERATOR_MATCHES					= "matches";
	public static final String OPERATOR_LIKE					= "like";
	public static final String OPERATOR_BETWEEN					= "between";
	
	/**
	 * String match operators; each becomes LIKE, and formatValue adds a leading %, a trailing % or
	 * both depending on which one is used.
	 */
	public static final String OPERATOR_CONTAINS				= "[=...=]";
	public static final String OPERATOR_BEGINS					= "[=";
	public static final String OPERATOR_ENDS					= "=]";
	public static final String OPERATOR_IN						= "in";
	
	/**
	 * Editor-only operators: editStart produces them from stored relative dates and editFinish
	 * turns them back into ==, <, <=, >, >= or between before saving, and formatOperator rejects
	 * them.
	 */
	public static final String OPERATOR_WAS_WITHIN_THE_LAST		= "between-";
	public static final String OPERATOR_IS_WITHIN_THE_NEXT		= "between+";
	public static final String OPERATOR_WAS_EXACTLY				= "==-";
	public static final String OPERATOR_IS_IN_EXACTLY			= "==+";
	public static final String OPERATOR_NOT_SET					= "==0";
	public static final String OPERATOR_TODAY					= "=={{0day}}";
	public static final String OPERATOR_BEFORE_TODAY			= "<{{0day}}";
	public static final String OPERATOR_ON_OR_BEFORE_TODAY		= "<={{0day}}";
	public static final String OPERATOR_AFTER_TODAY				= ">{{0day}}";
	public static final String OPERATOR_ON_OR_AFTER_TODAY		= ">={{0day}}";
	
	/**
	 * Operator choices per field position, each pairing an operator with its label; used for
	 * editor choices and to turn a stored operator into display text.
	 */
	public static final SparseArray<List<Pair<String, Integer>>> OPERATOR_NAMES = new SparseArray<List<Pair<String, Integer>>>();
	static {
		OPERATOR_NAMES.put(0, Arrays.asList(new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
											new Pair<String, Integer>(OPERATOR_BEGINS, R.string.label_sg_begins),
											new Pair<String, Integer>(OPERATOR_ENDS, R.string.label_sg_ends),
											new Pair<String, Integer>(OPERATOR_CONTAINS, R.string.label_sg_contains)));
		
		// The four date fields share one list, so a label change here affects completed, start,
		// due and created dates alike.
		List<Pair<String, Integer>> dateOperators = Arrays.asList(new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_on),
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
												new Pair<String, Integer>(OPERATOR_GE, R.string.label_sg_is_on_or_after));
		OPERATOR_NAMES.put(1, dateOperators);
		OPERATOR_NAMES.put(2, dateOperators);
		OPERATOR_NAMES.put(3, dateOperators);
		OPERATOR_NAMES.put(4, dateOperators);
		
		// Plain equality choices shared by action, flagged, folder and context.
		List<Pair<String, Integer>> equalityOperators = Arrays.asList(new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
				new Pair<String, Integer>(OPERATOR_NE, R.string.label_sg_is_not_equal));
		OPERATOR_NAMES.put(5, equalityOperators);
		
		OPERATOR_NAMES.put(6, Arrays.asList(new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
				new Pair<String, Integer>(OPERATOR_NE, R.string.label_sg_is_not_equal),
				new Pair<String, Integer>(OPERATOR_GREATER, R.string.label_sg_is_more_important),
				new Pair<String, Integer>(OPERATOR_LESS, R.string.label_sg_is_less_important)));
		
		OPERATOR_NAMES.put(7, equalityOperators);
		
		OPERATOR_NAMES.put(8, Arrays.asList(new Pair<String, Integer>(OPERATOR_EQUAL, R.string.label_sg_is_equal),
				new Pair<String, Integer>(OPERATOR_LESS, R.string.label_sg_is_less),
				new Pair<String, Integer>(OPERATOR_LE, R.string.label_sg_is_less_or_equal),
				new Pair<String, Integer>(OPERATOR_GREATER, R.string.label_sg_is_greater),
				new Pair<String, Integer>(OPERATOR_GE, R.string.label_sg_is_greater_or_equal)));
		OPERATOR_NAMES.put(9, equalityOperators);
		OPERATOR_NAMES.put(10, equalityOperators);
	}
	/**
	 * A non-zero entry is the "not set" label offered for that field position; zero means
	 * getPossibleOperators adds no not-set choice for that field.
	 */
	public static final int[] NULL_OPERATORS = {
		0, R.string.label_sg_is_not_set, R.string.label_sg_is_not_set, R.string.label_sg_is_not_set, 0,
		R.string.label_sg_is_not_set, 0, 0, 0, R.string.label_sg_is_not_set, R.string.label_sg_is_not_set,
	};
	
	
	public static final String PREDICATE_TYPE_AND	= "AND";
	public static final String PREDICATE_TYPE_OR	= "OR";
	
	/**
	 * Token written into date SQL in place of today's date followed by a signed day offset;
	 * nothing in this class replaces it.
	 */
	public static final String JD_TODAY = "%JD_TODAY%";

	
	/**
	 * JSON keys: a compound node is {compoundPredicate:{type, subPredicates}} and a leaf is
	 * {comparisonPredicate:{leftExpr, operator, rightExpr}}.
	 */
	public static final String JSON_COMPOUND_PREDICATE		= "compoundPredicate";
	public static final String JSON_TYPE					= "type";
	public static final String JSON_SUB_PREDICATES			= "subPredicates";
	public static final String JSON_COMPARISON_PREDICATE	= "comparisonPredicate";
	public static final String JSON_LEFT_EXPR				= "leftExpr";
	public static final String JSON_OPERATOR				= "operator";
	public static final String JSON_RIGHT_EXPR				= "rightExpr";
	
	/**
	 * Top of the parsed rule; its entries are alternatives joined by OR, and each entry is an AND
	 * group.
	 */
	public static class PredicateOrList extends ArrayList<PredicateAndList> {
		public PredicateOrList() {
			
		}
		/**
		 * Reads only compound JSON: a top-level AND becomes one group, and otherwise each
		 * sub-predicate must itself be an AND compound, because a leaf or an OR child makes
		 * PredicateAndList throw JSONException.
		 */
		public PredicateOrList(JSONObject jObj) throws JSONException {
			JSONObject comp = jObj.getJSONObject(JSON_COMPOUND_PREDICATE);
			
			// A top-level AND is the form toJson writes for a one-group list, so the two
			// round-trip.
			if( comp.getString(JSON_TYPE).equals(PREDICATE_TYPE_AND) ) {
				add(new PredicateAndList(jObj));
			} else {
				JSONArray children = comp.getJSONArray(JSON_SUB_PREDICATES);
				for (int i=0; i<children.length(); i++) {
					JSONObject child = children.getJSONObject(i);
					add(new PredicateAndList(child));
				}
			}
		}
		
		/**
		 * Remaps every group in place; comparisons whose context or folder has no device id are
		 * dropped inside each group.
		 */
		public void convertServerToDevice(BiMap<String, Long> deviceContexts, BiMap<String, Long> deviceFolders)
		{
			for(PredicateAndList predicates : this) {
				// missing items will be deleted
				predicates.convertServerToDevice(deviceContexts, deviceFolders);
			}
		}

		public void convertDeviceToServer(BiMap<String, Long> serverContexts, BiMap<String, Long> serverFolders)
		{
			for(PredicateAndList predicates : this) {
				predicates.convertDeviceToServer(serverContexts, serverFolders);
			}
		}
		
		/**
		 * Returns null for an empty list, the bare AND object for one group (no OR wrapper), and
		 * an OR compound otherwise; any failure while building also yields null.
		 */
		public JSONObject toJson() {
			JSONObject obj = null;
			try {
				if( size() == 0 ) {
					return null;
				} else if( size() == 1 ) {
					return get(0).toJson();
				} else {
					JSONArray children = new JSONArray();
					for(PredicateAndList predAndList : this) {
						children.put(predAndList.toJson());
					}
					JSONObject comp = new JSONObject();
					comp.put(JSON_SUB_PREDICATES, children);
					comp.put(JSON_TYPE, PREDICATE_TYPE_OR);
					
					obj = new JSONObject();
					obj.put(JSON_COMPOUND_PREDICATE, comp);
				}
			} catch(Exception e) {
				obj = null;
			}
			
			return obj;
		}
		
		/**
		 * Joins the groups' text with the localized "or" on its own line, shown at 0.8 relative
		 * size.
		 */
		public CharSequence toCS(Context context) throws JSONException {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			for(int i=0; i<size(); i++) {
				if( i != 0 ) {
					sb.append("\n");
					CharSequence orText = context.getText(R.string.label_or);
					sb.append(orText);
					// The span covers only the just-appended "or" text, found by measuring back
					// from the current end of the builder.
					sb.setSpan(new RelativeSizeSpan(0.8f), sb.length() - orText.length(), sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					sb.append("\n");
				}
				get(i).toCS(sb, context);
			}
			return sb;
		}
	}
	
	/**
	 * One AND group; every comparison in it must hold.
	 */
	public static class PredicateAndList extends ArrayList<ComparisonPredicate> {
		public PredicateAndList() {
			
		}
		/**
		 * Accepts a compound whose type is anything but OR, so an AND node is read even if its
		 * type string is in another case; every sub-predicate must be a comparisonPredicate leaf
		 * or ComparisonPredicate throws.
		 */
		public PredicateAndList(JSONObject jObj) throws JSONException {
			JSONObject comp = jObj.getJSONObject(JSON_COMPOUND_PREDICATE);
			
			if( comp.getString(JSON_TYPE).equals(PREDICATE_TYPE_OR) ) {
				throw new JSONException("AND predicate type expected");
			}
			
			JSONArray children = comp.getJSONArray(JSON_SUB_PREDICATES);
			for (int i=0; i<children.length(); i++) {
				JSONObject child = children.getJSONObject(i);
				
				add(new ComparisonPredicate(child));
			}
		}
		
		public void convertServerToDevice(BiMap<String, Long> deviceContexts, BiMap<String, Long> deviceFolders)
		{
			// Walks from the end so that remove(i) does not shift the positions still to be
			// visited.
			for (int i=size()-1; i>=0; i--) {
				ComparisonPredicate p = get(i);
				// missing items will be deleted
				if( !p.convertServerToDevice(deviceContexts, deviceFolders) ) {
					remove(i);
				}
			}
		}

		public void convertDeviceToServer(BiMap<String, Long> serverContexts, BiMap<String, Long> serverFolders)
		{
			for (int i=size()-1; i>=0; i--) {
				ComparisonPredicate p = get(i);
				// missing items will be deleted
				if( !p.convertDeviceToServer(serverContexts, serverFolders) ) {
					remove(i);
				}
			}
		}

		/**
		 * Returns null for an empty group; otherwise wraps each comparison's JSON in an AND
		 * compound.
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject obj = null;
			if( isEmpty() ) {
				return null;
			} else {
				JSONArray children = new JSONArray();
				for(ComparisonPredicate pred : this) {
					children.put(pred.toJson());
				}
				JSONObject comp = new JSONObject();
				comp.put(JSON_SUB_PREDICATES, children);
				comp.put(JSON_TYPE, PREDICATE_TYPE_AND);
				
				obj = new JSONObject();
				obj.put(JSON_COMPOUND_PREDICATE, comp);
			}
			return obj;
		}
		
		/**
		 * Appends each comparison's text, separated by a smaller localized "and", to the caller's
		 * builder.
		 */
		public void toCS(SpannableStringBuilder sb, Context context) throws JSONException {
			for(int i=0; i<size(); i++) {
				if( i != 0 ) {
					sb.append(" ");
					CharSequence andText = context.getText(R.string.label_and);
					sb.append(andText);
					sb.setSpan(new RelativeSizeSpan(0.8f), sb.length() - andText.length(), sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					sb.append(" ");
				}
				get(i).toCS(sb, context);
			}
		}
	}
	
	/**
	 * One field/operator/value comparison; mRightExtra is set only when the right side is a
	 * two-value range or, during editing, holds the unit flag "0" for days or "1" for weeks.
	 */
	public static class ComparisonPredicate {
		String mLeft, mOperator, mRight, mRightExtra;
		
		/**
		 * If the text is not valid comparison JSON, left, operator and right are nulled, so toJson
		 * later returns null for this predicate.
		 */
		public ComparisonPredicate(String params) {
			try {
				init(new JSONObject(params));
			} catch (Exception e) {
				mLeft = null;
				mOperator = null;
				mRight = null;
			}
		}
		
		public String getLeft() {
			return mLeft;
		}
		
		/**
		 * Each setter returns whether the new value differs from the old one, compared with
		 * Utils.equals, so callers can track unsaved changes.
		 */
		public boolean setLeft(String value) {
			boolean modified = !Utils.equals(mLeft, value);
			mLeft = value;
			return modified;
		}

		public String getOperator() {
			return mOperator;
		}
		
		public boolean setOperator(String value) {
			boolean modified = !Utils.equals(mOperator, value);
			mOperator = value;
			return modified;
		}

		public String getRight() {
			return mRight;
		}
		
		public boolean setRight(String value) {
			boolean modified = !Utils.equals(mRight, value);
			mRight = value;
			return modified;
		}
		
		public String getRightExtra() {
			return mRightExtra;
		}
		
		public boolean setRightExtra(String value) {
			boolean modified = !Utils.equals(mRightExtra, value);
			mRightExtra = value;
			return modified;
		}
		
		public ComparisonPredicate(JSONObject jData) 
				throws JSONException
		{
			init(jData);
		}
		
		/**
		 * Requires comparisonPredicate with leftExpr and operator; getString throws JSONException
		 * when either is missing.
		 */
		private void init(JSONObject jData) 
				throws JSONException 
		{
			JSONObject compPred = jData.getJSONObject(JSON_COMPARISON_PREDICATE);
			
			mLeft = compPred.getString(JSON_LEFT_EXPR);
			mOperator = compPred.getString(JSON_OPERATOR);
			
			// A rightExpr array is a range: the first element goes to mRight and the second to
			// mRightExtra, and an array shorter than two throws.
			JSONArray rightArray = compPred.optJSONArray(JSON_RIGHT_EXPR);
			if( rightArray == null) {
				// not right expr array
				mRight = compPred.getString(JSON_RIGHT_EXPR);
			} else {
				mRight = rightArray.getString(0);
				mRightExtra = rightArray.getString(1);
			}
		}
		
		/**
		 * False for the not-set and today operators, whose right-hand value is implied and filled
		 * in by editFinish, so an editor need not ask for one.
		 */
		public boolean isBinary() {
			return !(OPERATOR_NOT_SET.equals(mOperator) || OPERATOR_TODAY.equals(mOperator) || OPERATOR_BEFORE_TODAY.equals(mOperator) || OPERATOR_ON_OR_BEFORE_TODAY.equals(mOperator)
					|| OPERATOR_AFTER_TODAY.equals(mOperator) || OPERATOR_ON_OR_AFTER_TODAY.equals(mOperator)
					);
		}
		
		/**
		 * An unknown field makes getFieldIndex throw, which is swallowed so the result is false;
		 * isString follows the same pattern.
		 */
		public boolean isDate()
		{
			boolean result = false;
			try {
				int index = getFieldIndex(mLeft);
				if ( FIELD_TYPES[index] == VALUE_TYPE_DATE )
				{
					result = true;
				}
			} catch (Exception e) {
			}
			return result;
		}
		
		/**
		 * True for the four editor operators whose value is a count plus a day/week unit.
		 */
		public boolean isEditDateInterval()
		{
			boolean result = false;
			try {
				if (   OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator)
					|| OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator)
					|| OPERATOR_IS_IN_EXACTLY.equals(mOperator)
					|| OPERATOR_WAS_EXACTLY.equals(mOperator))
				{
					result = true;
				}
			} catch (Exception e) {
			}
			return result;
		}

		
		public boolean isString()
		{
			boolean result = false;
			try {
				int index = getFieldIndex(mLeft);
				if ( FIELD_TYPES[index] == VALUE_TYPE_STRING )
				{
					result = true;
				}
			} catch (Exception e) {
			}
			return result;
		}
		
		/**
		 * An empty value means no date and returns 0; otherwise the stored string is parsed by
		 * PIOUtils.stringToDate.
		 */
		public long getRightAsDate()
		{
			if (TextUtils.isEmpty(mRight))
				return 0;
			return PIOUtils.stringToDate(mRight, true);
		}
		
		public void setRightAsDate(long time)
		{
			mRight = PIOUtils.dateToString(time, true);
		}
		
		/**
		 * Converts the stored form into editor form: an empty == becomes not-set, and "{{...}}"
		 * relative dates become within/exactly/today operators with mRight holding a plain count
		 * and mRightExtra the unit flag.
		 */
		public void editStart()
		{
			// An == with an empty value is how editFinish stores not-set, so this reverses it.
			if ( OPERATOR_EQUAL.equals(mOperator) && TextUtils.isEmpty(mRight) )
			{
				mOperator = OPERATOR_NOT_SET;
			}
			else if (!TextUtils.isEmpty(mRight) && mRight.startsWith("{{"))
			{
				if ( !TextUtils.isEmpty(mRightExtra))
				{
					// A range whose start is negative, such as mRight "{{-7day}}" and mRightExtra
					// "{{+0day}}", becomes was-within with mRight "7" and unit "0"; the unit is
					// read before mRight is stripped of everything but digits.
					if ( mRight.contains("-"))
					{
						mOperator = OPERATOR_WAS_WITHIN_THE_LAST;
						mRightExtra = mRight.contains("day") ? "0" : "1";
						mRight = mRight.replaceAll("[^\\d]", "");
					}
					else
					{
						// A forward range such as "{{+0day}}" to "{{+2wek}}" becomes is-within
						// with mRight "2" and unit "1"; mRight is copied from mRightExtra before
						// mRightExtra is overwritten with the unit.
						mOperator = OPERATOR_IS_WITHIN_THE_NEXT;
						mRight = mRightExtra.replaceAll("[^\\d]", "");
						mRightExtra = mRightExtra.contains("day") ? "0" : "1";
					}
				}
				else
				{
					// Keeps only digits and applies the sign separately, so "{{-3day}}" gives -3;
					// a value with no digits makes parseInt throw out of this method.
					int value = Integer.parseInt(mRight.replaceAll("[^\\d]", ""));
					if (mRight.contains("-"))
						value *= -1;
					mRightExtra = mRight.contains("day") ? "0" : "1"; 
					// A zero offset maps the comparison operator to its today form and leaves
					// mRight as the relative string; an operator without a today form, such as !=,
					// stays unchanged.
					if (value == 0)
					{
						if (OPERATOR_EQUAL.equals(mOperator))
							mOperator = OPERATOR_TODAY;
						else if (OPERATOR_LESS.equals(mOperator))
							mOperator = OPERATOR_BEFORE_TODAY;
						else if (OPERATOR_LE.equals(mOperator))
							mOperator = OPERATOR_ON_OR_BEFORE_TODAY;
						else if (OPERATOR_GREATER.equals(mOperator))
							mOperator = OPERATOR_AFTER_TODAY;
						else if (OPERATOR_GE.equals(mOperator))
							mOperator = OPERATOR_ON_OR_AFTER_TODAY;
					}
					else
					{
						// For example "{{+3day}}" with == becomes is-in-exactly with mRight "3";
						// "{{-3day}}" becomes was-exactly with mRight "3".
						mRight = "" + Math.abs(value);
						if (value > 0)
							mOperator = OPERATOR_IS_IN_EXACTLY;
						else
							mOperator = OPERATOR_WAS_EXACTLY;
					}
				}
			}
		}
		
		/**
		 * Reverses editStart before saving, turning editor operators back into stored operators
		 * and relative "{{...}}" values; mRight must hold a parsable integer for the interval
		 * cases.
		 */
		public void editFinish()
		{
			if ( OPERATOR_NOT_SET.equals(mOperator) )
			{
				mOperator = OPERATOR_EQUAL;
				mRight = "";
			}
			else if ( OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator) )
			{
				// Was-within 7 days becomes a between range from "{{-7day}}" to today.
				mOperator = OPERATOR_BETWEEN;
				int value = Integer.parseInt(mRight);
				mRight = intervalToString(-value);
				mRightExtra = INTERVAL_TODAY;
			}
			else if ( OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator) )
			{
				// Is-within 2 weeks becomes a between range from today to "{{+2wek}}".
				mOperator = OPERATOR_BETWEEN;
				int value = Integer.parseInt(mRight);
				mRightExtra = intervalToString(value);
				mRight = INTERVAL_TODAY;
			}
			else if ( OPERATOR_IS_IN_EXACTLY.equals(mOperator) )
			{
				// Is-in-exactly 3 days stores == "{{+3day}}"; was-exactly stores the same with a
				// minus sign.
				mOperator = OPERATOR_EQUAL;
				int value = Integer.parseInt(mRight);
				mRight = intervalToString(value);
			}
			else if ( OPERATOR_WAS_EXACTLY.equals(mOperator) )
			{
				mOperator = OPERATOR_EQUAL;
				int value = Integer.parseInt(mRight);
				mRight = intervalToString(-value);
			}
			else if ( OPERATOR_TODAY.equals(mOperator) )
			{
				mOperator = OPERATOR_EQUAL;
				mRight = INTERVAL_TODAY;
			}
			else if ( OPERATOR_BEFORE_TODAY.equals(mOperator) )
			{
				mOperator = OPERATOR_LESS;
				mRight = INTERVAL_TODAY;
			}
			else if ( OPERATOR_ON_OR_BEFORE_TODAY.equals(mOperator) )
			{
				mOperator = OPERATOR_LE;
				mRight = INTERVAL_TODAY;
			}
			else if ( OPERATOR_AFTER_TODAY.equals(mOperator) )
			{
				mOperator = OPERATOR_GREATER;
				mRight = INTERVAL_TODAY;
			}
			else if ( OPERATOR_ON_OR_AFTER_TODAY.equals(mOperator) )
			{
				mOperator = OPERATOR_GE;
				mRight = INTERVAL_TODAY;
			}
		}
		
		/**
		 * Takes only the sign from value; the digits come from mRight and the unit from
		 * mRightExtra ("0" gives day, anything else wek), so mRight must still hold the count when
		 * this runs.
		 */
		private String intervalToString(int value)
		{
			StringBuilder result = new StringBuilder();
			result.append("{{").append(value >= 0 ? "+" : "-").append(mRight).append(mRightExtra.equals("0") ? "day" : "wek").append("}}");
			return result.toString();
		}
		
		/**
		 * Picks the singular label only for exactly 1, such as "1 day" versus "2 days".
		 */
		private String intervalToDisplayString(Context context, int value)
		{
			if ( mRightExtra.equals("0") ) {
				return "" + value + " " + context.getString(value == 1 ? R.string.label_day : R.string.label_days);
			} else {
				return "" + value + " " + context.getString(value == 1 ? R.string.label_week : R.string.label_weeks);
			}
		}
		
		/**
		 * Replaces a server key in a context or project comparison with the device id from the
		 * map; it returns false when the key is absent so the enclosing group removes this
		 * comparison, while other fields and empty values pass unchanged.
		 */
		public boolean convertServerToDevice(BiMap<String, Long> deviceContexts, BiMap<String, Long> deviceFolders)
		{
			if ( TextUtils.isEmpty(mRight) )
				return true;
			if ( FIELD_CONTEXT.equals(mLeft) ) {
				if ( !deviceContexts.containsKey(mRight) )
					return false;
				mRight = String.valueOf(deviceContexts.get(mRight));
			} else if ( FIELD_PROJECT.equals(mLeft) ) {
				if ( !deviceFolders.containsKey(mRight) )
					return false;
				mRight = String.valueOf(deviceFolders.get(mRight));
			}
			return true;
		}
		
		/**
		 * The reverse of convertServerToDevice: looks up the server key for a numeric device id,
		 * and returns false when no key maps to that id.
		 */
		public boolean convertDeviceToServer(BiMap<String, Long> serverContexts, BiMap<String, Long> serverFolders)
		{
			if ( TextUtils.isEmpty(mRight) )
				return true;
			if ( FIELD_CONTEXT.equals(mLeft) ) {
				// The id is parsed before the try, so a non-numeric value throws
				// NumberFormatException to the caller instead of returning false.
				long id = Long.parseLong(mRight);
				try {
					if ( !serverContexts.containsValue(id) )
						return false;
					mRight = serverContexts.getKeyByValue(id);
				} catch (Exception e) {
					return false;
				}
			} else if ( FIELD_PROJECT.equals(mLeft) ) {
				long id = Long.parseLong(mRight);
				try {
					if ( !serverFolders.containsValue(id) )
						return false;
					mRight = serverFolders.getKeyByValue(id);
				} catch (Exception e) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Returns null if left, operator or right is missing, as after a failed string parse.
		 */
		public JSONObject toJson() throws JSONException {
			if( mLeft == null || mRight == null || mOperator == null ) {
				return null;
			} else {						
				JSONObject comp = new JSONObject();
				comp.put(JSON_LEFT_EXPR, mLeft);
				comp.put(JSON_OPERATOR, mOperator);
				// The array form is written only for between with a second value, matching what
				// init reads back.
				if(TextUtils.isEmpty(mRightExtra) || !OPERATOR_BETWEEN.equals(mOperator))
					comp.put(JSON_RIGHT_EXPR, mRight);
				else {
					JSONArray rightExpr = new JSONArray();
					rightExpr.put(mRight);
					rightExpr.put(mRightExtra);
					comp.put(JSON_RIGHT_EXPR, rightExpr);
				}
				
				JSONObject obj = new JSONObject();
				obj.put(JSON_COMPARISON_PREDICATE, comp);
				
				return obj;
			}
		}
		
		/**
		 * Swallows any failure, leaving whatever text was appended before it, so an unknown field
		 * yields empty or partial text.
		 */
		public CharSequence toCS(Context context) {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			
			try {
				toCS(sb, context);
			} catch(Exception e) {
			}
			
			return sb;
		}
		
		/**
		 * Returns null for a missing or unknown field, and otherwise the field's label.
		 */
		public CharSequence getDisplayLeft(Context context) {
			if( mLeft == null ) {
				return null;
			}
			if( TextUtils.isEmpty(mLeft) ) {
				return null;
			}
			
			try {
				int index = getFieldIndex(mLeft);
				
				return context.getString(FIELD_LABELS[index]);
			} catch(Exception e) {
				return null;
			}
		}
		
		/**
		 * Not-set uses the field's NULL_OPERATORS label and between a fixed "is in" label; other
		 * operators use their OPERATOR_NAMES label, falling back to the raw operator string when
		 * the field's list has no match.
		 */
		public CharSequence getDisplayOperator(Context context) {
			if( mOperator == null ) {
				return null;
			}
			
			try {
				int index = getFieldIndex(mLeft);
				
				if(mOperator.equals(OPERATOR_NOT_SET)) {
					return context.getString(NULL_OPERATORS[index]);
				} else if( mOperator.equals(OPERATOR_BETWEEN) ) {
					return context.getString(R.string.label_sg_is_in);
				} else {
					List<Pair<String, Integer>> options = OPERATOR_NAMES.get(index);
					for(Pair<String, Integer> option : options) {
						if( option.first.equals(mOperator) ) {
							return context.getString(option.second);
						}
					}
					return mOperator;
				}
			} catch(Exception e) {
				return null;
			}
		}
		
		/**
		 * For interval operators it shows a count with its unit, defaulting an empty count to "1"
		 * and an empty unit to "0" (days) and writing those defaults into the fields; everything
		 * else uses getDisplayRight.
		 */
		public CharSequence getEditDisplayRight(Context context)
		{
			if ( OPERATOR_WAS_WITHIN_THE_LAST.equals(mOperator) || OPERATOR_WAS_EXACTLY.equals(mOperator) )
			{
				if (TextUtils.isEmpty(mRight))
					mRight = "1";
				if (TextUtils.isEmpty(mRightExtra))
					mRightExtra = "0";
				return intervalToDisplayString(context, Integer.parseInt(mRight));
			}
			else if ( OPERATOR_IS_WITHIN_THE_NEXT.equals(mOperator) || OPERATOR_IS_IN_EXACTLY.equals(mOperator) )
			{
				if (TextUtils.isEmpty(mRight))
					mRight = "1";
				if (TextUtils.isEmpty(mRightExtra))
					mRightExtra = "0";
				return intervalToDisplayString(context, Integer.parseInt(mRight));
			}

			return getDisplayRight(context, mRight);
		}
		
		/**
		 * Renders value according to the field's type; any failure, including an unknown field,
		 * returns null.
		 */
		public CharSequence getDisplayRight(Context context, String value) {
			if( value == null ) {
				return null;
			}
			
			try {
				int index = getFieldIndex(mLeft);
				
				switch(FIELD_TYPES[index]) {
				case VALUE_TYPE_STRING: 
					return "\"" + value + "\"";
				case VALUE_TYPE_BOOLEAN:
					// Only "1" shows as yes; "0", any other number or an unparsable value shows as
					// no.
					try {
						return context.getString(Integer.parseInt(value) == 1 ? R.string.label_yes : R.string.label_no);
					} catch(Exception e) {}
					return context.getString(R.string.label_no);
				case VALUE_TYPE_NUMBER:
					// Action values index ModelTask.LABELS_ACTION directly, while priority values
					// are first converted by ModelPIOTask.priorityServerToDevice; other numbers
					// such as progress fall through to the raw value.
					switch(index) {
					case 5:
						// action
						return context.getString(ModelTask.LABELS_ACTION[Integer.parseInt(value)]);
					case 6:
						// priority
						int priority = ModelPIOTask.priorityServerToDevice(Integer.parseInt(value));
						return context.getString(ModelTask.LABELS_IMPORTANCE[priority]);
					default:
						break;
					}
					break;
				case VALUE_TYPE_DATE:
					// A relative date such as "{{+2wek}}" shows as "+2 weeks", and any zero offset
					// shows as today.
					if (value.startsWith("{{"))
					{
						int days = Integer.parseInt(value.replaceAll("[^\\d]", ""));
						if (days == 0)
						{
							return context.getString(R.string.label_today);
						}
						else
						{
							SpannableStringBuilder sb = new SpannableStringBuilder();
							if (value.contains("+"))
								sb.append("+");
							else
								sb.append("-");
							sb.append("" + days);
							sb.append(" ");
							if (value.contains("day"))
								sb.append(context.getText(days == 1 ? R.string.label_day : R.string.label_days));
							else
								sb.append(context.getText(days == 1 ? R.string.label_week : R.string.label_weeks));
							return sb;
						}
					}
					else
					{
						// An absolute date shows as a short date followed by hours and minutes.
						long date = PIOUtils.stringToDate(value, true);
						return UtilsDate.dateToShortString(context, date) + " " + UtilsDate.dateToHoursMinutesStr(context, date);
					}
				// Context and folder values render as empty text, so the raw id is not shown.
				case VALUE_TYPE_CONTEXT_UID:
				case VALUE_TYPE_FOLDER_UID:
					return new SpannableStringBuilder();
				}
				
				return value;
			} catch(Exception e) {
				return null;
			}
		}
		
		/**
		 * Appends the bold field label, then either the field's not-set label when the value is
		 * empty or the operator label and the bold value; a range shows as "{start, end}".
		 */
		public void toCS(SpannableStringBuilder sb, Context context) throws JSONException {
			int index = getFieldIndex(mLeft);
			
			// field name
			String field = context.getString(FIELD_LABELS[index]);
			sb.append(field);
			sb.setSpan(new StyleSpan(Typeface.BOLD), sb.length() - field.length(), sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			
			sb.append(" ");
			
			// An empty value is shown as not set regardless of the stored operator.
			if( TextUtils.isEmpty(mRight) ) {
				sb.append(context.getString(NULL_OPERATORS[index]));
			} else {
				boolean operatorDisplayed = false;
				if( !mOperator.equals(OPERATOR_BETWEEN) ) {
					// operator
					for(Pair<String, Integer> option : OPERATOR_NAMES.get(index)) {
						if( option.first.equals(mOperator) ) {
							sb.append(context.getString(option.second));
							operatorDisplayed = true;
							break;
						}
					}
				} else {
					sb.append(context.getString(R.string.label_sg_is_in));
					operatorDisplayed = true;
				}
				// An operator with no label for this field is shown as its raw string.
				if( !operatorDisplayed ) {
					sb.append(mOperator);
				}
				
				sb.append(" ");
				
				// value
				int start = sb.length();
				if (TextUtils.isEmpty(mRightExtra))
					sb.append(getDisplayRight(context, mRight));
				else
				{
					sb.append("{");
					sb.append(getDisplayRight(context, mRight));
					sb.append(", ");
					sb.append(getDisplayRight(context, mRightExtra));
					sb.append("}");
				}
				sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
	}
	
	/**
	 * Linear search of FIELDS; an unknown name throws JSONException, which most callers catch.
	 */
	private static int getFieldIndex(String left) throws JSONException {
		for(int i=0; i<FIELDS.length; i++) {
			if(FIELDS[i].equals(left)) {
				return i;
			}
		}
		throw new JSONException("Invalid field");
	}
	
	/**
	 * Fills values and labels in parallel, putting the not-set choice first when the field allows
	 * it; an unknown field leaves both lists untouched.
	 */
	public static void getPossibleOperators(String left, ArrayList<String> values, ArrayList<Integer> labels) {
		try {
			int index = getFieldIndex(left);
			
			if( NULL_OPERATORS[index] != 0 ) {
				values.add(OPERATOR_NOT_SET);
				labels.add(R.string.label_sg_is_not_set);
			}
			
			for(Pair<String, Integer> option : OPERATOR_NAMES.get(index)) {
				values.add(option.first);
				labels.add(option.second);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Fills parallel value/label lists for the field's editor; date fields also fill
	 * values2/labels2 with the unit flag, "0" for days and "1" for weeks, matching
	 * intervalToString.
	 */
	public static void getPossibleValues(Context context, String left, ArrayList<String> values, ArrayList<CharSequence> labels, 
			ArrayList<String> values2, ArrayList<CharSequence> labels2) {
		try {
			String sepTitle;
			int index = getFieldIndex(left);
			
			switch(index) {
			case 1: // comp date
			case 2: // start date
			case 3: // due date
			case 4: // created date
				values2.add("0");
				labels2.add(context.getText(R.string.label_days));
				values2.add("1");
				labels2.add(context.getText(R.string.label_weeks));
				// Date counts offered are 0 through 29.
				for(int i=0; i<30; i++) {
					values.add(String.valueOf(i));
					sepTitle = ""+i;
					labels.add(sepTitle);
				}
				break;
			case 5: // action
				for(int i=0; i<ModelTask.LABELS_ACTION.length; i++) {
					values.add(String.valueOf(i));
					labels.add(context.getString(ModelTask.LABELS_ACTION[i]));
				}
				break;
			case 6: // priority
				for(int i=0; i<ModelTask.LABELS_IMPORTANCE.length; i++) {
					values.add(String.valueOf(i));
					labels.add(context.getString(ModelTask.LABELS_IMPORTANCE[i]));
				}
				break;
			case 7: // flagged
				for(int i=0; i<=1; i++) {
					values.add(String.valueOf(i));
					labels.add(context.getString(i == 0 ? R.string.label_no : R.string.label_yes));
				}
				break;
			case 8: // complete
				// Progress choices run from 0 to 100 inclusive, labelled with a percent sign.
				for(int i=0; i<=100; i++) {
					values.add(String.valueOf(i));
					sepTitle = i+"%";
					labels.add(sepTitle);
				}
				break;
			case 9: // project
			case 10: // context
	        	boolean folders = index == 9; // project
				
				SpannableStringBuilder sb = new SpannableStringBuilder();
				
				Utils.scale(context, 20.0f);
	    		 
	        	// Lists folders or contexts whose calendar is visible, ordered by title, and uses
	        	// the row id as the value.
	        	Cursor cur = context.getContentResolver().query(folders ? PIContract.PIFolders.CONTENT_URI : PIContract.PIContexts.CONTENT_URI, 
	        			new String[]{"_id", folders ? "folder_title" : "context_title", "account_type"},
	            		"taskCalendarId IN (SELECT _id FROM calendars WHERE visible=1)",
	            			null, folders ? "folder_title" : "context_title COLLATE NOCASE");
	            if (cur != null) {
	                if (cur.moveToFirst()) {
	                    do {
	                    	sb.clear();
	                    	sb.clearSpans();
	                    	
	                    	CharSequence list = cur.getString(1);
	                    	sb.append(list);

	                    	// The builder is cleared and reused for every row, so each label is
	                    	// copied into its own SpannedString.
	                    	labels.add(new SpannedString(sb));
	                    	values.add(cur.getString(0));
	                    } while (cur.moveToNext());
	                }
	                cur.close();
	            }
				break;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Empty or unparsable rules return "0=1", a condition no row satisfies, so a broken rule shows
	 * nothing rather than everything.
	 */
	public static String getFilterSelection(Context context, String params) {
		if( TextUtils.isEmpty(params) ) {
			return "0=1";
		}

		try {
			return getFilterSelection(context, new JSONObject(params));
		} catch (Exception e) {
			Log.e("InformantWidget", "Smart group parsing problem", e);
			return "0=1";
		}
	}
	
	/**
	 * Builds an SQL selection recursively: compound nodes join their children with AND or OR
	 * inside parentheses, and leaves become a column comparison; a node with missing keys or
	 * neither shape gives an empty string.
	 */
	public static String getFilterSelection(Context context, JSONObject jObj) 
			throws JSONException {
		
		if( jObj.has(JSON_COMPOUND_PREDICATE) ) {
			
			JSONObject c = jObj.getJSONObject(JSON_COMPOUND_PREDICATE);
			if( !c.has(JSON_TYPE) || !c.has(JSON_SUB_PREDICATES) ) {
				return "";
			}
			
			StringBuffer sb = new StringBuffer();
			
			String type = c.getString(JSON_TYPE);
			// The type is matched without regard to case and rewritten in upper case, so "and"
			// emits AND; any other type throws.
			if( PREDICATE_TYPE_AND.equalsIgnoreCase(type) ) {
				type = PREDICATE_TYPE_AND;
			} else if( PREDICATE_TYPE_OR.equalsIgnoreCase(type) ) {
				type = PREDICATE_TYPE_OR;
			} else {
				throw new JSONException("Invalid predicate type");
			}
			JSONArray children = c.getJSONArray(JSON_SUB_PREDICATES);
			
			for(int i=0; i<children.length(); i++) {
				if(sb.length() != 0) {
					sb.append(" ");
					sb.append(type);
					sb.append(" ");
				}
				JSONObject child = children.getJSONObject(i);
				sb.append(getFilterSelection(context, child));
			}
			
			// Example: two children give "((a) AND (b))", with the outer parentheses added here
			// and the inner ones by each leaf.
			sb.insert(0, "(");
			sb.append(")");
			
			return sb.toString();
		} else if( jObj.has(JSON_COMPARISON_PREDICATE) ) {
			
			JSONObject c = jObj.getJSONObject(JSON_COMPARISON_PREDICATE);
			if( !c.has(JSON_OPERATOR) || !c.has(JSON_LEFT_EXPR) || !c.has(JSON_RIGHT_EXPR) ) {
				return "";
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append("(");
			
			int index = getFieldIndex(c.getString(JSON_LEFT_EXPR));
			String operator = c.getString(JSON_OPERATOR);
			
			// A plain right value gives, for example, "(lower(title) LIKE '%bob''s%')" for
			// contains "Bob's"; an array is handled only for between.
			JSONArray betweenExpr = c.optJSONArray(JSON_RIGHT_EXPR);
			if ( betweenExpr == null )
			{
				String value = c.getString(JSON_RIGHT_EXPR);
				sb.append(formatField(index, operator));
				sb.append(formatOperator(operator, value, index));
				formatValue(context, sb, value, operator, index);
			}
			else if ( operator.equals(OPERATOR_BETWEEN) )
			{
				// A range becomes column >= start AND column <= end, each bound formatted as its
				// own date value.
				sb.append("(");
				
				String value = betweenExpr.getString(0);
				String firstOperator = ">=";
				sb.append(formatField(index, firstOperator));
				sb.append(formatOperator(firstOperator, value, index));
				formatValue(context, sb, value, firstOperator, index);

				sb.append(" AND ");
				
				value = betweenExpr.getString(1);
				String secondOperator = "<=";
				sb.append(formatField(index, secondOperator));
				sb.append(formatOperator(secondOperator, value, index));
				formatValue(context, sb, value, secondOperator, index);
				
				sb.append(")");
			}
			
			sb.append(")");
			
			return sb.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * String columns are compared in lower case, matching the lower-casing formatValue applies to
	 * string literals.
	 */
	private static String formatField(int index, String operator) {
		if(FIELD_TYPES[index] == VALUE_TYPE_STRING) {
			return "lower(" + LOCAL_FIELDS[index] + ")";
		} else {
			return LOCAL_FIELDS[index];
		}
	}
	
	/**
	 * == and != on an empty string value become IS NULL and IS NOT NULL, and formatValue then
	 * writes nothing after them; editor-only operators, in and between all throw.
	 */
	private static String formatOperator(String operator, String value, int index) throws JSONException {
		if(operator.equals(OPERATOR_EQUAL)) {
			if(TextUtils.isEmpty(value) && FIELD_TYPES[index] == VALUE_TYPE_STRING) {
				return " IS NULL";
			} else {
				return "=";
			}
		} else if(operator.equals(OPERATOR_NE)) {
			if(TextUtils.isEmpty(value) && FIELD_TYPES[index] == VALUE_TYPE_STRING) {
				return " IS NOT NULL";
			} else {
				return "!=";
			}
		} else if(operator.equals(OPERATOR_LESS)) {
			return "<";
		} else if(operator.equals(OPERATOR_LE)) {
			return "<=";
		} else if(operator.equals(OPERATOR_GREATER)) {
			return ">";
		} else if(operator.equals(OPERATOR_GE)) {
			return ">=";
		} else if(operator.equals(OPERATOR_MATCHES)) {
			return " MATCH ";
		} else if(operator.equals(OPERATOR_LIKE) || operator.equals(OPERATOR_BEGINS) 
				|| operator.equals(OPERATOR_ENDS) || operator.equals(OPERATOR_CONTAINS)) {
			return " LIKE ";
		} else if(operator.equals(OPERATOR_IN)) {
			throw new JSONException("Invalid operator");
		} else if(operator.equals(OPERATOR_BETWEEN)) {
			throw new JSONException("Invalid operator");
		} else {
			throw new JSONException("Invalid operator");
		}
	}
	
	/**
	 * Appends the SQL literal for value by field type; empty dates, numbers and booleans become 0,
	 * an empty id becomes 0, and an empty string writes nothing.
	 */
	private static void formatValue(Context context, StringBuffer sb, String value, String operator, int index) throws JSONException {
		switch(FIELD_TYPES[index]) {
		case VALUE_TYPE_DATE:
			if(TextUtils.isEmpty(value)) {
				sb.append("0");
			} else {
				if (value.startsWith("{{"))
				{
					// Relative dates become a day offset from today: "{{+2wek}}" gives 14 days,
					// since any unit other than day is multiplied by 7.
					int interval = Integer.parseInt(value.replaceAll("[^\\d]",  ""));
					boolean days = value.contains("day");
					float delta = interval;
					if (!days)
					{
						delta *= 7.0f;
					}
					// For <= and > the offset is pushed 0.1 day further out, so "{{+2wek}}" with
					// <= gives "%JD_TODAY%+14.1", and "{{-1day}}" with > gives "%JD_TODAY%-0.9".
					if (operator.equals(OPERATOR_LE) || operator.equals(OPERATOR_GREATER))
					{
						delta += value.contains("-") ? -0.1f : 0.1f;
					}
					
					sb.append(JD_TODAY);
					if (value.contains("-"))
						sb.append("-");
					else
						sb.append("+");
					sb.append(delta);
					return;
				}
				// Absolute dates are written as the number PIOUtils.stringToDate returns.
				sb.append(PIOUtils.stringToDate(value, true));
			}
			break;
		case VALUE_TYPE_STRING:
			if(!TextUtils.isEmpty(value)) {
				sb.append('\'');
				// Contains gets % on both sides, ends-with only in front and begins-with only
				// behind; quotes are doubled and upper-case letters lowered.
				if(operator.equals(OPERATOR_ENDS) || operator.equals(OPERATOR_CONTAINS)) {
					sb.append('%');
				}
				// escape quotes and lowercase the string
				for(char c : value.toCharArray()) {
					if( c == '\'' ) {
						sb.append('\'');
						sb.append('\'');
					} else if( Character.isUpperCase(c) ) {
						sb.append(Character.toLowerCase(c));
					} else {
						sb.append(c);
					}
				}
				if(operator.equals(OPERATOR_BEGINS) || operator.equals(OPERATOR_CONTAINS)) {
					sb.append('%');
				}
				sb.append('\'');
			}
			break;
		case VALUE_TYPE_BOOLEAN:
		case VALUE_TYPE_NUMBER:
			if(TextUtils.isEmpty(value)) {
				sb.append("0");
			} else {
				sb.append(formatNumber(value));
			}
			break;
		case VALUE_TYPE_FOLDER_UID:
		case VALUE_TYPE_CONTEXT_UID:
			sb.append(TextUtils.isEmpty(value) ? 0L : Long.parseLong(value));
			break;
		default:
			throw new JSONException("Invalid value type");
		}
	}
	
	/**
	 * Accepts a whole number first, then a finite decimal, so " 7 " gives "7" and "3.5" stays
	 * "3.5"; text, NaN or infinity throws JSONException.
	 */
	private static String formatNumber(String value) throws JSONException {
		String trimmed = value.trim();
		try {
			return String.valueOf(Long.parseLong(trimmed));
		} catch (NumberFormatException e) {
		}
		try {
			double d = Double.parseDouble(trimmed);
			if (!Double.isNaN(d) && !Double.isInfinite(d)) {
				return String.valueOf(d);
			}
		} catch (NumberFormatException e) {
		}
		throw new JSONException("Invalid number");
	}
	
	/**
	 * Returns 0 when the rule is a compound of exactly two children whose first is compDate == ""
	 * (the incomplete-tasks condition that assemblePredicates adds), and 1 for anything else,
	 * including unparsable text.
	 */
	public static int getCompPredicate(String params)
	{
		int predicate;
		
		try {
			JSONObject jObj = new JSONObject(params);
			if (jObj.has(JSON_COMPOUND_PREDICATE))
			{
				JSONArray children = jObj.getJSONObject(JSON_COMPOUND_PREDICATE).getJSONArray(JSON_SUB_PREDICATES);
				if (children.length() == 2)
				{
					JSONObject c = children.getJSONObject(0).getJSONObject(JSON_COMPARISON_PREDICATE);
					if( c.has(JSON_OPERATOR) && c.has(JSON_LEFT_EXPR) && c.has(JSON_RIGHT_EXPR) ) 
					{
						String left = c.getString(JSON_LEFT_EXPR);
						String right = c.getString(JSON_RIGHT_EXPR);
						String operator = c.getString(JSON_OPERATOR);
						if (left.equals("compDate") && TextUtils.isEmpty(right) && operator.equals("==") )
							return 0;
					}
				}
			}
			predicate = 1;
		} catch (Exception e) {
			predicate = 1;
		}
		
		return predicate;
	}
	
	/**
	 * For a rule of the 0 form returns the JSON of its last child; otherwise returns params
	 * unchanged.
	 */
	public static String getOtherPredicate(String params)
	{
		if (getCompPredicate(params) == 1)
			return params;
		
		String other;
		
		try {
			JSONObject jObj = new JSONObject(params);
			if (jObj.has(JSON_COMPOUND_PREDICATE))
			{
				JSONArray children = jObj.getJSONObject(JSON_COMPOUND_PREDICATE).getJSONArray(JSON_SUB_PREDICATES);
				other = children.getJSONObject(children.length() - 1).toString();
			}
			else
			{
				other = null;
			}
		} catch (Exception e) {
			other = null;
		}
		
		return other;
	}
	
	/**
	 * The reverse of getCompPredicate/getOtherPredicate: 1 returns other as is, 0 wraps the
	 * compDate == "" condition and other in an AND compound, and any other value wraps only other;
	 * an empty other with a value other than 1 gives null.
	 */
	public static String assemblePredicates(int pred, String other)
	{
		if (pred == 1)
			return other;
		
		if (TextUtils.isEmpty(other))
			return null;

		try {
			JSONObject jObj = new JSONObject();
			JSONArray children = new JSONArray();
			
			if (pred == 0)
			{
				JSONObject c = new JSONObject();
				c.put(JSON_LEFT_EXPR, "compDate");
				c.put(JSON_OPERATOR, "==");
				c.put(JSON_RIGHT_EXPR, "");

				JSONObject f = new JSONObject();
				f.put(JSON_COMPARISON_PREDICATE, c);
				
				children.put(f);
			}
			children.put(new JSONObject(other));
			
			JSONObject f = new JSONObject();
			f.put(JSON_SUB_PREDICATES, children);
			f.put(JSON_TYPE, PREDICATE_TYPE_AND);
			
			jObj.put(JSON_COMPOUND_PREDICATE, f);
			
			return jObj.toString();
		} catch (Exception e) {
			Log.e("InformantWidget", "Assemble predicate problem", e);
			return null;
		}
	}
	
	/**
	 * Parses the rule into the OR/AND structure and renders it; an empty, unparsable or
	 * empty-rendering rule shows the "none" label.
	 */
	public static CharSequence formatDisplayRule(Context context, String rule){
		CharSequence res = null;
		PredicateOrList structuredRule = null;
		
		if( !TextUtils.isEmpty(rule) ) {
			try {
				JSONObject jObj = new JSONObject(rule);
				structuredRule = new PredicateOrList(jObj);
				res = structuredRule.toCS(context);
			} catch(Exception e) {
				res = null;
			}
        }
        
		if( TextUtils.isEmpty(res) ) {
			res = context.getString(R.string.label_none);
		}
		
		return res;
	}
	
	/**
	 * Never returns null: empty or unparsable rules give one OR entry holding one empty AND group,
	 * so an editor always has a group to add comparisons to.
	 */
	public static PredicateOrList parseRule(String rule) {
		if( !TextUtils.isEmpty(rule) ) {
			try {
				JSONObject jObj = new JSONObject(rule);
				return new PredicateOrList(jObj);
			} catch(Exception e2) {
				Log.i("InformantWidget", "Parse error", e2);
			}
		} 
		
		PredicateOrList structuredRule = new PredicateOrList();
		structuredRule.add(new PredicateAndList());
		return structuredRule;
	}
}
