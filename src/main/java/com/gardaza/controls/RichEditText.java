package com.gardaza.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.SuggestionSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.gardaza.shared.UtilsHtml;
import com.gardaza.shared.UtilsText;

/**
 * EditText whose bold, italic, underline and bullet buttons both show the style under the cursor
 * and set the style of text typed next. Reading and writing HTML keeps any text around a body tag.
 */
public class RichEditText extends EditText
{
	private static final int STYLE_BOLD = 0;
	private static final int STYLE_ITALIC = 1;
	private static final int STYLE_UNDERLINED = 2;
	private static final int STYLE_BULLET = 3;

	private ActionBarEx.BarButton boldToggle;
	private ActionBarEx.BarButton italicsToggle;
	private ActionBarEx.BarButton underlineToggle;
	private ActionBarEx.BarButton bulletToggle;

	private Html.ImageGetter imageGetter;

	/**
	 * Both are set together by setTextHTML, only when an opening body tag and a later closing tag
	 * are found; otherwise both are null.
	 */
	String mBodyStart;
	String mBodyEnd;

	public RichEditText(Context context)
	{
		super(context);
		initialize();
	}

	public RichEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}

	public RichEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize()
	{
		this.imageGetter = new Html.ImageGetter()
		{
			@Override
			public Drawable getDrawable(String source)
			{
				return null;
			}
		};

		addTextChangedListener(new RichTextWatcher());
	}

	/**
	 * Toggles a style on the selection. If any span of that kind touches the range, those spans
	 * are removed and nothing is added; otherwise one new span covers exactly the selection.
	 */
	private void toggleStyle(int style)
	{
		int selStart = this.getSelectionStart();
		int selEnd = this.getSelectionEnd();

		// The end can come before the start when the selection was made backwards.
		if(selStart > selEnd)
		{
			int temp = selEnd;
			selEnd = selStart;
			selStart = temp;
		}

		// Character styles need a non-empty selection; bullets work on the current line
		if(selStart >= selEnd && style != STYLE_BULLET)
		{
			return;
		}

		Spannable span = this.getText();

		switch(style)
		{
		case STYLE_BOLD:
			{
				// Unset bold
				boolean removed = false;
				// Only plain BOLD spans count here; a BOLD_ITALIC span is neither removed nor
				// treated as bold.
				StyleSpan[] toRemove = span.getSpans(selStart, selEnd, StyleSpan.class);
				for(int i = 0; i < toRemove.length; i++)
				{
					if(toRemove[i].getStyle() != Typeface.BOLD)
					{
						continue;
					}

					span.removeSpan(toRemove[i]);
					removed = true;
				}

				// If something that had bold was removed, that's it
				if(removed)
				{
					// Re-set the selection due to span changes
					this.setSelection(selStart, selEnd);

					return;
				}

				// Other; set bold
				span.setSpan(new StyleSpan(Typeface.BOLD), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

				// Re-set the selection due to span changes
				this.setSelection(selStart, selEnd);

				return;
			}
		case STYLE_ITALIC:
			{
				// Unset italics
				boolean removed = false;
				StyleSpan[] toRemove = span.getSpans(selStart, selEnd, StyleSpan.class);
				for(int i = 0; i < toRemove.length; i++)
				{
					if(toRemove[i].getStyle() != Typeface.ITALIC)
					{
						continue;
					}

					span.removeSpan(toRemove[i]);
					removed = true;
				}

				// If something that had italics was removed, that's it
				if(removed)
				{
					// Re-set the selection due to span changes
					this.setSelection(selStart, selEnd);

					return;
				}

				// Other; set italics
				span.setSpan(new StyleSpan(Typeface.ITALIC), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

				// Re-set the selection due to span changes
				this.setSelection(selStart, selEnd);

				return;
			}
		case STYLE_UNDERLINED:
			{
				// Unset underline
				boolean removed = false;
				UnderlineSpan[] toRemove = span.getSpans(selStart, selEnd, UnderlineSpan.class);
				for(int i = 0; i < toRemove.length; i++)
				{
					span.removeSpan(toRemove[i]);
					removed = true;
				}

				// If something that had underline was removed, that's it
				if(removed)
				{
					// Re-set the selection due to span changes
					this.setSelection(selStart, selEnd);

					return;
				}

				// Other; set underline
				span.setSpan(new UnderlineSpan(), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

				// Re-set the selection due to span changes
				this.setSelection(selStart, selEnd);

				return;
			}
		case STYLE_BULLET:
			{
				// Widened to whole lines: spanStart is the newline before the first line (or 0),
				// and spanEnd is the newline after the last line (or the text length).
				int spanStart = adjustBulletStart(span, selStart);
				int spanEnd = adjustBulletEnd(span, selEnd);

				// Unset bullets
				BulletSpan[] toRemove = span.getSpans(spanStart, spanEnd, BulletSpan.class);
				boolean removed = false;
				for(int i = 0; i < toRemove.length; i++)
				{
					span.removeSpan(toRemove[i]);
					removed = true;
				}

				// Only set bullets if none were unset
				if(!removed)
				{
					// Set on the first line
					if(spanStart == 0)
					{
						// Offset 0 has no newline before it, so the first line gets its bullet
						// here.
						span.setSpan(new BulletSpan(), 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
					}

					// Get the indexes of new lines within the range, and set a span on them there
					for(int i = spanStart; i < spanEnd; i++)
					{
						// Each newline in the range, including the one at spanStart, puts a
						// zero-width bullet at the start of the next line.
						if(span.charAt(i) == '\n')
						{
							span.setSpan(new BulletSpan(), i + 1, i + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
						}
					}
				}

				// Re-set the selection due to span changes
				this.setSelection(selStart, selEnd);
				return;
			}
		}
	}

	/**
	 * Returns the newline before the line holding start, or 0. The first step back makes an offset
	 * just after a newline belong to that line rather than the one above. With "ab\ncd", 3 or 4
	 * gives 2, and 1 gives 0; offsets past the end also step back.
	 */
	private int adjustBulletStart(CharSequence text, int start)
	{
		if(start > 0 )
		{
			start--;
		}

		while(start > 0 && (start >= text.length() || text.charAt(start) != '\n'))
		{
			start--;
		}

		return start;
	}

	/**
	 * Returns the first newline at or after end, or the text length. With "ab\ncd", 0 gives 2 and
	 * 4 gives 5.
	 */
	private int adjustBulletEnd(CharSequence text, int end )
	{
		while(end < text.length() && text.charAt(end) != '\n')
		{
			end++;
		}

		return end;
	}

	/**
	 * Syncs the buttons to the new selection. For a range, a style counts only if one span covers
	 * all of it, and bullets are not checked there, so the bullet button goes off. At offset 0
	 * there is no character before the cursor, so the range path is used.
	 */
	@Override
	public void onSelectionChanged(int selStart, int selEnd)
	{
		boolean hasBold = false;
		boolean hasItalics = false;
		boolean hasBullet = false;
		boolean hasUnderline = false;

		// With a plain cursor, look at the previous character instead
		if(selStart <= 0 || selStart != selEnd)
		{
			// There is a selection; determine if all of it has the particular style

			// Get all the spans we need to check
			CharacterStyle[] spans = getText().getSpans(selStart, selEnd, CharacterStyle.class);

			// Loop through the spans
			for(int i = 0; i < spans.length; i++)
			{
				if (spans[i] instanceof StyleSpan)
				{
					if (((StyleSpan) spans[i]).getStyle() == Typeface.BOLD)
					{
						if(getText().getSpanStart(spans[i]) <= selStart && getText().getSpanEnd(spans[i]) >= selEnd)
						{
							hasBold = true;
						}
					}
					else if (((StyleSpan)spans[i]).getStyle() == Typeface.ITALIC)
					{
						if(getText().getSpanStart(spans[i]) <= selStart && getText().getSpanEnd(spans[i]) >= selEnd)
						{
							hasItalics = true;
						}
					}
					else if (((StyleSpan) spans[i]).getStyle() == Typeface.BOLD_ITALIC)
					{
						if(getText().getSpanStart(spans[i]) <= selStart && getText().getSpanEnd(spans[i]) >= selEnd)
						{
							hasBold = true;
							hasItalics = true;
						}
					}
				}
				else if (spans[i] instanceof UnderlineSpan)
				{
					if(getText().getSpanStart(spans[i]) <= selStart && getText().getSpanEnd(spans[i]) >= selEnd)
					{
						hasUnderline = true;
					}
				}
			}
		}
		else
		{
			// No selection; check the styles of the character before the cursor

			// Get all the spans we need to check
			CharacterStyle[] spans = getText().getSpans(selStart - 1, selStart, CharacterStyle.class);

			// We want specific styles
			for(int i = 0; i < spans.length; i++)
			{
				if (spans[i] instanceof StyleSpan)
				{
					if (((StyleSpan) spans[i]).getStyle() == Typeface.BOLD)
					{
						hasBold = true;
					}
					else if (((StyleSpan) spans[i]).getStyle() == Typeface.ITALIC)
					{
						hasItalics = true;
					}
					else if (((StyleSpan) spans[i]).getStyle() == Typeface.BOLD_ITALIC)
					{
						hasBold = true;
						hasItalics = true;
					}
				}
				else if (spans[i] instanceof UnderlineSpan)
				{
					hasUnderline = true;
				}
			}

			int spanStart = adjustBulletStart(getText(), selStart - 1);
			int spanEnd = adjustBulletEnd(getText(), selStart);
			BulletSpan[] bullets = getText().getSpans(spanStart, spanEnd, BulletSpan.class);
			if(bullets.length != 0)
			{
				hasBullet = true;
			}
		}

		// The buttons stay null until their setters run, so each is checked.
		if(this.boldToggle != null)
		{
			this.boldToggle.setActive(hasBold);
		}
		if(this.italicsToggle != null)
		{
			this.italicsToggle.setActive(hasItalics);
		}
		if(this.underlineToggle != null)
		{
			this.underlineToggle.setActive(hasUnderline);
		}
		if(this.bulletToggle != null)
		{
			this.bulletToggle.setActive(hasBullet);
		}
	}

	public Spanned getSpannedText()
	{
		return this.getText();
	}

	public void setSpannedText(Spanned spannedText)
	{
		this.setText(spannedText);
	}

	public String getStringText()
	{
		return this.getText().toString();
	}

	public void setStringText(String stringText)
	{
		this.setText(stringText);
	}

	/**
	 * Returns plain text when there is no body wrapper and no styling spans; otherwise HTML,
	 * wrapped in the saved body text when there is any. Suggestion spans are removed from the live
	 * text itself.
	 */
	public String getTextHTML()
	{
		// Flush text to this control
		this.clearComposingText();

		String html;

		Editable txt = getText();

		// Explicitly remove SuggestionSpan spans
	    CharacterStyle[] styles = txt.getSpans(0, txt.length(), CharacterStyle.class);
	    for(CharacterStyle style : styles)
	    {
	        if (style instanceof SuggestionSpan)
	        {
	        	txt.removeSpan(style);
	        }
	    }

		// If we don't need to worry about maintaining the body tags or bullet spans, skip code to do so
	    if(mBodyStart == null || mBodyEnd == null)
	    {
		    // BulletSpan is not a CharacterStyle, so bullets need their own check before taking
		    // the plain-text path.
		    if(txt.getSpans(0, txt.length(), CharacterStyle.class).length == 0 && txt.getSpans(0, txt.length(), BulletSpan.class).length == 0)
		    {
		    	return txt.toString();
		    }
	    }

	    html = UtilsHtml.toHtml(txt);

	    // Replace body tags if necessary
		if(mBodyStart != null && mBodyEnd != null )
		{
			return mBodyStart + html + mBodyEnd;
		}

	    return html;
	}

	public void setTextHTML(String str)
	{
		// Cleared first so a wrapper from earlier text is never reused.
		mBodyStart = null;
		mBodyEnd = null;

		if( str != null )
		{
			// Remember the text around the body content, if a body tag exists
			int bodyTagStart = str.indexOf( "<body" );
			if( bodyTagStart != -1 )
			{
				int bodyTagEnd = str.indexOf( ">", bodyTagStart );
				int bodyTagDespStart = str.indexOf( "</body>", bodyTagEnd );
				if( bodyTagEnd != -1 && bodyTagDespStart != -1 )
				{
					// For "<html><body id=a>Hi</body></html>" this keeps "<html><body id=a>" and
					// "</body></html>". The whole string, wrapper included, is still passed on for
					// display.
					mBodyStart = str.substring( 0, bodyTagEnd + 1 );
					mBodyEnd = str.substring( bodyTagDespStart );
				}
			}
		}

		setText(UtilsText.formatCS(str));
	}

	public void setImageGetter(Html.ImageGetter imageGetter)
	{
		this.imageGetter = imageGetter;
	}

	public void setBoldToggleButton(ActionBarEx.BarButton boldButton)
	{
		this.boldToggle = boldButton;

		this.boldToggle.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// The button flips before toggleStyle, which changes nothing for an empty
				// selection; the flipped state then decides the style of the next typed characters
				// in the watcher.
				boldToggle.setActive(!boldToggle.isActive());
				RichEditText.this.toggleStyle(STYLE_BOLD);
			}
		});
	}

	public void setItalicsToggleButton(ActionBarEx.BarButton italicsButton)
	{
		this.italicsToggle = italicsButton;

		this.italicsToggle.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				italicsToggle.setActive(!italicsToggle.isActive());
				RichEditText.this.toggleStyle(STYLE_ITALIC);
			}
		});
	}

	public void setUnderlineToggleButton(ActionBarEx.BarButton underlineButton)
	{
		this.underlineToggle = underlineButton;

		this.underlineToggle.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				underlineToggle.setActive(!underlineToggle.isActive());
				RichEditText.this.toggleStyle(STYLE_UNDERLINED);
			}
		});
	}

	public void setBulletToggleButton(ActionBarEx.BarButton bulletButton)
	{
		this.bulletToggle = bulletButton;

		this.bulletToggle.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				bulletToggle.setActive(!bulletToggle.isActive());
				toggleStyle(STYLE_BULLET);
			}
		});
	}

	public void setImageInsertButton(View insertButton, final String imageResource)
	{
		insertButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				int offset = Selection.getSelectionStart(getText());

				// Create a Spanned from the string
				Spanned spannedImageString = Html.fromHtml("<img src=\""+imageResource+"\">", imageGetter, null);

				// insert text
				getText().insert(offset, spannedImageString);
			}
		});
	}

	public void setClearButton(View clearButton)
	{
		clearButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				RichEditText.this.setText("");
			}
		});
	}

	/**
	 * After each edit, applies the bullet and button state to the character just before the
	 * cursor, so typed text follows the buttons.
	 */
	private class RichTextWatcher implements TextWatcher
	{
		boolean mBackspace = false;
		boolean mNewChar = false;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Only a net change of one character counts. One removed and none added marks a
			// backspace; none removed and one added marks a new character. A replacement that
			// grows by one, such as 3 characters becoming 4, also counts as new.
			mBackspace = (before == count + 1);
			mNewChar = (before + 1 == count);
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			int selPreviousChar = Selection.getSelectionStart(getText());
			if (selPreviousChar < 0)
			{
				selPreviousChar = 0;
			}
			// With the cursor at 0 there is no previous character to style.
			if (selPreviousChar > 0)
			{
				if (mBackspace)
				{
					// When backspacing, drop the bullets at the cursor
					BulletSpan[] oldBulletSpan = s.getSpans(selPreviousChar, selPreviousChar, BulletSpan.class);
					for (BulletSpan span : oldBulletSpan)
					{
						s.removeSpan(span);
					}
				}

				// If the user is adding a new line and bullets are already present, add the new bullet manually
				if (mNewChar &&
					selPreviousChar > 0 &&
					s.charAt(selPreviousChar - 1) == '\n' &&
					bulletToggle != null &&
					bulletToggle.isActive())
				{
					// Carries the bullet onto the line just started, only while the bullet button
					// is on.
					s.setSpan(new BulletSpan(), selPreviousChar, selPreviousChar, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); 
				}

				// State variables that determine if the state of bold/underline/whatever the next insertion point should have
				StyleSpan bold = null;
				StyleSpan italics = null;
				UnderlineSpan underline = null;

				// Spans that affect the previous character
				CharacterStyle[] ss1 = s.getSpans(selPreviousChar-1, selPreviousChar, CharacterStyle.class);

				// Check each span for a style
				for(int i = 0; i < ss1.length; i++)
				{
					if (ss1[i] instanceof StyleSpan)
					{
						if (((StyleSpan)ss1[i]).getStyle() == Typeface.BOLD)
						{
							bold = (StyleSpan)ss1[i];
						}
						else if (((StyleSpan)ss1[i]).getStyle() == Typeface.ITALIC)
						{
							italics = (StyleSpan)ss1[i];
						}
					}
					else if (ss1[i] instanceof UnderlineSpan)
					{
						underline = (UnderlineSpan)ss1[i];
					}
				}

				// COMBINING
				// BOLD state change
				if (boldToggle != null)
				{
					// If toggle = on/true and no current bold span
					if (boldToggle.isActive() && bold == null)
					{
						// When the button is on, the new character gets its own bold span unless
						// one already reaches it.
						s.setSpan(new StyleSpan(Typeface.BOLD), selPreviousChar-1, selPreviousChar, 34);
					}
					// If toggle = off/false and existing bold span
					else if (!boldToggle.isActive() && bold != null)
					{
						// Figure out if we're in the middle of a span, if so, break it out as it is 'discontinuous'
						int start = s.getSpanStart(bold);
						int end = s.getSpanEnd(bold);
						s.removeSpan(bold);

						// Splits the span around the new character. Example: bold 2..8 with the
						// cursor at 5 gives 2..4 and 5..8, leaving the character at 4 plain.
						if (start <= selPreviousChar - 1)
						{
							s.setSpan(new StyleSpan(Typeface.BOLD), start, selPreviousChar - 1, 34);
						}

						if (end > selPreviousChar)
						{
							s.setSpan(new StyleSpan(Typeface.BOLD), selPreviousChar, end, 34);
						}
					}
				}

				// ITALICS state change
				// If toggle = on/true and no current italics span
				if (italicsToggle != null && italicsToggle.isActive() && italics == null)
				{
					s.setSpan(new StyleSpan(Typeface.ITALIC), selPreviousChar-1, selPreviousChar, 34);
				}
				// If toggle = off/false and existing italics span
				else if (italicsToggle != null && !italicsToggle.isActive() && italics != null)
				{
					// Figure out if we're in the middle of a span, if so, break it out as it is 'discontinuous'
					int start = s.getSpanStart(italics);
					int end = s.getSpanEnd(italics);
					s.removeSpan(italics);

					if (start <= selPreviousChar - 1)
					{
						s.setSpan(new StyleSpan(Typeface.ITALIC), start, selPreviousChar - 1, 34);
					}

					if (end > selPreviousChar)
					{
						s.setSpan(new StyleSpan(Typeface.ITALIC), selPreviousChar, end, 34);
					}
				}

				// UNDERLINE state change
				// If toggle = on/true and no current underline span
				if (underlineToggle != null && underlineToggle.isActive() && underline == null )
				{
					s.setSpan(new UnderlineSpan(), selPreviousChar - 1, selPreviousChar, 34);
				}
				// If toggle = off/false and existing underline span
				else if (underlineToggle != null && !underlineToggle.isActive() && underline != null)
				{
					// Figure out if we're in the middle of a span, if so, break it out as it is 'discontinuous'
					int start = s.getSpanStart(underline);
					int end = s.getSpanEnd(underline);
					s.removeSpan(underline);

					if (start <= selPreviousChar - 1)
					{
						s.setSpan(new UnderlineSpan(), start, selPreviousChar - 1, 34);
					}

					if (end > selPreviousChar)
					{
						s.setSpan(new UnderlineSpan(), selPreviousChar, end, 34);
					}
				}
			}
		}
	}
}
