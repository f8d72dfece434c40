/*
 * Converts between plain text and HTML fragments using three regex-driven passes: one inserts
 * zero-width break points into long runs of word characters, one removes tags and then decodes
 * entities through a static name table, and one escapes the markup characters. Each method scans
 * its input with a Matcher and rebuilds the result with appendReplacement and appendTail, so
 * unmatched text is copied through unchanged. The only shared state is the pattern constants and
 * the entity map, which is filled once in a static initializer and only read afterwards. The
 * methods do not depend on each other and may be called in any order.
 */
package com.fentarel.android.core;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, and no instance state is kept.
 */
public class HtmlTextUtils {

	/**
	 * Matches exactly 20 ASCII word characters ([A-Za-z0-9_] under default flags), but only when
	 * at least 5 more follow. The lookahead does not consume those 5, so the next search resumes
	 * right after the 20. For a 45-character run, matches end at 20 and 40, and the last 5 are too
	 * short to start a new match. A 44-character run breaks only after 20, because at 40 only 4
	 * characters remain.
	 */
	private static final Pattern LONGWORD_PATTERN = Pattern.compile("(\\w{20})(?=\\w{5})");

	/**
	 * Matches an opening, closing or self-closing tag: '<', an optional '/', a name of word
	 * characters, then either attributes with optional values in double quotes, single quotes or
	 * unquoted, or bare whitespace, then an optional '/' and '>'. A '<' not directly followed by a
	 * word character, as in "a < b", is left alone. Quoted values match lazily, so a '>' inside
	 * quotes stays part of the tag. '.' does not match line breaks, so a quoted value spanning
	 * lines keeps that tag from matching.
	 */
	private static final Pattern HTMLTAG_PATTERN = Pattern.compile(
	  "</?\\w+((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>");

	/**
	 * Group 1 captures the entity body: a name such as 'amp', or '#' followed by digits, or '#'
	 * followed by 'x' and hex digits (which are all word characters too).
	 */
	private static final Pattern HTMLENTITY_PATTERN = Pattern.compile("&(#?\\w+);");
	
	/**
	 * Only these four characters are escaped; apostrophes pass through unchanged.
	 */
	private static final Pattern HTMLESCAPE_PATTERN = Pattern.compile("[<>&\"]");
	
	/**
	 * Keys are case-sensitive, so 'Agrave' and 'agrave' map to different characters. A name absent
	 * from the map falls through to the numeric fallback in htmlStrip.
	 */
	private static final Map<String, String> HTMLENTITY_REPLACEMENTS = new HashMap<String, String>();
	
