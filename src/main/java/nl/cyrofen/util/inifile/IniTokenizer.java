/*
 * Splits ini text, one line per call, into tokens and pushes them in order to an
 * IniTokenizerClient. line() is the entry point. It strips comments, holds whole-line comment text
 * in sbComment across calls, and sends that text as one TOKEN_COMMENT just before the next content
 * line. It then hands lines starting with '[' to headerLine and all other lines to bodyLine; each
 * is a per-character state machine that ends with TOKEN_ENDOFLINE if it emitted anything. A null
 * line reports end of input as TOKEN_EOF, and the static commentChar is shared by every tokenizer.
 */
package nl.cyrofen.util.inifile;

/**
 * Tokenizes the ini file data and sends token to the client.
 */
public class IniTokenizer implements IniLineReaderClient {
    private static final int STATE_BETWEEN = 1;    /* Between fields */
    private static final int STATE_VALUE = 2;      /* In a non-quoted value */
    private static final int STATE_STRING = 3;     /* In a quoted value */
    private static final int STATE_STRINGCLOSED = 4;
    /**
     * Used only by bodyLine, after a comma or equals sign has been emitted; a line that ends in
     * this state still emits an empty VALUE, so "key =" yields VALUE "key", EQUAL, VALUE "".
     */
    private static final int STATE_START = 5;      /* After a comma or equal + white space */

    /**
     * Receives every token synchronously, in the order the characters are read.
     */
    IniTokenizerClient client;
    /**
     * Collects comment-only lines across calls to line(), each stored as "#" plus its text plus
     * '\n', until a content line flushes them.
     */
    StringBuffer sbComment;
    /**
     * Static, so a change made through commentChar(String) applies to all instances.
     */
    private static char commentChar = '#';

    /**
     * Constructor
     * @param client
     */
    IniTokenizer(IniTokenizerClient client) {
        this.client = client;
        this.sbComment = new StringBuffer();
    }

    /**
     * Sets the comment char for section and property lines.
     * Default is #.
     *
     * @param comment
     * @throws IniException
     */
    public static void commentChar(String comment) throws IniException {
        // Only the first character is kept, so ";;" sets ';'; an empty string makes charAt throw
        // StringIndexOutOfBoundsException.
        commentChar = comment.charAt(0);
    }

    /**
     * Handles the line. If it is between brackets then assume it is a section line otherwise it is
     * a property line.
     *
     */
    public void line(StringBuffer line) throws IniException {
        // Skip everything after. If there is anything before then you better
        // use quotes.. or don't care anyway.
        boolean quote = false;
        // Tracks a pending backslash, so that an escaped double quote does not open or close a
        // quoted section.
        boolean escape = false;
        int commentPosition = -1;

        if (line == null) {
            client.putToken(IniTokenizerClient.TOKEN_EOF, null);
            return;
        }
        int length = line.length();
        // The scan stops at the first comment character found; characters after it are not
        // examined.
        for (int i = 0; i < length && commentPosition == -1; i++) {
            switch (line.charAt(i)) {
                // An escaped quote only clears the escape, so in "a \" # b" the quote state is
                // unchanged and the '#' is still read as quoted.
                case '"': if (!escape) {
                              quote = !quote;
                          } else {
                              escape = false;
                          }
                          break;
                // Toggling makes a doubled backslash cancel out, so the quote after "\\\\" still
                // opens or closes a quoted section.
                case '\\': escape = !escape;
                           break;
                // The comment character counts only outside double quotes and at column 0 or after
                // a space or tab; in "a=b#c" no comment is found, and bodyLine keeps "b#c" as the
                // value.
                default: if (line.charAt(i) == commentChar && !quote && (i == 0 || line.charAt(i-1) == ' ' || line.charAt(i-1) == '\t')) {
                             commentPosition = i;
                         }
                         if (escape) {
                             escape = false;
                         }
                         break;
            }
        }

        if (commentPosition >= 0) {
            // Holds the text after the comment character; for "#abc" that is three characters, and
            // sbComment becomes "#abc\n".
            char sec[] = new char[length - commentPosition - 1];
            if(sec.length > 0) {
                line.getChars(commentPosition+1, length, sec, 0);
            }
            // The stored prefix is always '#', whatever commentChar is set to.
            sbComment.append("#");
            sbComment.append(sec);
            sbComment.append('\n');
            // A comment-only line returns before the flush below, so consecutive comment lines
            // build up and reach the client as one TOKEN_COMMENT.
            if(commentPosition == 0) {
                // Comment only line
                return;
            } else {
                // StringBuffer.delete changes the caller's buffer in place; text before the
                // comment, trailing blanks included, is kept, and bodyLine trims those blanks from
                // values.
                line = line.delete(commentPosition, length);
            }
        }

        // Flushing here gives the client the gathered comments ahead of this line's tokens.
        if(sbComment.length() > 0) {
            client.putToken(IniTokenizerClient.TOKEN_COMMENT, sbComment.toString());
            sbComment.setLength(0);
        }

        if (line.charAt(0) == '[') {
            headerLine(line);
        } else {
            bodyLine(line);
        }
    }

