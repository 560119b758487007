/*
 * Shows a locked placeholder screen in place of a real main view. It is a vertical, centered
 * column with a lock icon, a message and a buy/restore button that opens the signup activity for a
 * result. It also pushes its title and icon to the parent through onFilterChange. Every
 * BaseMainView query gets an empty, zero, null or false answer, so the host sees no dates, menu,
 * models, tag filter or printing.
 */
package com.gardaza.mainview;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.data.model.BaseModel;
import com.gardaza.shared.Utils;
import com.gardaza.sync.ui.signup.SignupActivity;

import java.util.ArrayList;

public class BaseMainViewDemo extends LinearLayout implements BaseMainView {

	MainActivity mParent;

	public BaseMainViewDemo(final MainActivity parent, int titleId, int imageId, int messageId) {
		super(parent);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        mParent = parent;
        
        ImageView img = new ImageView(parent);
        img.setImageDrawable(ContextCompat.getDrawable(parent, R.drawable.ic_lock));
        
        ViewGroup.LayoutParams lp = Utils.wrapLayout();
        // These sizes are raw pixels, not scaled for screen density, so the icon's physical size
        // changes from device to device.
        lp.height = 100;
        lp.width  = 100;
        img.setLayoutParams(lp);
        addView(img);

        TextView tv = Utils.getTextView(parent, parent.getString(messageId));
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(Utils.wrapLayout());
        addView(tv);

       addButton(this, R.string.button_buy_restore, new OnClickListener() {
       	   public void onClick(View v) {
       		   Intent intent = new Intent(parent, SignupActivity.class);
       		   // Because the parent starts the activity, the result goes back to the parent under
       		   // request code 6000.
       		   intent.putExtra("signupWindow", 11001);
       		   parent.startActivityForResult(intent, 6000);
       	   }

       });
 
       parent.onFilterChange(parent.getResources().getDrawable(imageId), parent.getString(titleId));
	}

	private void addButton(ViewGroup vg, int strId, OnClickListener listener) {
		Button button = new Button(vg.getContext());
		
		button.setText(strId);
		button.setLayoutParams(Utils.wrapLayout());
		button.setOnClickListener(listener);
		vg.addView(button);
	}

	@Override
	public boolean consumeBackButton() {
		return false;
	}

	@Override
	public ArrayList<BaseModel> getAllModels() {
		// A fresh empty list is returned on each call, so a caller may change it without affecting
		// this view.
		return new ArrayList<BaseModel>();
	}

	@Override
	public boolean isDateView() {
		return false;
	}

	@Override
	public boolean isDateVisible() {
		return false;
	}

	@Override
	public void prepareMenu(ArrayList<CharSequence> menuItemTitles, ArrayList<Integer> menuItemIds) {
	}

	@Override
	public boolean processMenuCommand(int id) {
		return false;
	}

	@Override
	public void reloadPreviewModel() {
	}

	@Override
	public int getCurrentDay() {
		return 0;
	}

	@Override
	public void setCurrentDay(int julianDay) {
	}

	@Override
	public String getTagFilterKey() {
		// Null rather than an empty key: this view supplies no tag filter.
		return null;
	}
	
	@Override
	public boolean supportsPrinting() {
		return false;
	}

	@Override
	public void exitPreview() {
	}

	@Override
	public void print() {
		
	}
	
}
