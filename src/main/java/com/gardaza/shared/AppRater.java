/*
 * Counts launches and, for purchased or subscribed users, shows a one-to-five-star rating dialog
 * once more than 20 launches have passed and a stored schedule time is in the past. Launch count
 * and schedule live in Prefs and are updated on every call. Five stars opens the store listing, a
 * lower rating offers a Helpshift conversation, and any rating or the never button pushes the
 * schedule to Long.MAX_VALUE; later reschedules it 14 days ahead.
 */
package com.gardaza.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.helpshift.Helpshift;
import com.gardaza.R;
import com.gardaza.prefs.Prefs;

import java.util.HashMap;

public class AppRater
{
	/**
	 * 14 days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
	 */
	private static final long RATE_INTERVAL = 1209600000L; // 14 days
	private static final int MIN_LAUNCHES = 20;

	// Increases the launch counter and potentially shows a dialog to rate the app.
	public static void triggerRater(final Activity ctx)
	{
		final Prefs prefs = Prefs.getInstance(ctx);
		// The count rises on every call, including for users who never see the dialog.
		int launchesCount = prefs.getInt("appLaunchesCount");
		launchesCount++;
		prefs.setInt("appLaunchesCount", launchesCount);

		long rateSchedule = prefs.getLong("appRateScheduled");
		// A stored 0 means no schedule yet, so the first reminder is set relative to the first
		// launch time rather than now.
		if (rateSchedule == 0)
		{
			// Init to 14 days in the future after 1st launch.
			rateSchedule = prefs.getLong("appFirstLaunchTime") + RATE_INTERVAL;
			prefs.setLong("appRateScheduled", rateSchedule);
		}

		if (!prefs.getBoolean("appPurchased") && !prefs.isSubscriptionValid())
			return; // Only nag paid users.

		// Both must hold: with MIN_LAUNCHES 20, the 21st call is the first that can show the
		// dialog.
		if (launchesCount > MIN_LAUNCHES && rateSchedule < System.currentTimeMillis())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(R.string.title_rate);
			CharSequence items[] = new CharSequence[5];

			// Generate the items to choose from, from five stars down to one.
			for (int j = 0; j < 5; j++)
			{
				SpannableStringBuilder text = new SpannableStringBuilder();

				// Inner loop to generate the stars
				for (int i = 0; i < 5; i++)
				{
					// Each ImageSpan replaces exactly one character, so a space is appended before
					// each star is attached.
					text.append(" "); // img span reqs: 1 char per span. must be loop added.
					// Row j fills 5 - j stars, so row 0 shows five filled stars and row 3 shows
					// two filled and three empty.
					text.setSpan(new ImageSpan(ctx, (5 - j) > i ? R.drawable.icon_starred : R.drawable.icon_starred_off),
							text.length() - 1, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}

				items[j] = text;
			}

			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (ctx == null || ctx.isDestroyed() || ctx.isFinishing())
						return;

					// Long.MAX_VALUE makes the schedule check fail on every later launch, whatever
					// rating was chosen.
					prefs.setLong("appRateScheduled", Long.MAX_VALUE); // never.
					dialog.dismiss();

					// Index 0 is the five-star row; only that row leads to the store.
					if (which == 0)
					{
						String appName = ctx.getPackageName();
						try
						{
							ctx.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
						}
						catch (ActivityNotFoundException anfe)
						{
							// If no app handles the market scheme, the same listing is opened as a
							// web page.
							ctx.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
						}
					}
					else
					{
						Utils.showYesNoDialog(ctx, R.string.title_feedback_request, R.string.message_feedback_request, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlg, int ok)
							{
								if (ctx == null || ctx.isDestroyed() || ctx.isFinishing()) return;
								final HashMap<String, Object> config = new HashMap<>();
								Helpshift.showConversation(ctx, config);
							}
						});
					}
				}
			});

			builder.setNegativeButton(R.string.button_never, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (ctx == null || ctx.isDestroyed() || ctx.isFinishing()) return;
					prefs.setLong("appRateScheduled", Long.MAX_VALUE); // never.
				}
			});

			builder.setNeutralButton(R.string.button_later, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (ctx == null || ctx.isDestroyed() || ctx.isFinishing()) return;
					// Later restarts the wait from now, not from the first launch.
					prefs.setLong("appRateScheduled", System.currentTimeMillis() + RATE_INTERVAL); // remind later
				}
			});

			builder.show();
		}
	}
}
