/*
 * Turns items into an HTML string and hands it to print. printDateRange loads events and tasks for
 * a range of Julian days and lists them under one heading per day. printListView copies an
 * adapter's rows. print renders the string in an off-screen WebView and starts the print job only
 * once the page has loaded, keeping the WebView in sPrintWebView meanwhile. Titles and date texts
 * are passed through Html.escapeHtml before they enter the markup.
 */
package com.gardaza.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Adapter;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.BaseTimedModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.ModelComparators;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Prints lists of items through the system print service: the items are written as an HTML page
 * that a WebView lays out for printing.
 */
public class UtilsPrint {

	/** Held while the page is laid out, so the WebView is not collected before printing starts. */
	private static WebView sPrintWebView;

	/**
	 * PrintManager, which print uses, arrived in the framework with KitKat (API 19).
	 */
	public static boolean isPrintingSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Prints the events and tasks of the days from 'from' to 'to', day by day.
	 */
	public static void printDateRange(Activity activity, long from, long to) {
		int firstDay = UtilsDate.getJulianDay(from);
		// The end is clamped to the start, so a 'to' before 'from' still prints one day: firstDay
		// 100 and a 'to' on day 98 give lastDay 100.
		int lastDay = Math.max(firstDay, UtilsDate.getJulianDay(to));
		ArrayList<BaseModel> events = new ArrayList<BaseModel>();
		// The count is inclusive: days 100 to 106 load 7 days.
		ModelInstance.loadEvents(activity, events, firstDay, lastDay - firstDay + 1, 0, null);
		ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
		ModelTask.loadTasks(activity, tasks, firstDay, lastDay - firstDay + 1, 0, null);
		events.addAll(tasks);
		// Tasks are merged into the event list and sorted once, so every day's entries follow
		// eventTaskComparator's order.
		Collections.sort(events, ModelComparators.eventTaskComparator(activity));

		StringBuilder html = new StringBuilder();
		// Every day scans the whole merged list, so the work grows as days times items.
		for (int jd = firstDay; jd <= lastDay; jd++) {
			html.append("<h3>").append(Html.escapeHtml(UtilsDate.formatDayName(activity, UtilsDate.julianDayToDate(jd))))
					.append("</h3><ul>");
			for (BaseModel model : events) {
				// Every loaded event and task must be a BaseTimedModel, or this cast throws
				// ClassCastException.
				BaseTimedModel timed = (BaseTimedModel) model;
				// A task appears only on its own day. An event appears on each day from its start
				// to its end, inclusive, so one spanning days 100 to 102 is listed three times.
				boolean onDay = (model instanceof ModelTask) ? ((ModelTask) model).getDay() == jd
						: timed.getStartDay() <= jd && jd <= timed.getEndDay();
				if (!onDay)
					continue;
				html.append("<li>");
				// All-day items get no time prefix; a timed multi-day event shows its start time
				// on each day it is listed.
				if (!timed.drawAsAllDay()) {
					html.append(Html.escapeHtml(DateUtils.formatDateTime(activity, timed.getStartMillis(),
							DateUtils.FORMAT_SHOW_TIME))).append(" ");
				}
				html.append(Html.escapeHtml(model.getDisplayTitle(activity))).append("</li>");
			}
			html.append("</ul>");
		}
		print(activity, activity.getString(R.string.app_name), html.toString());
	}

	/**
	 * Prints the rows of a list: group headers as headings, items as lines.
	 */
	public static void printListView(Activity activity, String title, Adapter adapter) {
		StringBuilder html = new StringBuilder();
		html.append("<h2>").append(Html.escapeHtml(title)).append("</h2>");
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof GroupedListAdapter.GroupedListGroup) {
				String groupTitle = ((GroupedListAdapter.GroupedListGroup) item).getTitle();
				if (!TextUtils.isEmpty(groupTitle))
					html.append("<h3>").append(Html.escapeHtml(groupTitle)).append("</h3>");
			} else if (item instanceof GroupedListAdapter.GroupedListItem) {
				GroupedListAdapter.GroupedListItem listItem = (GroupedListAdapter.GroupedListItem) item;
				// A row whose cookie is a BaseModel prints that model's display title; other rows
				// print mTitle, and a null text becomes an empty string.
				CharSequence text = listItem.mCookie instanceof BaseModel
						? ((BaseModel) listItem.mCookie).getDisplayTitle(activity) : listItem.mTitle;
				html.append("<div>").append(Html.escapeHtml(text == null ? "" : text)).append("</div>");
			}
		}
		print(activity, title, html.toString());
	}

	/**
	 * Asynchronous: the method returns before printing starts, and the job is handed to
	 * PrintManager in onPageFinished.
	 */
	private static void print(final Activity activity, final String jobName, String body) {
		WebView webView = new WebView(activity);
		// The client is set before the load so that the onPageFinished callback is in place when
		// the page completes.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
				printManager.print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
				// Clears the reference once the print adapter is handed over; a second print
				// started meanwhile replaces the first WebView in sPrintWebView.
				sPrintWebView = null;
			}
		});
		// A null base URL, with the body wrapped in a bare html/body shell.
		webView.loadDataWithBaseURL(null, "<html><body>" + body + "</body></html>", "text/html", "UTF-8", null);
		sPrintWebView = webView;
	}
}