    /**
     * Parses a line that is supposed to be a header line eg. [PROS].
     *
     * @param line
     * @throws IniException
     */
    public void headerLine(StringBuffer line) throws IniException {
        // Tokenizes a section line such as "[Main]" into BRACKETOPEN, VALUE "Main", BRACKETCLOSE,
        // ENDOFLINE. Blanks separate values, double quotes group text that may hold blanks and
        // punctuation, and tokens counts emissions so that ENDOFLINE is sent only when something
        // was emitted.
        int pos = 0;
        int state = STATE_BETWEEN;
        StringBuffer token = new StringBuffer();
        int tokens = 0;
        int length = line.length();

        while (pos < length) {
            char c = line.charAt(pos++);
            switch (c) {
                // The next character is taken literally, even punctuation, so "[a\]b]" gives VALUE
                // "a]b"; a backslash at the very end of the line is dropped.
                case '\\': if (pos < length) {
                               char sec = line.charAt(pos++);
                               token.append(sec);
                               if (state == STATE_BETWEEN) {
                                   state = STATE_VALUE;
                               }
                           }
                           break;
                // A blank ends an unquoted value; the missing break lets STATE_VALUE fall through
                // to reset the state, so "[a b]" emits two VALUE tokens.
                case ' ': switch (state) {
                              case STATE_STRING:    token.append(' ');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_BETWEEN:                                                    
                              default: state = STATE_BETWEEN;
                                                    break;
                          }
                          break;
                case '\t': switch (state) {
                               case STATE_STRING:   token.append('\t');
                                                    break;
                               case STATE_VALUE:    client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                               case STATE_BETWEEN:
                               default: state = STATE_BETWEEN;
                                                    break;
                          }
                          break;
                // Each punctuation case below follows this pattern: inside quotes the character is
                // text; otherwise any pending value is emitted first, then the punctuation token,
                // leaving the state at STATE_BETWEEN.
                case '[': switch (state) {
                              case STATE_STRING:    token.append('[');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_BETWEEN:
                              default: client.putToken(IniTokenizerClient.TOKEN_BRACKETOPEN, null);
                                       tokens++;
                                       state = STATE_BETWEEN;
                                       break;
                          }
                          break;
                case '=': switch (state) {
                              case STATE_STRING:    token.append('=');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_BETWEEN:
                              default: client.putToken(IniTokenizerClient.TOKEN_EQUAL, null);
                                       tokens++;
                                       state = STATE_BETWEEN;
                                       break;
                          }
                          break;
                case ',': switch (state) {
                              case STATE_STRING:    token.append(',');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_BETWEEN:
                              default: client.putToken(IniTokenizerClient.TOKEN_COMMA, null);
                                       tokens++;
                                       state = STATE_BETWEEN;
                                       break;
                          }
                          break;
                // The colon is a token only in section lines; bodyLine treats it as ordinary text.
                case ':': switch (state) {
                              case STATE_STRING:    token.append(':');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_BETWEEN:
                              default: client.putToken(IniTokenizerClient.TOKEN_COLON, null);
                                       tokens++;
                                       state = STATE_BETWEEN;
                                       break;
                          }
                          break;
                case ']': switch (state) {
                              case STATE_STRING:    token.append(']');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_BETWEEN:
                              default: client.putToken(IniTokenizerClient.TOKEN_BRACKETCLOSE, null);
                                       tokens++;
                                       state = STATE_BETWEEN;
                                       break;
                          }
                          break;
                // In a section line, a closed quoted string is emitted as TOKEN_VALUE, not
                // TOKEN_STRING, and a quote directly after a value ends that value and opens a
                // string.
                case '"': switch (state) {
                              case STATE_STRING:    client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                                                    state = STATE_BETWEEN;
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_BETWEEN:
                              default: state = STATE_STRING;
                                       break;
                          }
                          break;
                // This branch matches a literal '#', not commentChar. It turns the rest of the
                // line into one EOLCOMMENT, so "[A]#x", which line() leaves alone because no blank
                // precedes '#', ends with EOLCOMMENT " #x".
                case '#': switch (state) {
                              case STATE_STRING:    token.append('#');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_BETWEEN:
                              default:
                                        // Comment at the end of the line
                                        char sec[] = new char[length - pos];
                                        line.getChars(pos, length, sec, 0);
                                        
                                        token.append(" #");
                                        token.append(sec);
                                        client.putToken(IniTokenizerClient.TOKEN_EOLCOMMENT, token.toString());
                                        tokens++;
                                        token.setLength(0);
                                        pos = length;
                                        state = STATE_BETWEEN;
                                        break;
                          }
                          break;
                default:  token.append(c);
                               if (state == STATE_BETWEEN) {
                                   state = STATE_VALUE;
                               }
                               break;
            }
        }

        // Only an unquoted value still open at the end is emitted here.
        switch (state) {
            case STATE_VALUE:   client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString());
                                tokens++;
                                break;
        }

