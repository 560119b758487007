/*
 * Keeps a current path under the "filePath" key across recreation. On a fresh start onCreate
 * passes the intent extras to restoreFromBundle. After recreation the saved bundle arrives through
 * onRestoreInstanceState instead.
 */
package com.gardaza.controls.activities;

import android.os.Bundle;

import com.gardaza.controls.PopupEngine;

public class FileSelectionActivity extends ActionBarListActivity {
    
    String mCurPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means recreation, and that bundle is handled in onRestoreInstanceState
        // instead.
        if (savedInstanceState == null)
            restoreFromBundle(getIntent().getExtras());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreFromBundle(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("filePath", mCurPath);
        super.onSaveInstanceState(outState);
    }    
    
    private void restoreFromBundle(Bundle b) {
    }

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return null;
    }
}
