/*
 * Base for the screens of a multi-step wizard. It adds an action bar button that finishes with
 * RESULT_CANCELED, labelled Cancel on the first step and Previous with a back arrow on later
 * steps, and it hides the menu. Subclasses report their position through isFirst and isLast and
 * supply the forward step in onNext.
 */
package com.gardaza.controls.activities;

import android.os.Bundle;
import android.view.View;

import com.gardaza.R;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.PopupEngine;
import com.gardaza.prefs.ThemePrefs;

public abstract class WizardActivity extends ActionBarActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // isFirst is read here in onCreate, so subclasses must answer it correctly before their own
    // setup runs.
    ActionBarEx.BarButton button = mActionBar.getTextButton(true,
        isFirst() ? R.string.button_cancel : R.string.button_previous,
        isFirst() ? 0 : R.drawable.btn_prev,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
          }
        });
    ThemePrefs themePrefs = ThemePrefs.getInstance(this);
    button.setTextColor(themePrefs.getColor(ThemePrefs.COLOR_TEXT));
    mActionBar.addButton(button);
    
    mActionBar.hideMenu();
    mActionBar.enableLandscapePadding(true);
    mActionBar.enableMenuLandscapePadding(true);
  }
  
  @Override
  protected PopupEngine.MenuListener prepareMenuListener() {
    return new PopupEngine.BasicMenuListener();
  }
  
  protected abstract boolean isFirst();
  protected abstract boolean isLast();
  protected abstract void onNext();
}
