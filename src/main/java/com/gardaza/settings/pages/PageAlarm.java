/*
 * Builds a settings page of two groups bound to alarm preferences: an untitled group for how
 * alerts behave, and a titled group for snooze and new-event defaults. Most rows pair a preference
 * key with a checkbox or integer combo initializer that reads and writes the prefs itself. The
 * sound row instead opens the system ringtone picker with REQUEST_SOUND, and onActivityResult
 * stores the returned URI and redraws the list. The constructor ends with refresh, so the action
 * bar menu is hidden and every row shows its current value.
 */
package com.gardaza.settings.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.GroupedListAdapter.GroupedListGroup;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.settings.initializers.InitializerInfo;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import android.util.SparseArray;

/**
 * How alarms alert (sound, silence, vibration, light, the phone's own calendars), the snooze
 * length and the alarm new events get.
 */
public class PageAlarm extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    /**
     * onActivityResult matches results against this request code and ignores any result carrying a
     * different code.
     */
    static final int REQUEST_SOUND = 1101;

    public PageAlarm(SettingsActivity parent, SettingsPage page)
    {
        super(parent, page);

        GroupedListGroup gl = new GroupedListGroup(this, null, null, false, false, null, null);
        // An empty alarmSound means the system's default notification sound.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_sound), new InitializerInfo() {
            @Override public boolean isEnabled() { return true; }

            @Override public boolean isSelectable() { return true; }

            @Override public CharSequence getValue() {
                String sound = mParent.getPrefs().getString("alarmSound");
                if (TextUtils.isEmpty(sound))
                    return mParent.getString(R.string.label_default_sound);
                // If no ringtone can be resolved for the stored URI, the raw URI string is shown
                // in place of a title.
                Ringtone ringtone = RingtoneManager.getRingtone(mParent, Uri.parse(sound));
                return ringtone == null ? sound : ringtone.getTitle(mParent);
            }

            @Override public void onTap(Context ctx, GroupedListAdapter adapter) {
                String sound = mParent.getPrefs().getString("alarmSound");
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                // Silence is set with the alarmSilent option, not through the picker.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                // The picker opens with the stored sound preselected, or with the system default
                // notification URI when nothing is stored.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        TextUtils.isEmpty(sound) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(sound));
                // The pick comes back asynchronously, and onActivityResult below saves it.
                mParent.startActivityForResult(intent, REQUEST_SOUND);
            }
        }));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_silent), new InitializerCheckBox(mParent.getPrefs(), "alarmSilent")));

        // Prefs.ALARM_VIBRATE_NONE .. ALARM_VIBRATE_4_TIMES
        int[] p = new int[] {Prefs.ALARM_VIBRATE_NONE, Prefs.ALARM_VIBRATE_ONCE, Prefs.ALARM_VIBRATE_TWICE,
                Prefs.ALARM_VIBRATE_3_TIMES, Prefs.ALARM_VIBRATE_4_TIMES};
        // The same array p supplies both the stored values and the keys of the label map, so each
        // value gets the label at the same index: here ALARM_VIBRATE_TWICE pairs with
        // label_vibrate_twice.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_vibrate), new InitializerComboInt(mParent.getPrefs(), "alarmVibrateHow", p, UtilsText.getStringSparseArray(parent, p, new int[] {
            R.string.label_never,
            R.string.label_vibrate_once,
            R.string.label_vibrate_twice,
            R.string.label_vibrate_3_times,
            R.string.label_vibrate_4_times
        }))));
        // Prefs.ALARM_LED_DEFAULT .. ALARM_LED_BLINK_2000
        p = new int[] {Prefs.ALARM_LED_DEFAULT, Prefs.ALARM_LED_BLINK_500, Prefs.ALARM_LED_BLINK_1000, Prefs.ALARM_LED_BLINK_2000};
        // p is reassigned here, after the vibrate row has already received its own array.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_led), new InitializerComboInt(mParent.getPrefs(), "alarmLed", p, UtilsText.getStringSparseArray(parent, p, new int[] {
            R.string.label_default,
            R.string.label_led_500,
            R.string.label_led_1000,
            R.string.label_led_2000
        }))));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_system_calendars), new InitializerCheckBox(mParent.getPrefs(), "alarmGoogle Calendar")));
        mGroups.add(gl);

        gl = new GroupedListGroup(this, mParent.getString(R.string.label_alarms), null, false, false, null, null);
        // Snooze choices are minute counts, and minuteLabels turns each one into readable interval
        // text.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_default_snooze), new InitializerComboInt(mParent.getPrefs(), "alarmDefaultSnooze",
                new int[] {5, 10, 15, 30, 60}, minuteLabels(new int[] {5, 10, 15, 30, 60}))));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_default_event), new InitializerCheckBox(mParent.getPrefs(), "alarmDefaultEvent")));
        // Offsets are in minutes, so 120 is two hours and 1440 is one day.
        p = new int[] {0, 5, 10, 15, 30, 60, 120, 1440};
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_alarm_default_event_value), new InitializerComboInt(mParent.getPrefs(), "alarmDefaultEventValue", p, minuteLabels(p))));
        mGroups.add(gl);

        refresh();
    }

    /**
     * Keys each label by its minute value, so a combo can find the text for a stored int. Minutes
     * are multiplied by 60000L to give milliseconds, so 15 becomes 900000. The long literal keeps
     * the product from overflowing int, and a duplicate minute value overwrites the earlier entry.
     */
    private SparseArray<CharSequence> minuteLabels(int[] minutes) {
        SparseArray<CharSequence> labels = new SparseArray<CharSequence>();
        for (int m : minutes) {
            labels.put(m, UtilsDate.formatInterval(mParent, m * 60000L, false));
        }
        return labels;
    }

    @Override public void refresh() {
        // Hides the action bar menu because this page offers no menu actions, then redraws the
        // rows.
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    @Override public void itemSelected(int id) {
    }

    @Override public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick arrives with a result code other than RESULT_OK, so the stored sound
        // stays unchanged.
        if (requestCode == REQUEST_SOUND && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI is saved as null, not as a string.
            mParent.getPrefs().setString("alarmSound", uri == null ? null : uri.toString());
            // Redraws the list so the sound row's getValue shows the new ringtone title.
            notifyDataSetChanged();
        }
    }

    /**
     * Reports which page this adapter stands for, using the activity's PAGE_ALARM constant.
     */
    @Override public int getPage() {
        return SettingsActivity.PAGE_ALARM;
    }
}