	static {
		HTMLENTITY_REPLACEMENTS.put("quot", "\"");
		HTMLENTITY_REPLACEMENTS.put("apos", "'");
		HTMLENTITY_REPLACEMENTS.put("amp", "&");
		HTMLENTITY_REPLACEMENTS.put("lt", "<");
		HTMLENTITY_REPLACEMENTS.put("gt", ">");
		HTMLENTITY_REPLACEMENTS.put("nbsp", "\u00A0");
		HTMLENTITY_REPLACEMENTS.put("iexcl", "\u00A1");
		HTMLENTITY_REPLACEMENTS.put("cent", "\u00A2");
		HTMLENTITY_REPLACEMENTS.put("pound", "\u00A3");
		HTMLENTITY_REPLACEMENTS.put("curren", "\u00A4");
		HTMLENTITY_REPLACEMENTS.put("yen", "\u00A5");
		HTMLENTITY_REPLACEMENTS.put("brvbar", "\u00A6");
		HTMLENTITY_REPLACEMENTS.put("sect", "\u00A7");
		HTMLENTITY_REPLACEMENTS.put("uml", "\u00A8");
		HTMLENTITY_REPLACEMENTS.put("copy", "\u00A9");
		HTMLENTITY_REPLACEMENTS.put("ordf", "\u00AA");
		HTMLENTITY_REPLACEMENTS.put("laquo", "\u00AB");
		HTMLENTITY_REPLACEMENTS.put("not", "\u00AC");
		HTMLENTITY_REPLACEMENTS.put("shy", "\u00AD");
		HTMLENTITY_REPLACEMENTS.put("reg", "\u00AE");
		HTMLENTITY_REPLACEMENTS.put("macr", "\u00AF");
		HTMLENTITY_REPLACEMENTS.put("deg", "\u00B0");
		HTMLENTITY_REPLACEMENTS.put("plusmn", "\u00B1");
		HTMLENTITY_REPLACEMENTS.put("sup2", "\u00B2");
		HTMLENTITY_REPLACEMENTS.put("sup3", "\u00B3");
		HTMLENTITY_REPLACEMENTS.put("acute", "\u00B4");
		HTMLENTITY_REPLACEMENTS.put("micro", "\u00B5");
		HTMLENTITY_REPLACEMENTS.put("para", "\u00B6");
		HTMLENTITY_REPLACEMENTS.put("middot", "\u00B7");
		HTMLENTITY_REPLACEMENTS.put("cedil", "\u00B8");
		HTMLENTITY_REPLACEMENTS.put("sup1", "\u00B9");
		HTMLENTITY_REPLACEMENTS.put("ordm", "\u00BA");
		HTMLENTITY_REPLACEMENTS.put("raquo", "\u00BB");
		HTMLENTITY_REPLACEMENTS.put("frac14", "\u00BC");
		HTMLENTITY_REPLACEMENTS.put("frac12", "\u00BD");
		HTMLENTITY_REPLACEMENTS.put("frac34", "\u00BE");
		HTMLENTITY_REPLACEMENTS.put("iquest", "\u00BF");
		HTMLENTITY_REPLACEMENTS.put("times", "\u00D7");
		HTMLENTITY_REPLACEMENTS.put("divide", "\u00F7");
		HTMLENTITY_REPLACEMENTS.put("Agrave", "\u00C0");
		HTMLENTITY_REPLACEMENTS.put("Aacute", "\u00C1");
		HTMLENTITY_REPLACEMENTS.put("Acirc", "\u00C2");
		HTMLENTITY_REPLACEMENTS.put("Atilde", "\u00C3");
		HTMLENTITY_REPLACEMENTS.put("Auml", "\u00C4");
		HTMLENTITY_REPLACEMENTS.put("Aring", "\u00C5");
		HTMLENTITY_REPLACEMENTS.put("AElig", "\u00C6");
		HTMLENTITY_REPLACEMENTS.put("Ccedil", "\u00C7");
		HTMLENTITY_REPLACEMENTS.put("Egrave", "\u00C8");
		HTMLENTITY_REPLACEMENTS.put("Eacute", "\u00C9");
		HTMLENTITY_REPLACEMENTS.put("Ecirc", "\u00CA");
		HTMLENTITY_REPLACEMENTS.put("Euml", "\u00CB");
		HTMLENTITY_REPLACEMENTS.put("Igrave", "\u00CC");
		HTMLENTITY_REPLACEMENTS.put("Iacute", "\u00CD");
		HTMLENTITY_REPLACEMENTS.put("Icirc", "\u00CE");
		HTMLENTITY_REPLACEMENTS.put("Iuml", "\u00CF");
		HTMLENTITY_REPLACEMENTS.put("ETH", "\u00D0");
		HTMLENTITY_REPLACEMENTS.put("Ntilde", "\u00D1");
		HTMLENTITY_REPLACEMENTS.put("Ograve", "\u00D2");
		HTMLENTITY_REPLACEMENTS.put("Oacute", "\u00D3");
		HTMLENTITY_REPLACEMENTS.put("Ocirc", "\u00D4");
		HTMLENTITY_REPLACEMENTS.put("Otilde", "\u00D5");
		HTMLENTITY_REPLACEMENTS.put("Ouml", "\u00D6");
		HTMLENTITY_REPLACEMENTS.put("Oslash", "\u00D8");
		HTMLENTITY_REPLACEMENTS.put("Ugrave", "\u00D9");
		HTMLENTITY_REPLACEMENTS.put("Uacute", "\u00DA");
		HTMLENTITY_REPLACEMENTS.put("Ucirc", "\u00DB");
		HTMLENTITY_REPLACEMENTS.put("Uuml", "\u00DC");
		HTMLENTITY_REPLACEMENTS.put("Yacute", "\u00DD");
		HTMLENTITY_REPLACEMENTS.put("THORN", "\u00DE");
		HTMLENTITY_REPLACEMENTS.put("szlig", "\u00DF");
		HTMLENTITY_REPLACEMENTS.put("agrave", "\u00E0");
		HTMLENTITY_REPLACEMENTS.put("aacute", "\u00E1");
		HTMLENTITY_REPLACEMENTS.put("acirc", "\u00E2");
		HTMLENTITY_REPLACEMENTS.put("atilde", "\u00E3");
		HTMLENTITY_REPLACEMENTS.put("auml", "\u00E4");
		HTMLENTITY_REPLACEMENTS.put("aring", "\u00E5");
		HTMLENTITY_REPLACEMENTS.put("aelig", "\u00E6");
		HTMLENTITY_REPLACEMENTS.put("ccedil", "\u00E7");
		HTMLENTITY_REPLACEMENTS.put("egrave", "\u00E8");
		HTMLENTITY_REPLACEMENTS.put("eacute", "\u00E9");
		HTMLENTITY_REPLACEMENTS.put("ecirc", "\u00EA");
		HTMLENTITY_REPLACEMENTS.put("euml", "\u00EB");
		HTMLENTITY_REPLACEMENTS.put("igrave", "\u00EC");
		HTMLENTITY_REPLACEMENTS.put("iacute", "\u00ED");
		HTMLENTITY_REPLACEMENTS.put("icirc", "\u00EE");
		HTMLENTITY_REPLACEMENTS.put("iuml", "\u00EF");
		HTMLENTITY_REPLACEMENTS.put("eth", "\u00F0");
		HTMLENTITY_REPLACEMENTS.put("ntilde", "\u00F1");
		HTMLENTITY_REPLACEMENTS.put("ograve", "\u00F2");
		HTMLENTITY_REPLACEMENTS.put("oacute", "\u00F3");
		HTMLENTITY_REPLACEMENTS.put("ocirc", "\u00F4");
		HTMLENTITY_REPLACEMENTS.put("otilde", "\u00F5");
		HTMLENTITY_REPLACEMENTS.put("ouml", "\u00F6");
		HTMLENTITY_REPLACEMENTS.put("oslash", "\u00F8");
		HTMLENTITY_REPLACEMENTS.put("ugrave", "\u00F9");
		HTMLENTITY_REPLACEMENTS.put("uacute", "\u00FA");
		HTMLENTITY_REPLACEMENTS.put("ucirc", "\u00FB");
		HTMLENTITY_REPLACEMENTS.put("uuml", "\u00FC");
		HTMLENTITY_REPLACEMENTS.put("yacute", "\u00FD");
		HTMLENTITY_REPLACEMENTS.put("thorn", "\u00FE");
		HTMLENTITY_REPLACEMENTS.put("yuml", "\u00FF");
		HTMLENTITY_REPLACEMENTS.put("forall", "\u2200");
		HTMLENTITY_REPLACEMENTS.put("part", "\u2202");
		HTMLENTITY_REPLACEMENTS.put("exist", "\u2203");
		HTMLENTITY_REPLACEMENTS.put("empty", "\u2205");
		HTMLENTITY_REPLACEMENTS.put("nabla", "\u2207");
		HTMLENTITY_REPLACEMENTS.put("isin", "\u2208");
		HTMLENTITY_REPLACEMENTS.put("notin", "\u2209");
		HTMLENTITY_REPLACEMENTS.put("ni", "\u220B");
		HTMLENTITY_REPLACEMENTS.put("prod", "\u220F");
		HTMLENTITY_REPLACEMENTS.put("sum", "\u2211");
		HTMLENTITY_REPLACEMENTS.put("minus", "\u2212");
		HTMLENTITY_REPLACEMENTS.put("lowast", "\u2217");
		HTMLENTITY_REPLACEMENTS.put("radic", "\u221A");
		HTMLENTITY_REPLACEMENTS.put("prop", "\u221D");
		HTMLENTITY_REPLACEMENTS.put("infin", "\u221E");
		HTMLENTITY_REPLACEMENTS.put("ang", "\u2220");
		HTMLENTITY_REPLACEMENTS.put("and", "\u2227");
		HTMLENTITY_REPLACEMENTS.put("or", "\u2228");
		HTMLENTITY_REPLACEMENTS.put("cap", "\u2229");
		HTMLENTITY_REPLACEMENTS.put("cup", "\u222A");
		HTMLENTITY_REPLACEMENTS.put("int", "\u222B");
		HTMLENTITY_REPLACEMENTS.put("there4", "\u2234");
		HTMLENTITY_REPLACEMENTS.put("sim", "\u223C");
		HTMLENTITY_REPLACEMENTS.put("cong", "\u2245");
		HTMLENTITY_REPLACEMENTS.put("asymp", "\u2248");
		HTMLENTITY_REPLACEMENTS.put("ne", "\u2260");
		HTMLENTITY_REPLACEMENTS.put("equiv", "\u2261");
		HTMLENTITY_REPLACEMENTS.put("le", "\u2264");
		HTMLENTITY_REPLACEMENTS.put("ge", "\u2265");
		HTMLENTITY_REPLACEMENTS.put("sub", "\u2282");
		HTMLENTITY_REPLACEMENTS.put("sup", "\u2283");
		HTMLENTITY_REPLACEMENTS.put("nsub", "\u2284");
		HTMLENTITY_REPLACEMENTS.put("sube", "\u2286");
		HTMLENTITY_REPLACEMENTS.put("supe", "\u2287");
		HTMLENTITY_REPLACEMENTS.put("oplus", "\u2295");
		HTMLENTITY_REPLACEMENTS.put("otimes", "\u2297");
		HTMLENTITY_REPLACEMENTS.put("perp", "\u22A5");
		HTMLENTITY_REPLACEMENTS.put("sdot", "\u22C5");
		HTMLENTITY_REPLACEMENTS.put("Alpha", "\u0391");
		HTMLENTITY_REPLACEMENTS.put("Beta", "\u0392");
		HTMLENTITY_REPLACEMENTS.put("Gamma", "\u0393");
		HTMLENTITY_REPLACEMENTS.put("Delta", "\u0394");
		HTMLENTITY_REPLACEMENTS.put("Epsilon", "\u0395");
		HTMLENTITY_REPLACEMENTS.put("Zeta", "\u0396");
		HTMLENTITY_REPLACEMENTS.put("Eta", "\u0397");
		HTMLENTITY_REPLACEMENTS.put("Theta", "\u0398");
		HTMLENTITY_REPLACEMENTS.put("Iota", "\u0399");
		HTMLENTITY_REPLACEMENTS.put("Kappa", "\u039A");
		HTMLENTITY_REPLACEMENTS.put("Lambda", "\u039B");
		HTMLENTITY_REPLACEMENTS.put("Mu", "\u039C");
		HTMLENTITY_REPLACEMENTS.put("Nu", "\u039D");
		HTMLENTITY_REPLACEMENTS.put("Xi", "\u039E");
		HTMLENTITY_REPLACEMENTS.put("Omicron", "\u039F");
		HTMLENTITY_REPLACEMENTS.put("Pi", "\u03A0");
		HTMLENTITY_REPLACEMENTS.put("Rho", "\u03A1");
		HTMLENTITY_REPLACEMENTS.put("Sigma", "\u03A3");
		HTMLENTITY_REPLACEMENTS.put("Tau", "\u03A4");
		HTMLENTITY_REPLACEMENTS.put("Upsilon", "\u03A5");
		HTMLENTITY_REPLACEMENTS.put("Phi", "\u03A6");
		HTMLENTITY_REPLACEMENTS.put("Chi", "\u03A7");
		HTMLENTITY_REPLACEMENTS.put("Psi", "\u03A8");
		HTMLENTITY_REPLACEMENTS.put("Omega", "\u03A9");
		HTMLENTITY_REPLACEMENTS.put("alpha", "\u03B1");
		HTMLENTITY_REPLACEMENTS.put("beta", "\u03B2");
		HTMLENTITY_REPLACEMENTS.put("gamma", "\u03B3");
		HTMLENTITY_REPLACEMENTS.put("delta", "\u03B4");
		HTMLENTITY_REPLACEMENTS.put("epsilon", "\u03B5");
		HTMLENTITY_REPLACEMENTS.put("zeta", "\u03B6");
		HTMLENTITY_REPLACEMENTS.put("eta", "\u03B7");
		HTMLENTITY_REPLACEMENTS.put("theta", "\u03B8");
		HTMLENTITY_REPLACEMENTS.put("iota", "\u03B9");
		HTMLENTITY_REPLACEMENTS.put("kappa", "\u03BA");
		HTMLENTITY_REPLACEMENTS.put("lambda", "\u03BB");
		HTMLENTITY_REPLACEMENTS.put("mu", "\u03BC");
		HTMLENTITY_REPLACEMENTS.put("nu", "\u03BD");
		HTMLENTITY_REPLACEMENTS.put("xi", "\u03BE");
		HTMLENTITY_REPLACEMENTS.put("omicron", "\u03BF");
		HTMLENTITY_REPLACEMENTS.put("pi", "\u03C0");
		HTMLENTITY_REPLACEMENTS.put("rho", "\u03C1");
		HTMLENTITY_REPLACEMENTS.put("sigmaf", "\u03C2");
		HTMLENTITY_REPLACEMENTS.put("sigma", "\u03C3");
		HTMLENTITY_REPLACEMENTS.put("tau", "\u03C4");
		HTMLENTITY_REPLACEMENTS.put("upsilon", "\u03C5");
		HTMLENTITY_REPLACEMENTS.put("phi", "\u03C6");
		HTMLENTITY_REPLACEMENTS.put("chi", "\u03C7");
		HTMLENTITY_REPLACEMENTS.put("psi", "\u03C8");
		HTMLENTITY_REPLACEMENTS.put("omega", "\u03C9");
		HTMLENTITY_REPLACEMENTS.put("thetasym", "\u03D1");
		HTMLENTITY_REPLACEMENTS.put("upsih", "\u03D2");
		HTMLENTITY_REPLACEMENTS.put("piv", "\u03D6");
		HTMLENTITY_REPLACEMENTS.put("OElig", "\u0152");
		HTMLENTITY_REPLACEMENTS.put("oelig", "\u0153");
		HTMLENTITY_REPLACEMENTS.put("Scaron", "\u0160");
		HTMLENTITY_REPLACEMENTS.put("scaron", "\u0161");
		HTMLENTITY_REPLACEMENTS.put("Yuml", "\u0178");
		HTMLENTITY_REPLACEMENTS.put("fnof", "\u0192");
		HTMLENTITY_REPLACEMENTS.put("circ", "\u02C6");
		HTMLENTITY_REPLACEMENTS.put("tilde", "\u02DC");
		HTMLENTITY_REPLACEMENTS.put("ensp", "\u2002");
		HTMLENTITY_REPLACEMENTS.put("emsp", "\u2003");
		HTMLENTITY_REPLACEMENTS.put("thinsp", "\u2009");
		HTMLENTITY_REPLACEMENTS.put("zwnj", "\u200C");
		HTMLENTITY_REPLACEMENTS.put("zwj", "\u200D");
		HTMLENTITY_REPLACEMENTS.put("lrm", "\u200E");
		HTMLENTITY_REPLACEMENTS.put("rlm", "\u200F");
		HTMLENTITY_REPLACEMENTS.put("ndash", "\u2013");
		HTMLENTITY_REPLACEMENTS.put("mdash", "\u2014");
		HTMLENTITY_REPLACEMENTS.put("lsquo", "\u2018");
		HTMLENTITY_REPLACEMENTS.put("rsquo", "\u2019");
		HTMLENTITY_REPLACEMENTS.put("sbquo", "\u201A");
		HTMLENTITY_REPLACEMENTS.put("ldquo", "\u201C");
		HTMLENTITY_REPLACEMENTS.put("rdquo", "\u201D");
		HTMLENTITY_REPLACEMENTS.put("bdquo", "\u201E");
		HTMLENTITY_REPLACEMENTS.put("dagger", "\u2020");
		HTMLENTITY_REPLACEMENTS.put("Dagger", "\u2021");
		HTMLENTITY_REPLACEMENTS.put("bull", "\u2022");
		HTMLENTITY_REPLACEMENTS.put("hellip", "\u2026");
		HTMLENTITY_REPLACEMENTS.put("permil", "\u2030");
		HTMLENTITY_REPLACEMENTS.put("prime", "\u2032");
		HTMLENTITY_REPLACEMENTS.put("Prime", "\u2033");
		HTMLENTITY_REPLACEMENTS.put("lsaquo", "\u2039");
		HTMLENTITY_REPLACEMENTS.put("rsaquo", "\u203A");
		HTMLENTITY_REPLACEMENTS.put("oline", "\u203E");
		HTMLENTITY_REPLACEMENTS.put("euro", "\u20AC");
		HTMLENTITY_REPLACEMENTS.put("trade", "\u2122");
		HTMLENTITY_REPLACEMENTS.put("larr", "\u2190");
		HTMLENTITY_REPLACEMENTS.put("uarr", "\u2191");
		HTMLENTITY_REPLACEMENTS.put("rarr", "\u2192");
		HTMLENTITY_REPLACEMENTS.put("darr", "\u2193");
		HTMLENTITY_REPLACEMENTS.put("harr", "\u2194");
		HTMLENTITY_REPLACEMENTS.put("crarr", "\u21B5");
		HTMLENTITY_REPLACEMENTS.put("lceil", "\u2308");
		HTMLENTITY_REPLACEMENTS.put("rceil", "\u2309");
		HTMLENTITY_REPLACEMENTS.put("lfloor", "\u230A");
		HTMLENTITY_REPLACEMENTS.put("rfloor", "\u230B");
		HTMLENTITY_REPLACEMENTS.put("loz", "\u25CA");
		HTMLENTITY_REPLACEMENTS.put("spades", "\u2660");
		HTMLENTITY_REPLACEMENTS.put("clubs", "\u2663");
		HTMLENTITY_REPLACEMENTS.put("hearts", "\u2665");
		HTMLENTITY_REPLACEMENTS.put("diams", "\u2666");
	}

