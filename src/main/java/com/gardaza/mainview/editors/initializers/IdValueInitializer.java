/*
 * Lets the user pick one entry from the field's mExtraValues list and stores that entry's rowId in
 * the model under the field key, as a long or, in string mode, as a string. Entries carry a value
 * label and may carry a color, icon, icon2 or icon2Account for badges. refreshButton shows the
 * matching entry on the button. onClick builds a single-choice dialog whose selection writes the
 * id, refreshes the button, dismisses the dialog, then runs onValueUpdated and the optional
 * callback. configureAlert and onValueUpdated are empty hooks for subclasses.
 */
package com.gardaza.mainview.editors.initializers;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.gardaza.PI;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.controls.drawables.PaddedDrawable;
import com.gardaza.mainview.editors.BaseEditorAdapter.CustomInitializer;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.managers.CalendarManagerActivity;
import com.gardaza.shared.Utils;

public class IdValueInitializer implements CustomInitializer {
	/**
	 * Set once in the constructor; it decides whether ids are read and written as strings or longs
	 * everywhere below.
	 */
	protected boolean m_bIDIsString = false;
	
	public IdValueInitializer() {
		super();
	}
	
	public IdValueInitializer(boolean bIDIsString) {
		m_bIDIsString = bIDIsString;
	}

	@Override
	public void init(Object objView, FieldInfo info) {
		ButtonFieldView view = (ButtonFieldView) objView;
		
		refreshButton(view);
	}

