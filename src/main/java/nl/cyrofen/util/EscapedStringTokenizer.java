package nl.cyrofen.util;

import java.util.NoSuchElementException;

/**
 * Splits text into tokens like StringTokenizer, but an escape character makes the next character
 * literal, and a quoted run stays one token. Escape characters are dropped from the token; quote
 * characters are kept. With the defaults, a\ b 'c d' gives the tokens "a b" and "'c d'".
 */
public class EscapedStringTokenizer {
	private String d_escape = "\\";
	private String d_quote = "'\"";
	private String d_delims = " \t\n\r\f";
	private String d_delimsescape = "";
	private boolean d_returndelims = false;
	private String d_text = null;
	private int d_index = 0;
	private int d_size = 0;

	/**
	 * Constructs a StringTokenizer on the specified String using the default
	 * delimiter set.
	 */
	public EscapedStringTokenizer(String text) {
		this(text, " \t\n\r\f", false, "\\", "'\"");
	}

	/**
	 * Constructs a StringTokenizer on the specified String using the given
	 * delimiter set.
	 * 
	 * @param text
	 *            the text to tokenize.
	 * @param delims
	 *            set of delimiters.
	 */
	public EscapedStringTokenizer(String text, String delims) {
		this(text, delims, false, "\\", "'\"");
	}

	/**
	 * Constructs a StringTokenizer on the specified String using the given
	 * delimiter set and escape.
	 * 
	 * @param text
	 *            the text to tokenize.
	 * @param delims
	 *            set of delimiters.
	 * @param escape
	 *            set of escape characters.
	 */
	public EscapedStringTokenizer(String text, String delims, String escape,
			String quote) {
		this(text, delims, false, escape, quote);
	}

	/**
	 * Constructs a StringTokenizer on the specified String using the given
	 * delimiter set and escape.
	 * 
	 * @param text
	 *            the text to tokenize.
	 * @param delims
	 *            set of delimiters.
	 * @param returnDelims
	 *            whether to return the delimiters as tokens.
	 * @param escape
	 *            set of escape characters.
	 */
	public EscapedStringTokenizer(String text, String delims,
			boolean returnDelims, String escape, String quote) {
		this.d_text = text;
		this.d_escape = escape;
		this.d_delims = delims;
		this.d_returndelims = returnDelims;
		// text must not be null; the length is fixed here.
		this.d_size = d_text.length();
		this.d_quote = quote;
		// Any character outside the delimiters, escapes and quotes counts as plain text.
		this.d_delimsescape = new StringBuffer().append(d_delims).append(
				d_escape).append(d_quote).toString();
	}

	/**
	 * Returns true iff the specified char is a delimiter character.
	 */
	private boolean isDelimiter(char c) {
		return d_delims.indexOf(c) >= 0;
	}

	/**
	 * Returns true iff the specified char is a escape character.
	 */
	private boolean isEscape(char c) {
		return d_escape.indexOf(c) >= 0;
	}

	/**
	 * Returns true iff the specified char is a text character.
	 */
	private boolean isText(char c) {
		return d_delimsescape.indexOf(c) == -1;
	}

	/**
	 * Position of c in the quote set, or -1. A quoted run only ends at the same quote character
	 * that opened it.
	 */
	private int quoteType(char c) {
		return d_quote.indexOf(c);
	}

	private boolean isQuote(char c) {
		return d_quote.indexOf(c) >= 0;
	}

	/**
	 * Returns true iff the current char is a delimiter character.
	 */
	private boolean isDelimiter() {
		return isDelimiter(d_text.charAt(d_index));
	}

	/**
	 * Returns true iff the current char is a escape character.
	 */
	private boolean isEscape() {
		return isEscape(d_text.charAt(d_index));
	}

	/**
	 * Returns true iff the current char is a quote.
	 */
	private boolean isQuote() {
		return isQuote(d_text.charAt(d_index));
	}

	/**
	 * Returns true iff the current char is a text character.
	 */
	private boolean isText() {
		return isText(d_text.charAt(d_index));
	}

	private int quoteType() {
		return quoteType(d_text.charAt(d_index));
	}

	/**
	 * Skip occurences of escape.
	 * 
	 * @return starting index on success.
	 */
	private int eatCharacters(int index, StringBuffer b) {
		// At an escape, copies the pending text before it into b and skips both the escape and the
		// character after it. The escaped character's index is returned as the new start, so the
		// escape is dropped and the character kept. An escape at the very end is dropped on its
		// own.
		if (d_index < d_size && isEscape()) {
			b.append(d_text.substring(index, d_index));
			index = ++d_index;
			if (d_index < d_size)
				d_index++;
		}
		return index;
	}

	/**
	 * Returns a token and assume that there is really a token present.
	 */
	private String nextText() {
		StringBuffer b = new StringBuffer();
		int start = d_index;
		// start stays on the opening quote, so both quotes end up in the token. An unclosed quote
		// runs to the end of the text.
		if (d_index < d_size && isQuote()) {
			int quotetype = quoteType();
			d_index++;
			do {
				while (!(d_index >= d_size || isEscape() || quoteType() == quotetype)) {
					d_index++;
				}
				start = eatCharacters(start, b);
			} while (!(d_index >= d_size || quoteType() == quotetype));
			if (d_index < d_size)
				d_index++;
		} else {
			// Unquoted text ends at a delimiter or at an unescaped quote, so a'b' yields a and
			// 'b'.
			do {
				while (!(d_index >= d_size || !isText())) {
					d_index++;
				}
				start = eatCharacters(start, b);
			} while (!(d_index >= d_size || isDelimiter() || isQuote()));
		}
		b.append(d_text.substring(start, d_index));
		return b.toString();
	}

	/**
	 * Returns a token and assume that there is really a token present.
	 */
	private String nextSingleChar() {
		int start = d_index;
		d_index++;
		return d_text.substring(start, d_index);
	}

	/**
	 * Skips delimeters.
	 */
	private void skipDelimiters() {
		while (d_index < d_size && isDelimiter(d_text.charAt(d_index))) {
			d_index++;
		}
	}

	/**
	 * Returns the next token in this StringTokenizer's string.
	 * 
	 * @exception NoSuchElementException
	 *                if there are no more tokens in this tokenizer's string.
	 */
	public String nextToken() {
		if (d_index >= d_size) {
			throw new NoSuchElementException();
		}
		// Any read past the end is reported as NoSuchElementException.
		try {
			// Each delimiter is returned as its own one-character token; runs of delimiters are
			// not merged.
			if (d_returndelims) {
				if (isDelimiter()) {
					return nextSingleChar();
				} else {
					return nextText();
				}
			} else {
				// If only delimiters remain, the token returned is empty; hasMoreTokens returns
				// false in that state.
				skipDelimiters();
				return nextText();
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NoSuchElementException();
		}
	}

	/**
	 * Tests if there are more tokens available from this tokenizer's string.
	 */
	public boolean hasMoreTokens() {
		if (!d_returndelims) {
			skipDelimiters();
		}
		if (d_index == d_size) {
			return false;
		}
		// A lone escape as the last character yields no token.
		return isEscape() ? d_index < (d_size - 1) : true;
	}

	/**
	 * Returns the same value as the hasMoreTokens method. It exists so that
	 * this class can implement the Enumeration interface.
	 */
	public boolean hasMoreElements() {
		return hasMoreTokens();

	}

	/**
	 * Returns the same value as the nextToken method. It exists so that this
	 * class can implement the Enumeration interface.
	 */
	public Object nextElement() {
		return nextToken();
	}

}
