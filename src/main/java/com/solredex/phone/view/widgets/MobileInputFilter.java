package com.solredex.phone.view.widgets;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.solredex.phone.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileInputFilter
		implements InputFilter
{
	private final Pattern pattern;
	
	public MobileInputFilter(final String pattern)
	{
		this.pattern = Pattern.compile(pattern);
	}
	
	
	public CharSequence filter(final CharSequence   source,
							   final int            start,
							   final int            end,
							   final Spanned        destination,
							   final int            destinationStart,
							   final int            destinationEnd)
	{
		// When both the incoming text and the field are empty there is nothing to check, so the
		// edit is replaced by an empty string.
		if ((StringUtils.isEmptyOrNull(source.toString()) && StringUtils.isEmptyOrNull(destination.toString())))
		{
			return "";
		}
		
		// Build the text as it would look after this edit and accept the edit only if it matches
		final SpannableStringBuilder s = new SpannableStringBuilder(destination);
		// An empty source means a deletion, so the range is removed; otherwise the source takes
		// the place of the replaced range.
		if (source.length() == 0)
		{
			s.delete(destinationStart, destinationEnd);
		}
		else
		{
			s.replace(destinationStart, destinationEnd, source);
		}
		
		final Matcher matcher = pattern.matcher(s);
		// Returning the source unchanged accepts the edit as typed; returning an empty string
		// drops it.
		if (matcher.matches()) return source;
		else return "";
	}
}
