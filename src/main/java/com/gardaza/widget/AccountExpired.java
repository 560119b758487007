/*
 * Shows a vertical banner with a red expiry notice and a blue, underlined terms link. The banner
 * becomes visible only once setExpiry gets a time in the past. setExpiry formats that time into
 * the notice and colors and underlines both the date and the "Click here" text. Taps on the notice
 * and on the terms text go to the registered AccountExpiredActions listener, if one is set. The
 * visibility field keeps the last decision so that onWindowFocusChanged can apply it again.
 */
package com.gardaza.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountExpired extends LinearLayout{
	
	private TextView textView;
	
	private TextView termsText;
	
	/**
	 * The last decision made by setExpiry; it stays false until setExpiry is called, so the banner
	 * starts hidden.
	 */
	private boolean visibility;
	
	private AccountExpiredActions accountExpiredActions;
	
	/**
	 * Reused by each setExpiry call to hold the expiry time for formatting.
	 */
	Date dateTime = new Date();

	public AccountExpired(Context context) {
		super(context);

		initLayout();
	}
	
	public AccountExpired(Context context, AttributeSet attrs){
		super(context, attrs);

		initLayout();
	}
	
	public AccountExpired(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		initLayout();
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AccountExpired(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);

        initLayout();
    }

	/**
	 * Both text views share one LayoutParams with margins given in pixels.
	 */
	private void initLayout() {
		setOrientation(LinearLayout.VERTICAL);

		LayoutParams params = 
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		params.setMargins(10, 25, 10, 10);
		
		textView = new TextView(getContext());
		textView.setLayoutParams(params);
		textView.setGravity(Gravity.START);
		textView.setTextColor(Color.RED);
		// The notice takes three format arguments: a date, a currency symbol and a price. Until
		// setExpiry supplies a date, the date is empty.
		textView.setText(String.format(getContext().getString(R.string.account_expired_notice), "", "$", 24.99));
		addView(textView);
		
		termsText = new TextView(getContext());
		termsText.setTextColor(Color.BLUE);
		SpannableString content = new SpannableString(getContext().getString(R.string.terms_amp_conditions));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		termsText.setLayoutParams(params);
		termsText.setText(content);
		addView(termsText);
		
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (accountExpiredActions != null){
					accountExpiredActions.onSubscribeClick(v);
				}
			}
			
		});
		
		termsText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (accountExpiredActions != null) {
					accountExpiredActions.onTermsClick(v);
				}
			}
		});
		
		// Stays hidden until setExpiry decides otherwise.
		setVisibility(View.GONE);
	}
	
	public void setExpiry(long expiry){
		// Shows the banner only for an expiry strictly before now: an expiry of 0 shows it, and
		// one equal to the current millisecond hides it.
		visibility = expiry < System.currentTimeMillis();
		Log.e("visibility", " => " + visibility);
		setVisibility(visibility ? View.VISIBLE : View.GONE);
		dateTime.setTime(expiry);
		// Two-digit day, abbreviated month name and four-digit year, in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy");
		String format = sdf.format(dateTime);
		String notice = String.format(getContext().getString(R.string.account_expired_notice), format, "$", 24.99);
		
		SpannableString content = new SpannableString(notice);
		// The date is located by its first occurrence in the formatted notice, and the underline
		// and blue color span exactly its length.
		int startIndex = notice.indexOf(format);
		int endIndex = startIndex + format.length();
		int flags = Spanned.SPAN_COMPOSING;
		
		content.setSpan(new UnderlineSpan(), startIndex, endIndex, flags);
		content.setSpan(new ForegroundColorSpan(Color.BLUE), startIndex, endIndex, flags);
		
		final String clickText = "Click here";
		// The same highlighting goes on the first occurrence of the literal "Click here" in the
		// formatted notice.
		startIndex = notice.indexOf(clickText);
		endIndex = startIndex + clickText.length();
		
		content.setSpan(new UnderlineSpan(), startIndex, endIndex, flags);
		content.setSpan(new ForegroundColorSpan(Color.BLUE), startIndex, endIndex, flags);
		
		textView.setText(content);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Applies the stored decision again on every window focus change, overriding any
		// visibility set on this view elsewhere.
		setVisibility(visibility ? View.VISIBLE : View.GONE);
		super.onWindowFocusChanged(hasWindowFocus);
	};
	
	public void setAccountExpiredActions(AccountExpiredActions accountExpiredActions){
		this.accountExpiredActions = accountExpiredActions;
	}
	
	/**
	 * The notice text triggers onSubscribeClick and the terms text triggers onTermsClick; nothing
	 * happens while no listener is set.
	 */
	public interface AccountExpiredActions{
		void onSubscribeClick(View v);
		
		void onTermsClick(View v);
	}
}
