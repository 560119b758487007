/*
 * Builds a smart group's rule on the rule screen without opening the comparison editor: whenever
 * the rule screen starts that editor, answer feeds a predicate string back as its result. The
 * saved group's predicate is then checked for both comparisons and an OR.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.sg.SmartGroupPredicateConfigureActivity;
import com.gardaza.controls.sg.SmartGroupRuleConfigureActivity;
import com.gardaza.mainview.editors.SmartGroupEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmartGroupRuleTest extends EditorsTestBase {

	/**
	 * Each predicate is a JSON comparisonPredicate with leftExpr, operator and rightExpr; the
	 * operator strings are used as they stand.
	 */
	private static final String TITLE_HAS_MILK =
			"{\"comparisonPredicate\":{\"leftExpr\":\"title\",\"operator\":\"[=...=]\",\"rightExpr\":\"milk\"}}";
	private static final String STARRED =
			"{\"comparisonPredicate\":{\"leftExpr\":\"starred\",\"operator\":\"==\",\"rightExpr\":\"1\"}}";

	/** Answers the comparison editor the rule screen opened, as that editor's Done does. */
	private void answer(SmartGroupRuleConfigureActivity rule, String predicate) {
		// Takes the next activity the rule screen started for a result and checks that it is the
		// comparison editor, so a missing or wrong launch fails here.
		Intent request = shadowOf(rule).getNextStartedActivityForResult().intent;
		assertEquals(SmartGroupPredicateConfigureActivity.class.getName(), request.getComponent().getClassName());
		// The position extra is copied from the request, defaulting to 0, so the result names the
		// same row the request did.
		Intent result = new Intent().putExtra("rule", predicate).putExtra("position", request.getIntExtra("position", 0));
		shadowOf(rule).receiveResult(request, Activity.RESULT_OK, result);
		idle();
	}

	/** New smart group: a rule of two OR groups is built on the rule screen and saved. */
	@Test
	public void ruleWithOrGroupsIsSaved() throws Exception {
		MainActivity main = startMain();
		main.itemSelected(6008);
		SmartGroupEditorActivity editor = follow(main, SmartGroupEditorActivity.class);
		setField(editor, "title", "Shopping");
		clickField(editor, "virtualPredicateOther");
		SmartGroupRuleConfigureActivity rule = follow(editor, SmartGroupRuleConfigureActivity.class);

		rule.mListView.performItemClick(null, 0, 0);       // add to the first group
		answer(rule, TITLE_HAS_MILK);
		rule.mListView.performItemClick(null, 2, 0);       // rows: comparison, add, "+ or"
		answer(rule, STARRED);
		click(rule, app.getString(R.string.button_done));
		deliver(rule, editor);
		click(editor, app.getString(R.string.button_done));

		ArrayList<ContentValues> groups = rows(PIContract.PISmartGroups.CONTENT_URI, "title='Shopping'");
		assertEquals(1, groups.size());
		String predicate = groups.get(0).getAsString("predicate");
		// The predicate itself is the failure message, so a failure shows the whole saved rule;
		// only substrings are checked, not the JSON structure.
		assertTrue(predicate, predicate.contains("\"OR\"") && predicate.contains("milk") && predicate.contains("starred"));
	}
}
