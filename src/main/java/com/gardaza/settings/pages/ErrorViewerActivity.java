/*
 * Shows one stored error passed in through intent extras and lets the user delete it. onCreate
 * reads the message, title and id, then wires the delete button to onClick, which removes the
 * error from the database through PIDatabaseHelper.
 */
package com.gardaza.settings.pages;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.gardaza.R;
import com.gardaza.provider.PIDatabaseHelper;

public class ErrorViewerActivity extends AppCompatActivity implements View.OnClickListener {

    private long errorId = 0;
    private String errorMessage = "";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_viewer);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each extra is optional: without errorId the id stays 0, and without errorType the
        // default title remains.
        if (getIntent().hasExtra("errorMessage")) {
            errorMessage = getIntent().getStringExtra("errorMessage");
        }
        if (getIntent().hasExtra("errorType")) {
            setTitle(getIntent().getStringExtra("errorType"));
        }
        if (getIntent().hasExtra("errorId")) {
            errorId = getIntent().getLongExtra("errorId", 0);
        }

        TextView textview = findViewById(R.id.errorMessage);
        textview.setText(errorMessage);

        AppCompatButton button = findViewById(R.id.buttonDelete);
        button.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow in the action bar closes this screen.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Log.e("errorId", "" + errorId);
        // On success the activity reports RESULT_OK and closes so the caller can react; if
        // deletion fails, it stays open.
        if (PIDatabaseHelper.getInstance(this).deleteError(errorId)) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
