/*
 * Lists stored sync errors read through the database helper under one "Recent Issues" group and
 * lets the user open or delete them. loadData rebuilds mGroups from db.getAllSyncErrors, and each
 * ModelError becomes its row's cookie. getView swaps each item row for a newly built layout
 * showing the message, the formatted date and a "type:email" line, and it wires the header's
 * right-hand text to deleteAll. Tapping a row starts ErrorViewerActivity for a result, and a
 * RESULT_OK return reloads the list from the database.
 */
package com.gardaza.settings.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.data.model.ModelError;
import com.gardaza.provider.PIDatabaseHelper;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingHeaderView;
import com.gardaza.settings.controls.SettingItemView;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.shared.UtilsDate;

public class PageSyncError extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter, AdapterView.OnItemClickListener {

	/**
	 * A single group is reused across reloads; loadData clears and refills it rather than creating
	 * a new one.
	 */
	private GroupedListGroup mSyncErrorGroup;
    PIDatabaseHelper db;
    SettingsActivity mParent;
	/**
	 * Only redraws the list and does not query the database, so callers must change mGroups first.
	 */
	@Override
	public void refresh() {
		notifyDataSetChanged();
	}

	public PageSyncError(SettingsActivity parent, SettingsPage page) {
		super(parent, page);

        this.mParent = parent;
        page.mListView.setOnItemClickListener(this);

		mSyncErrorGroup = new GroupedListGroup(this, "Recent Issues", null, true, true, null,
			null);
        // The helper must be set before loadData, which reads errors from it.
        db = PIDatabaseHelper.getInstance(mCtx);
        loadData();

	}

	/**
	 * Clearing both mGroups and the group first means repeat calls do not duplicate rows; with no
	 * errors, the empty group is still added, so its header still shows.
	 */
	private void loadData() {
        mGroups.clear();
        mSyncErrorGroup.clear();
            for (ModelError error : db.getAllSyncErrors()) {
                mSyncErrorGroup.add(new GroupedListItem(0, error.getErrorMessage(), error));
            }


		mGroups.add(mSyncErrorGroup);

	}

	@Override
	public void itemSelected(int id) {
	}

	@Override
	public void onResume() {
	}

    /**
     * The message, id and type go in as extras. onActivityResult reacts to any RESULT_OK without
     * checking request code 123.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = getItem(position);
        Log.e("TAG", "onItemClick: "+obj);
        if(obj instanceof GroupedListItem)
        {
            GroupedListItem gli = (GroupedListItem)obj;
            Object cookie = gli.mCookie;

            if(cookie instanceof ModelError)
            {
                ModelError modelError = (ModelError) cookie;
                Intent intent = new Intent(mParent, ErrorViewerActivity.class);
                intent.putExtra("errorMessage",modelError.getErrorMessage());
                intent.putExtra("errorId",modelError.getId());
                intent.putExtra("errorType",modelError.getType());
                mParent.startActivityForResult(intent,123);
            }
        }
    }

    /**
     * Item rows are rebuilt from scratch on every bind; header rows keep the view from super and
     * only get their right-hand action set.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        Log.e("view",""+v);

        if(v instanceof SettingItemView)
        {
            Context context = v.getContext();
            SettingItemView iv = (SettingItemView)v;
            GroupedListItem gli = iv.getItem();
            boolean isError= gli.mCookie instanceof ModelError;
            ModelError modelError = (ModelError)gli.mCookie;

            LinearLayout rowLayout = new LinearLayout(v.getContext());
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setWeightSum(1.0f);

            LinearLayout errorTextTypeLayout = new LinearLayout(v.getContext());//Inner Linearlayout for Text Date/type/Error
            errorTextTypeLayout.setOrientation(LinearLayout.VERTICAL);
            // With width 0 and a weight sum of 1.0, the text column takes 90% and the icon 10%; a
            // 1000 px row splits into 900 and 100 px before padding.
            LinearLayout.LayoutParams textLyout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            textLyout.weight = 0.9f;
            errorTextTypeLayout.setLayoutParams(textLyout);

            TextView errorText = new TextView(v.getContext());
            errorText.setText(modelError.getErrorMessage());
            errorText.setTextAppearance(mParent, android.R.style.TextAppearance_DeviceDefault_SearchResult_Title);
            errorText.setMaxLines(1);
            errorText.setEllipsize(TextUtils.TruncateAt.END);



            LinearLayout dateEmailLayout = new LinearLayout(v.getContext());//Inner Linearlayout for Date/Email
            dateEmailLayout.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 2 with two children at weight 1 each gives the date and the
            // type:email text equal halves.
            dateEmailLayout.setWeightSum(2.0f);


            LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            textParam.weight = 1.0f;
            TextView dateText = new TextView(v.getContext());
            dateText.setText(UtilsDate.getSyncErrorDateFormat(context, modelError.getDate()));
            dateText.setLayoutParams(textParam);

            dateEmailLayout.addView(dateText);

            TextView typeEmailText = new TextView(v.getContext());
            // Both type and email must be non-null for this text to be set; otherwise the right
            // half stays blank but still takes its half.
            if (modelError.getType()!=null && modelError.getEmail()!=null) {
                typeEmailText.setText(String.format("%s:%s",modelError.getType(),modelError.getEmail()));
            }
            typeEmailText.setLayoutParams(textParam);
            typeEmailText.setMaxLines(1);
            typeEmailText.setEllipsize(TextUtils.TruncateAt.END);
            dateEmailLayout.addView(typeEmailText);

            errorTextTypeLayout.addView(errorText);
            errorTextTypeLayout.addView(dateEmailLayout);

            rowLayout.addView(errorTextTypeLayout);

            LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconLayout.weight = 0.1f;

            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ic_edit_arrow);
            imageView.setLayoutParams(iconLayout);
            rowLayout.addView(imageView);

            // Padding is given in raw pixels, not scaled for density.
            rowLayout.setPadding(25,10,25,10);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);

            // The returned row replaces the view built by super, so that item view itself is never
            // shown.
            v = rowLayout;
        } else if (v instanceof SettingHeaderView) {
            SettingHeaderView headerView = (SettingHeaderView) v;
            headerView.mRight.setText(R.string.delete_all_errors);
            headerView.mRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAll();
                }
            });
        }
        return v;
    }

    /**
     * Local lists are cleared only when the database reports success. Afterwards mGroups is empty,
     * so nothing shows until loadData runs again.
     */
    private void deleteAll() {
        if(db.deleteAllError()) {
            mGroups.clear();
            mSyncErrorGroup.clear();
            refresh();
        }

    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other result codes leave the list as it was.
        if(Activity.RESULT_OK == resultCode){
            mSyncErrorGroup.clear();
            loadData();
        }
    }

    @Override
    protected int getEmptyGroupLabel(GroupedListGroup group) {
        return 0;
    }

    @Override
	public int getPage() {
		return SettingsActivity.PAGE_SYNC_ERRORS;
	}

}