	@Override
	public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri data) {
	}

	@Override
	public void onClick(Object objView) {
		onClick(objView, null);
	}

	public void onClick(Object objView, final Runnable callbackPostChange) {
		final ButtonFieldView view = (ButtonFieldView) objView;
		
		// Without extra values there is nothing to list, so only a debug line is logged and no
		// dialog appears.
		if(view != null && view.mInfo != null && view.mInfo.mExtraValues != null) {
			long nCurrentId = 0;
			String strCurrentId = null;
			// The three arrays are indexed like mExtraValues, so a null entry leaves null slots.
			CharSequence[] arrayItems = new CharSequence[view.mInfo.mExtraValues.size()];
			Drawable[] arrayItemsColor = new Drawable[view.mInfo.mExtraValues.size()];
			Drawable[] arrayItemsIcon2 = new Drawable[view.mInfo.mExtraValues.size()];
			
			int iPosSelPos = -1;
			// left drawables are shown only if every item has a color or an icon
			boolean bAllHaveColor = true;
			boolean bAtLeastOneIcon2 = false;
			
			// In long mode an absent key leaves the current id at 0.
			if (!m_bIDIsString && view.getModel().containsKey((String) view.mInfo.mKey)) {
				nCurrentId = view.getModel().getAsLong((String) view.mInfo.mKey);
			}
			
			
			if (m_bIDIsString) {
				strCurrentId = view.getModel().getAsString((String) view.mInfo.mKey);
			}
			
			Context ctx = view.getContext();
			int iMinHeight = view.getMinHeight();
			
			try {
				
				// Walking backwards means that when several entries share the current id, the
				// lowest index is assigned last and wins.
				for(int i= view.mInfo.mExtraValues.size() - 1; i >= 0; i--) {
					ContentValues values = view.mInfo.mExtraValues.get(i);
					if(values != null) {
						arrayItems[i] = values.getAsString("value");
						
						if (m_bIDIsString && strCurrentId != null && strCurrentId.equals(values.getAsString("rowId"))) {
							iPosSelPos = i;
						}
						else if (!m_bIDIsString && values.containsKey("rowId") && Long.valueOf(nCurrentId).equals(values.getAsLong("rowId"))) {
							iPosSelPos = i;
						}
						
						
						// A color takes precedence over an icon for the left drawable.
						if (values.containsKey("color")) {
							arrayItemsColor[i] = new ColorBadgeDrawable(values.getAsInteger("color"), iMinHeight);
						}
						else if (values.containsKey("icon")) {
							arrayItemsColor[i] = new PaddedDrawable(
									Utils.getColoredIcon(ctx, values.getAsInteger("icon")), iMinHeight);
						}
						else {
							bAllHaveColor = false;
						}
						
						// A resource icon2 is preferred over an account icon; a single entry with
						// either makes the whole list pass its second icons to the adapter.
						if (values.containsKey("icon2")) {
							arrayItemsIcon2[i] = ctx.getResources().getDrawable(values.getAsInteger("icon2"));
							bAtLeastOneIcon2 = true;
						}
						else if (values.containsKey("icon2Account")) {
							String strAccountName = values.getAsString("icon2Account");
							// Exchange accounts use the com.google account name when looking up
							// the icon.
							if (PI.isAccountTypeExchange(strAccountName)) {
								strAccountName = "com.google";
							}
							
							arrayItemsIcon2[i] = CalendarManagerActivity.getAccountIcon(ctx, strAccountName);
							bAtLeastOneIcon2 = true;
						}
					}
				}
			}
			catch(Exception ex) {
				Log.e("PIA3", "IdValueInitializer.onClick()", ex);
			}
				 
			SimpleIconTextAdapter theAdapter = new SimpleIconTextAdapter(ctx,
						arrayItems,
						bAllHaveColor ? arrayItemsColor : null,
						bAtLeastOneIcon2 ? arrayItemsIcon2 : null);
				
			theAdapter.setSelectedItem(iPosSelPos);

			// Without left drawables, the rows get extra left padding and a minimum height
			// instead.
			if (!bAllHaveColor) {
				theAdapter.setExtraLeftPadding(Utils.scale(ctx, 5));
				theAdapter.setMinHeight(Utils.scale(ctx, 40));
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			builder.setInverseBackgroundForced(true);
			builder.setTitle(view.mInfo.mTitle);
			builder.setSingleChoiceItems(theAdapter, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
					    if(m_bIDIsString) {
							String strId = view.mInfo.mExtraValues.get(which).getAsString("rowId");
							view.getModel().put((String) view.mInfo.mKey, strId);
						}
						else {
							// In long mode, an entry without a rowId leaves the model unchanged,
							// yet the button is still refreshed, the dialog dismissed and both
							// callbacks run.
							if(view.mInfo.mExtraValues.get(which).containsKey("rowId") && 
									view.mInfo.mExtraValues.get(which).get("rowId") != null) {

								long nId = view.mInfo.mExtraValues.get(which).getAsLong("rowId");
								view.getModel().put((String) view.mInfo.mKey,nId);
							}
						}
					} catch (Exception e) {
						Log.d("PIA3", "IdValueInitializer.onClick().setSingleChoiceItems()", e);
					}
					
					// The model is updated before the refresh and the callbacks, so they see the
					// new id.
					refreshButton(view);
					
					dialog.dismiss();
					
					onValueUpdated();
					
					if (callbackPostChange != null) {
						callbackPostChange.run();
					}
				}
			});
			configureAlert(builder);
			builder.show();
		}
		else {
			Log.d("PIA3", "IdValueInitializer.onClick() invalid view info");
		}
	}
	
	/**
	 * Shows the first entry whose rowId matches the model's id; if none matches, the button text
	 * and drawables stay as they were.
	 */
	private void refreshButton(ButtonFieldView view) {
		String strCurrentId = null;
		// A null or absent long id stays 0, so an entry with rowId 0 would then be shown.
		long nCurrentId = 0;
		
		if(view.getModel() == null) {
			return;
		}
		
		if(m_bIDIsString) {
			strCurrentId = view.getModel().getAsString((String) view.mInfo.mKey);
		}
		else if (view.getModel().getAsLong((String) view.mInfo.mKey) != null) {
			nCurrentId = view.getModel().getAsLong((String) view.mInfo.mKey);
		}
		
		for(ContentValues values : view.mInfo.mExtraValues) {
			try {
				if(values != null && values.containsKey("rowId")) {
					if (m_bIDIsString && strCurrentId != null && values.getAsString("rowId").equals(strCurrentId) ||
								!m_bIDIsString && values.containsKey("rowId") && nCurrentId == values.getAsLong("rowId")) {
						view.mValue.setText(values.getAsString("value"));
						Context ctx = view.getContext();
						// A non-transparent color goes to the right of the text and a non-zero
						// icon to the left; otherwise the drawables are cleared.
						if (values.containsKey("color") && values.getAsInteger("color") != Color.TRANSPARENT) {
							Drawable colorIcon = new ColorBadgeDrawable(values.getAsInteger("color"), view.getMinHeight());
							view.mValue.setCompoundDrawablesWithIntrinsicBounds(null, null, colorIcon, null);
							
							if (Utils.isTablet(ctx)) {
								view.mValue.setPadding(0, 0, 0, 0);
							}
						}
						else if (values.containsKey("icon") && values.getAsInteger("icon") != 0) {
							Drawable colorIcon = new PaddedDrawable(
									Utils.getColoredIcon(ctx, values.getAsInteger("icon")), 
									view.getMinHeight());
							view.mValue.setCompoundDrawablesWithIntrinsicBounds(colorIcon, null, null, null);
							
							if (Utils.isTablet(ctx)) {
								view.mValue.setPadding(0, 0, 0, 0);
							}
						}
						else {
							view.mValue.setCompoundDrawables(null, null, null, null);
						}
						
						break;
					}
					
				}
			}
			catch(Exception ex) {
				Log.e("PIA3", "IdValueInitializer.refreshButton()", ex);
			}
		}
	}
	
	/**
	 * Returns the entry matching the model's id, or null; in long mode a null or absent id returns
	 * null at once. Scanning backwards with a break means a duplicate id returns the highest
	 * index, unlike the button refresh and the dialog selection.
	 */
	public ContentValues getSelectedItem(Object objView) {
		ContentValues values = null;
		ButtonFieldView view = (ButtonFieldView) objView;
		
		long nCurrentId = 0;
		String strCurrentId = null;
		
		if (!m_bIDIsString) {
			if (view.getModel().getAsLong((String) view.mInfo.mKey) == null) {
				return null;
			}
			nCurrentId = view.getModel().getAsLong((String) view.mInfo.mKey);
		}
		
		if(m_bIDIsString) {
			strCurrentId = view.getModel().getAsString((String) view.mInfo.mKey);
		}

		for(int i=view.mInfo.mExtraValues.size()-1; i>=0; i--) {
			ContentValues item = view.mInfo.mExtraValues.get(i);
			
			if (m_bIDIsString && strCurrentId != null && strCurrentId.equals(item.getAsString("rowId")) ||
						!m_bIDIsString && item.containsKey("rowId") && nCurrentId == item.getAsLong("rowId")) {
				values = item;
				break;
			}
		}
		
		return values;
	}

	@Override
	public void onValueChange() {
	}
	
	protected void configureAlert(AlertDialog.Builder builder) {
		
	}
	
	protected void onValueUpdated() {
	}
}
