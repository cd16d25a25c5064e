package net.rendavo.tajweedquran.aymanswed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 as RSS writes them, and ISO 8601.
 */
public final class DateParser
{
	private static final String[] patterns = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

	private DateParser()
	{
	}

	/**
	 * null when the text has none of the known forms.
	 */
	public static Date parse(String text)
	{
		for (String pattern : DateParser.patterns)
		{
			try
			{
				return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
			}
			catch (ParseException ex)
			{
				// Try the next form
			}
		}
		return null;
	}
}
