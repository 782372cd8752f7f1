package nl.cyrofen.util.inifile;

/**
 * Sends token to whoever is interested.
 */

interface IniTokenizerClient {
  int TOKEN_EQUAL = 1;
  int TOKEN_COMMA = 2;
  int TOKEN_COLON = 3;
  int TOKEN_BRACKETOPEN = 4;
  int TOKEN_BRACKETCLOSE = 5;
  int TOKEN_ENDOFLINE = 6;    // Every line ends with this token
  int TOKEN_VALUE = 7;        // The actual value
  int TOKEN_COMMENT = 8;      // A comment line " # "
  int TOKEN_EOLCOMMENT = 9;   // A comment at the end of a line
  int TOKEN_STRING = 10;      // A quoted string
  int TOKEN_EOF = 11;         // EOF

  /**
   * value is null for EOF, ENDOFLINE and the punctuation tokens. VALUE, STRING and both comment
   * tokens carry text.
   */
  void putToken(int token, String value) throws IniException;
}
