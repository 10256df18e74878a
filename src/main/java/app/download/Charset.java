/*
 * Lists the text encodings offered to the user. Each constant pairs a Java charset name with a
 * string resource that describes its script, plus the locales it suits by default. findByLocale
 * maps a device locale to the first constant whose locale list matches it. getCharsetNames and
 * getDisplayNames build arrays in declaration order, so an index picked from either array names
 * the same constant in values(). Constants whose names contain "=>" have resource id 0 and no
 * locales.
 */
package app.download;

import android.content.Context;

import com.pelreren.musictageditor.R;

import java.util.EnumSet;
import java.util.Locale;

public enum Charset {
	UTF8("UTF-8", R.string.charset_unicode),
	UTF16("UTF-16", R.string.charset_unicode),
	UTF16LE("UTF-16LE", R.string.charset_unicode),
	UTF16BE("UTF-16BE", R.string.charset_unicode),
	ISO8859_1("ISO-8859-1", R.string.charset_west_europe, Locale.US, Locale.UK, Locale.ENGLISH),
	GB18030("GB18030", R.string.charset_simplified_chinese, Locale.SIMPLIFIED_CHINESE, Locale.CHINESE, new Locale("zh", "SG")),
	BIG5("BIG5", R.string.charset_traditional_chinese, Locale.TRADITIONAL_CHINESE, new Locale("zh", "HK"), new Locale("zh", "MO")),
	Shift_JIS("Shift_JIS", R.string.charset_japanese, Locale.JAPAN, Locale.JAPANESE),
	EUC_JP("EUC_JP", R.string.charset_japanese, Locale.JAPAN, Locale.JAPANESE),
	EUCKR("EUC-KR", R.string.charset_korean, Locale.KOREA, Locale.KOREAN),
	/**
	 * Charset.forName would reject these "=>" names, because '=' and '>' are not legal in charset
	 * names. Their resource id 0 also means getDisplayNames gives them no parenthesised
	 * description.
	 */
	GB_BIG5("GB=>BIG5", 0),
	GB_JP("GB=>Shift_JIS", 0),
	GB_KR("GB=>EUC-KR", 0),
	BIG5_GB("BIG5=>GB", 0),
	BIG5_JP("BIG5=>Shift_JIS", 0),
	BIG5_KR("BIG5=>EUC-KR", 0),
	ISO8859_1_GB("ISO-8859-1=>GB", 0),
	ISO8859_1_BIG5("ISO-8859-1=>BIG5", 0),
	ISO8859_1_JP("ISO-8859-1=>Shift_JIS", 0),
	ISO8859_1_KR("ISO-8859-1=>EUC-KR", 0),
	ASMO708("ASMO-708", R.string.charset_arabic, new Locale("ar", "AE")),
	ISO8859_6("ISO-8859-6", R.string.charset_arabic, new Locale("ar", "AE")),
	WINDOWS1256("WINDOWS-1256", R.string.charset_arabic, new Locale("ar", "AE")),
	ISO8859_4("ISO-8859-4", R.string.charset_baltic, new Locale("lt", "LT"), new Locale("lv", "LV")),
	WINDOWS1257("WINDOWS-1257", R.string.charset_baltic, new Locale("lt", "LT"), new Locale("lv", "LV")),
	IBM852("IBM852", R.string.charset_central_european, Locale.GERMAN),
	ISO8859_2("ISO-8859-2", R.string.charset_central_european, Locale.GERMAN),
	WINDOWS1250("WINDOWS-1250", R.string.charset_central_european, Locale.GERMAN),
	CP866("CP866", R.string.charset_cyrillic, new Locale("ru", "RU")),
	ISO8859_5("ISO-8859-5", R.string.charset_cyrillic, new Locale("ru", "RU")),
	KOI8R("KOI8-R", R.string.charset_cyrillic, new Locale("ru", "RU")),
	KOI8U("KOI8-U", R.string.charset_cyrillic, new Locale("ru", "RU")),
	WINDOWS1251("WINDOWS-1251", R.string.charset_cyrillic, new Locale("ru", "RU")),
	ISO8859_7("ISO-8859-7", R.string.charset_greek, new Locale("el", "")),
	WINDOWS1253("WINDOWS-1253", R.string.charset_greek, new Locale("el", "")),
	ISO8859_8("ISO-8859-8", R.string.charset_hebrew),
	WINDOWS1255("WINDOWS-1255", R.string.charset_hebrew),
	WINDOWS874("WINDOWS-874", R.string.charset_thai, new Locale("th", "TH")),
	ISO8859_9("ISO-8859-9", R.string.charset_turkic, new Locale("tr", "TR")),
	WINDOWS1254("WINDOWS-1254", R.string.charset_turkic, new Locale("tr", "TR")),
	WINDOWS1258("WINDOWS-1258", R.string.charset_vietnamese, new Locale("vi", "VN")),
	WINDOWS1252("WINDOWS-1252", R.string.charset_west_europe);
	public String charsetName;
	public Locale[] locales;
	public int nameResId;

	/**
	 * When no locales are passed, the varargs array is empty rather than null, so findByLocale's
	 * inner loop simply finds nothing for these constants.
	 */
	Charset(String s, int i, Locale... lc) {
		charsetName = s;
		locales = lc;
		nameResId = i;
	}

	/**
	 * Scans in declaration order and returns the first hit, or null. Locale.JAPAN picks Shift_JIS
	 * before EUC_JP, and a bare "de" locale picks IBM852. Hebrew locales return null because those
	 * constants list no locales.
	 */
	public static Charset findByLocale(Locale locale) {
		for (Charset charset : EnumSet.allOf(Charset.class)) {
			final Locale[] ls = charset.locales;
			if (ls == null) {
				continue;
			}
			for (Locale l : ls) {
				// Both fields must match exactly. So "de_DE" does not match Locale.GERMAN, whose
				// country is empty.
				if (l.getCountry().equals(locale.getCountry()) && l.getLanguage().equals(locale.getLanguage())) {
					return charset;
				}
			}
		}
		return null;
	}

	public static String[] getCharsetNames() {
		final Charset[] cs = Charset.values();
		final String[] names = new String[cs.length];
		for (int i = 0; i < cs.length; i++) {
			names[i] = cs[i].charsetName;
		}
		return names;
	}

	public static String[] getDisplayNames(Context c) {
		final Charset[] cs = Charset.values();
		final String[] names = new String[cs.length];
		for (int i = 0; i < cs.length; i++) {
			// UTF8 becomes "UTF-8 (<resource text>)". GB_BIG5 becomes "GB=>BIG5 " with a trailing
			// space, because the format still inserts the separator.
			names[i] = String.format("%s %s", cs[i].charsetName, cs[i].nameResId != 0 ? "(" + c.getString(cs[i].nameResId) + ")" : "");
		}
		return names;
	}
}
