package com.gardaza.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.helpshift.Helpshift;
import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerInfo;
import com.gardaza.shared.Utils;

import java.util.HashMap;
import java.util.Map;

public class PageAbout extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
    public PageAbout(final SettingsActivity parent, SettingsPage settingsPage) {
        super(parent, settingsPage);

        // The group is built with a null title.
        GroupedListAdapter.GroupedListGroup copyright = new GroupedListAdapter.GroupedListGroup(this, null, null, false, false, null, null);

        // About
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(mParent.getString(R.string.app_name_long));
        sb.append(" v.");
        try {
            sb.append(mParent.getPackageManager().getPackageInfo(mParent.getPackageName(), 0).versionName);
        } catch (Exception e) { }
        // The span covers the whole text, so the name and version render at twice the normal size.
        sb.setSpan(new RelativeSizeSpan(2.0f), 0, sb.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
        copyright.add(new GroupedListAdapter.GroupedListItem(0, sb, new InitializerInfo()));
        copyright.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_copyright), new InitializerInfo()));

        mGroups.add(copyright);


        Button feedbackButton = new Button(parent);

        LinearLayout layout = new LinearLayout(parent);
        WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        // Each side gets a quarter of the screen width, leaving the middle half for the button: on
        // a 1080-pixel-wide display the padding is 270 on each side and the button spans 540.
        int padding = width / 4;
        layout.setPadding(padding, 0, padding, 0);

        feedbackButton.setText(R.string.button_support_feedback);
        feedbackButton.setLayoutParams(Utils.fillLineLayout());
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The config map is left empty, so the conversation opens without extra options.
                Map<String, Object> config = new HashMap<>();

                Helpshift.showConversation(mParent, config);
            }
        });
        layout.addView(feedbackButton);

        settingsPage.setFooter(layout);

        refresh();
    }

    @Override
    public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    @Override
    public void itemSelected(int id) {
    }

    @Override
    public int getPage() {
        return SettingsActivity.PAGE_ABOUT;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
    }

    @Override
    public void onResume() {
    }
}