	// Inserts a zero-width space after every 20 word characters when at least 5 more follow
	public static String splitLongWords(String value) {
		Matcher m = LONGWORD_PATTERN.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// The matched text is only word characters, so it holds no '$' or '\' and can serve as
			// a replacement string without quoting.
			m.appendReplacement(sb, m.group());
			// Appended after the 20 copied characters and before the unconsumed lookahead text, so
			// the break sits between them.
			sb.append("\u200B");
		}
		// Copies everything after the last match, including the short final tail of each long run.
		m.appendTail(sb);
		return sb.toString();
	}
	
	// Removes tags, then decodes named and numeric entities; unknown entities are dropped
	public static String htmlStrip(String value) {
		Matcher m = HTMLTAG_PATTERN.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// An empty replacement deletes the tag, while appendReplacement still copies the text
			// between tags.
			m.appendReplacement(sb, "");
		}
		m.appendTail(sb);
		// Tags are removed before entities are decoded, so '&lt;b&gt;' ends up as the literal text
		// '<b>' instead of being stripped as a tag.
		m = HTMLENTITY_PATTERN.matcher(sb);
		StringBuffer sb1 = new StringBuffer();
		// Replacements go into sb1 and are never rescanned, so '&amp;lt;' decodes once to '&lt;',
		// not to '<'.
		while (m.find()) {
			String e = m.group(1);
			String textValue;
			if (e.startsWith("#")) {
				textValue = "";
				// '#x41' and '#X41' select radix 16 and skip two characters, while '#65' uses
				// radix 10 and skips one; both yield 'A'.
				boolean hex = e.startsWith("#x") || e.startsWith("#X");
				// toChars returns a surrogate pair for code points above 0xFFFF. A bare '#x',
				// digits that overflow int, or a code point beyond the Unicode range raise
				// NumberFormatException or IllegalArgumentException. The former is a subclass of
				// the latter, so one catch handles both and leaves the entity replaced by an empty
				// string.
				try { textValue = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10))); }
				catch (IllegalArgumentException e1) {}
			}
			else {
				// Named lookup comes first; for example, 'copy' yields U+00A9.
				textValue = HTMLENTITY_REPLACEMENTS.get(e);
				if (textValue == null) {
					textValue = "";
					// A body without '#' that is all decimal digits is still read as a number, and
					// the cast keeps only the low 16 bits. So '&65;' gives 'A', and '&70000;'
					// gives U+1170, since 70000 - 65536 = 4464 = 0x1170.
					try { textValue = "" + (char)Integer.parseInt(e); }
					catch (NumberFormatException e1) {}
				}
			}
			// Decoded text may be '$' or '\' (for example from '&#36;'), which appendReplacement
			// would otherwise treat as a group reference or an escape, so it is quoted first.
			m.appendReplacement(sb1, Matcher.quoteReplacement(textValue));
		}
		m.appendTail(sb1);
		return sb1.toString();
	}
	
	/**
	 * Escapes each match in a single pass. Inserted entities are not rescanned, so their own '&'
	 * is not escaped again within one call: 'a<b & "c"' becomes 'a&lt;b &amp; &quot;c&quot;'.
	 * Calling it again on that output escapes those ampersands, turning '&lt;' into '&amp;lt;'.
	 */
	public static String text2html(String value) {
		Matcher m = HTMLESCAPE_PATTERN.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String ch = m.group(0);
			// No default branch is needed, because the pattern only ever matches these four
			// characters.
			switch (ch.charAt(0)) {
			case '"':
				ch = "&quot;";
				break;
			case '&':
				ch = "&amp;";
				break;
			case '<':
				ch = "&lt;";
				break;
			case '>':
				ch = "&gt;";
				break;
			}
			// Each replacement is a fixed entity containing no '$' or '\', so it needs no quoting.
			m.appendReplacement(sb, ch);
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
