/*
 * Lets the user pick several entries from a field's list of choices and keeps the chosen row ids
 * as sub-values of the entity. Each choice in mExtraValues is a ContentValues with a "value" label
 * and a "rowId", and optionally an "icon" resource and a "color". A click opens a dialog whose
 * taps edit a working copy of the ids. The Done button writes that copy back through setIds and
 * rebuilds the field's labels with refreshButton. Subclasses supply the key each sub-value stores
 * its id under, and they may adjust the dialog through the empty-list, alert and value-updated
 * hooks.
 */
package com.gardaza.mainview.editors.initializers;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.controls.drawables.PaddedDrawable;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.views.MultiButtonFieldView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public abstract class MultiIdValueInitializer implements BaseEditorAdapter.CustomInitializer {

	@Override
	public void init(Object view, BaseEditorAdapter.FieldInfo info){
		refreshButton((MultiButtonFieldView)view);
	}

	@Override
	public void onActivityResult(ParcelableEntity entity, BaseEditorAdapter.FieldInfo info, Bundle data, Uri res){}
	
	@Override
	public void onValueChange(){
		
	}

	@Override
	public void onClick(Object v) {
		final MultiButtonFieldView view = (MultiButtonFieldView)v;
		// Both arrays are indexed like mExtraValues, so dialog position i always maps back to
		// mExtraValues.get(i).
		CharSequence[] data = new CharSequence[view.mInfo.mExtraValues.size()];
		Drawable[] dataIcons = new Drawable[view.mInfo.mExtraValues.size()];
		// A working copy read from the entity; taps change only this list until Done is pressed.
		final ArrayList<Long> ids = getIds(view.getEntity(), view.mInfo);
		final ArrayList<Integer> selectedItems = new ArrayList<Integer>();
		Context context= view.getContext();
		final int height = view.getMinHeight();
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setInverseBackgroundForced(true);
		b.setTitle(view.mInfo.mTitle);
		// With no choices the dialog gets no list, only the title, the Done button and whatever
		// configureEmptyAlert adds.
		if (view.mInfo.mExtraValues.size() == 0 ){
			configureEmptyAlert(b);
		} else {
			// Turns false as soon as one choice has neither an icon nor a color; the adapter then
			// gets null instead of the array, and no row shows an icon.
			boolean setIcons = true;
			
			for (int i=view.mInfo.mExtraValues.size()-1; i>=0; i--){
				ContentValues val = view.mInfo.mExtraValues.get(i);
				
				data[i] = val.getAsString("value");
				// selectedItems holds dialog positions, not row ids; a choice whose rowId is
				// already in ids starts out selected.
				if (ids.contains(val.getAsLong("rowId")))
					selectedItems.add(i);

				if (!val.containsKey("icon")){
					// items with only a color still get a badge
					if (!val.containsKey("color"))
						setIcons = false;
				} else {
					// An icon is tinted with SRC_IN, using the entry's own color if it has one and
					// the theme text color otherwise, and it is padded to the view's minimum
					// height.
					int color = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT);
					if (val.containsKey("color"))
						color = val.getAsInteger("color");
					dataIcons[i] = context.getResources().getDrawable(val.getAsInteger("icon"));
					dataIcons[i] = new PaddedDrawable(dataIcons[i], height);
					dataIcons[i].setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
				}

				// A color without an icon becomes a plain color badge of the same height.
				if (!val.containsKey("icon") && val.containsKey("color")){
					dataIcons[i] = new ColorBadgeDrawable(val.getAsInteger("color"),height);
				}
			}
			final SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(context, data, setIcons?dataIcons:null);
			adapter.setSelectedItems(selectedItems);
			// Each tap toggles the tapped entry in both ids and selectedItems, so the
			// single-choice list works as a multi-select.
			b.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int item)
	            {
	            	long id = view.mInfo.mExtraValues.get(item).getAsLong("rowId");
	            	if (ids.contains(id)){
	            		ids.remove(Long.valueOf(id));
	            		// The Integer cast makes this remove the position value itself; with a
	            		// plain int, ArrayList.remove would treat it as an index. For example,
	            		// with selectedItems [3, 0], tapping item 0 removes the 0 and not the
	            		// entry at index 0.
	            		selectedItems.remove((Integer)item);
	            	} else {
	            		ids.add(id);
	            		selectedItems.add((Integer) item);
	            	}
	            	adapter.notifyDataSetChanged();
	            }
	        });
		}
        // Done replaces the entity's sub-values with the working ids, rebuilds the labels from the
        // entity, and only then calls onValueUpdated.
        b.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {   
            	setIds(view.getEntity(), view.mInfo, ids);
            	refreshButton(view);
				dialog.dismiss();
				onValueUpdated();
            }
        });
        configureAlert(b);
      	b.show();
	}
	
	public ArrayList<Long> getIds(ParcelableEntity entity, BaseEditorAdapter.FieldInfo info){
		// Each sub-value under the field's Uri key contributes the value stored under getIdKey(),
		// in stored order.
		ArrayList<ContentValues> vals = entity.getSubValues((Uri)info.mKey);
		ArrayList<Long> ids = new ArrayList<Long>();
		for(ContentValues val : vals)
			ids.add(val.getAsLong(getIdKey()));
		return ids;
	}
	
	public void setIds(ParcelableEntity entity, BaseEditorAdapter.FieldInfo info, ArrayList<Long> ids){
		// Every sub-value is rebuilt holding only the id key, so no other column of the previous
		// sub-values is in the list passed on; an empty ids list passes an empty list.
		ArrayList<ContentValues> vals = new ArrayList<ContentValues>();
		for(Long id: ids){
			ContentValues val = new ContentValues();
			val.put(this.getIdKey(), id);
			vals.add(val);
		}
		entity.setSubValues((Uri)info.mKey, vals);
	}

	private void refreshButton(MultiButtonFieldView view) {
		// The container is cleared first, so repeated calls replace the labels instead of adding
		// to them.
		view.mValueContainer.removeAllViews();
		ArrayList<Long> ids = getIds(view.getEntity(), view.mInfo);
		Context context = view.getContext();
		int color = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT);
		// On tablets the labels start indented by mPadding; the indent goes back to zero once any
		// shown label gets an icon or a color badge.
		if (Utils.isTablet(context))
			view.mValueContainer.setPadding(view.mPadding, 0, 0, 0);
		if (ids.size() == 0){
			TextView v = new TextView(view.getContext());
			v.setTextSize(18);
			v.setLayoutParams(Utils.wrapLayout());
			v.setGravity(Gravity.CENTER_VERTICAL);
			v.setText(R.string.label_none);
			v.setTextColor(color);
			v.setBackgroundColor(0);
			view.mValueContainer.addView(v);
		} else {
			// Labels follow the order of mExtraValues, not of ids, and an id with no matching
			// rowId shows nothing. For example, ids [7, 3] with choices of rowId 3, 5 and 7 give
			// two labels, 3 and then 7.
			for (ContentValues val : view.mInfo.mExtraValues){
				if (ids.contains(val.getAsLong("rowId"))){
					TextView v = new TextView(view.getContext());
					v.setTextSize(18);
					v.setLayoutParams(Utils.wrapLayout());
					v.setGravity(Gravity.CENTER_VERTICAL);
					v.setTextColor(color);
					v.setBackgroundColor(0);
					v.setText(val.getAsString("value"));
					// Here a zero icon or color counts as absent: an icon with color 0 gets the
					// plain colored icon, and an entry with neither gets no drawable.
					if (val.containsKey("icon") && val.getAsInteger("icon") != 0){
						Drawable d;
						if (val.containsKey("color") && val.getAsInteger("color") != 0)
							d = Utils.getExactColoredIcon(context, val.getAsInteger("icon"), val.getAsInteger("color"));
						else
							d = Utils.getColoredIcon(context, val.getAsInteger("icon"));
						// If the helper gives null, the label is shown without a drawable and the
						// tablet indent stays.
						d = (d==null)?null:new PaddedDrawable(d, view.getMinHeight());
						v.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
						if (d != null && Utils.isTablet(context))
							view.mValueContainer.setPadding(0, 0, 0, 0);
					} else if (val.containsKey("color") && val.getAsInteger("color") != 0){
						v.setCompoundDrawablesWithIntrinsicBounds(new ColorBadgeDrawable(val.getAsInteger("color"),view.getMinHeight()), null, null, null);
						if (Utils.isTablet(context))
							view.mValueContainer.setPadding(0, 0, 0, 0);
					} else {
						v.setCompoundDrawables(null,null,null,null);
					}
					
					view.mValueContainer.addView(v);
				}
			}
		}
	}

	/**
	 * Key each id sub-value stores its row id under, used by both getIds and setIds.
	 */
	protected abstract String getIdKey();

	protected void configureEmptyAlert(AlertDialog.Builder b){
		
	}
	
	protected void configureAlert(AlertDialog.Builder b){
		
	}
	
	/**
	 * Called after Done has stored the ids and redrawn the field.
	 */
	protected void onValueUpdated() {
		
	}
}