        // A line holding only blanks emits nothing, not even ENDOFLINE.
        if (tokens > 0) {
            client.putToken(IniTokenizerClient.TOKEN_ENDOFLINE, null);
            token.setLength(0);
        }
    }

    /**
     * Parses a line from the Body section. This section can have values enclosed
     * in quotes ("). Quotes in the value must be escaped eg \".
     * Also single quotes might be in double quotes.
     *
     * @param line
     * @throws IniException
     */
    public void bodyLine(StringBuffer line) throws IniException {
        // Tokenizes a property line; "key = value" gives VALUE "key", EQUAL, VALUE "value",
        // ENDOFLINE. Unquoted values keep inner blanks and are trimmed when emitted, double-quoted
        // text becomes TOKEN_STRING untrimmed, and the quoted flag toggles on single quotes.
        int pos = 0;
        int state = STATE_BETWEEN;
        StringBuffer token = new StringBuffer();
        int tokens = 0;
        boolean quoted = false;
        int length = line.length();

        while (pos < length) {
            char c = line.charAt(pos++);
            switch (c) {
                // Inside single quotes a backslash is kept as text unless a double quote follows,
                // so 'a\b' stays 'a\b' while 'a\"b' becomes 'a"b'. Elsewhere the next character is
                // taken literally. This branch does not change the state.
                case '\\': if (pos < length) {
                               if (quoted && line.charAt(pos) != '"') { // an escaped " stays an escape
                                   token.append(c);
                               } else {
                                   char sec = line.charAt(pos++);
                                   token.append(sec);
                               }
                           }
                           break;
                // Blanks between tokens or right after '=' or ',' are skipped; inside a value they
                // are kept and only the outer ones are removed by trim() on emission.
                case ' ': switch (state) {
                              case STATE_VALUE:
                              case STATE_STRING:   token.append(c);
                                                    break;
                              case STATE_BETWEEN:
                              default:              break;
                          }
                          break;
                // A comma always clears token and moves to STATE_START, so "a,b," ends with an
                // empty VALUE for the text after the last comma.
                case ',': switch (state) {
                              case STATE_STRING:    token.append(',');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString().trim());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_START:
                              case STATE_BETWEEN:
                              default: client.putToken(IniTokenizerClient.TOKEN_COMMA, null);
                                       state = STATE_START;
                                       tokens++;
                                       token.setLength(0);
                                       break;
                          }
                          break;
                // A quote directly after unquoted text emits that text as a VALUE first; the
                // closing quote emits TOKEN_STRING with its blanks intact and returns to
                // STATE_BETWEEN.
                case '"': switch (state) {
                              case STATE_START:
                              case STATE_BETWEEN:   state = STATE_STRING;
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString().trim());
                                                    tokens++;
                                                    state = STATE_STRING;
                                                    token.setLength(0);
                                                    break;
                              case STATE_STRING:    client.putToken(IniTokenizerClient.TOKEN_STRING, token.toString());
                                                    tokens++;
                                                    state = STATE_BETWEEN;
                                                    token.setLength(0);
                                                    break;
                          }
                          break;
                // The equals sign moves to STATE_START without clearing token, unlike the comma
                // case.
                case '=': switch (state) {
                              case STATE_STRING:    token.append('=');
                                                    break;
                              case STATE_VALUE:     client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString().trim());
                                                    tokens++;
                                                    token.setLength(0);
                              case STATE_START:
                              case STATE_BETWEEN:
                              default: client.putToken(IniTokenizerClient.TOKEN_EQUAL, null);
                                       tokens++;
                                       state = STATE_START;
                                       break;
                          }
                          break;
                // The quoted flag only changes how a backslash is read; commas, equals signs and
                // double quotes inside single quotes still split tokens, and the quote characters
                // themselves stay in the value.
                case '\'': // single quotes in double quotes
                           token.append(c);
                           if (state == STATE_BETWEEN || state == STATE_START) {
                               state = STATE_VALUE;
                           }
                           quoted = !quoted;
                           break;
                // Tabs land here, not in the blank case, so a tab starts a value; trim() still
                // removes tabs at either end when the value is emitted.
                default:  token.append(c);
                          if (state == STATE_BETWEEN || state == STATE_START) {
                              state = STATE_VALUE;
                          }
                          break;
            }
        }

        // STATE_START is flushed too, which gives the empty VALUE after a trailing '=' or ','; an
        // unterminated double-quoted string is not emitted.
        switch (state) {
            case STATE_START:
            case STATE_VALUE:   client.putToken(IniTokenizerClient.TOKEN_VALUE, token.toString().trim());
                                tokens++;
                                break;
        }

        if (tokens > 0) {
            client.putToken(IniTokenizerClient.TOKEN_ENDOFLINE, null);
            token.setLength(0);
        }
    }
}
