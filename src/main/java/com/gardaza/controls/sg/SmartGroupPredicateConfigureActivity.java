/*
 * Hosts the predicate editor. It builds a ComparisonPredicate from the "rule" JSON extra, starts
 * an edit session on it, and binds the adapter that edits it in place. Done ends the session and
 * returns the predicate as JSON along with the unchanged position; Cancel returns RESULT_CANCELED.
 * The same JSON round trip saves and restores state when the activity is recreated. Dates from the
 * picker activity are written into the predicate's right side before the list refreshes.
 */
package com.gardaza.controls.sg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.data.model.ModelSmartGroup;

import org.json.JSONObject;

/**
 * Activity for selecting a predicate in a smart group.
 *
 * <p>
 * Receives/sends via intent:
 * <ul>
 * <li>position: position of this predicate in the query
 * <li>rule: JSONObject string equivalent of the predicate
 * </ul>
 * 
 */
public class SmartGroupPredicateConfigureActivity extends ActionBarListActivity
{
    ModelSmartGroup.ComparisonPredicate mPredicate;
	SmartGroupPredicateAdapter mAdapter;
	int mPosition;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
	    return new PopupEngine.BasicMenuListener();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Lets focusable children such as the string-value text box inside list rows take focus.
		mListView.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
        mListView.setItemsCanFocus(true);

        mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        }));
        mActionBar.addButtonFinish(mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent data = new Intent();
                Bundle extras = new Bundle();
               
                // editFinish runs before serialising, pairing with editStart in init.
                mPredicate.editFinish();
                JSONObject o = null;
                try
                {
                    o = mPredicate.toJson();
                }
                catch (Exception e) {;}
                if ( o != null )
                {
                    extras.putString("rule", o.toString());
                }
                else
                {
                    extras.putString("rule", null);
                }
                extras.putInt("position", mPosition);
                data.putExtras(extras);
                setResult(RESULT_OK, data);
                finish();
            }
        }));
		mActionBar.hideMenu();
		// On recreation, init runs from onRestoreInstanceState instead, using the saved bundle
		// with the same keys.
		if (savedInstanceState == null)
		{
		    init(getIntent().getExtras());
		}
	}
    
    private void init(Bundle extras)
    {

        mPosition = extras.getInt("position");
        String predJson = extras.getString("rule");
        mPredicate = new ModelSmartGroup.ComparisonPredicate(predJson);
        mPredicate.editStart();
        mAdapter = new SmartGroupPredicateAdapter(SmartGroupPredicateConfigureActivity.this);
        mListView.setOnItemClickListener(mAdapter);
        mListView.setAdapter(mAdapter);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // init runs first so the adapter is attached before the superclass restores view state.
        init(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("position", mPosition);
        mPredicate.editFinish();
        JSONObject o = null;
        try
        {
            o = mPredicate.toJson();
        }
        catch (Exception e) {;}
        if ( o != null )
        {
            outState.putString("rule", o.toString());
        }
        else
        {
            outState.putString("rule", null);
        }
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case 112:
				{
					// Falls back to the current time if the result carries no date.
					mPredicate.setRightAsDate(data.getLongExtra("date1", System.currentTimeMillis()));
				}
				break;
			default:
				break;
			}
		}
		// Refreshes for any result, including cancellation.
		mAdapter.refresh();
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
