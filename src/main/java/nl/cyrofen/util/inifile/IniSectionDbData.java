/*
 * Reads typed table rows from an IniSection. The key "columns" lists the column types, and the
 * keys "row0", "row1" and so on hold comma-separated values, which getRow turns into Integer,
 * BigDecimal, Timestamp or String objects in column order. The types are read once in the
 * constructor, which fails if the columns key is missing or blank. Each row must have exactly as
 * many values as there are types. Timestamps are read and written through one shared pattern in
 * UTC, so both getTimestamp methods use the same text form.
 */
package nl.cyrofen.util.inifile;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * represents a DbData-section in a given IniSection
 *
 * example usage:
 * // read a DbData-section from an ini-file
 * IniSectionDbData dbdata = IniSectionDbData.getDataSection(IniFile, int index);
 */


public class IniSectionDbData
{
      /**
       * Prefix of data section names; getDataSection and getSection append "." and the number.
       */
      public static final String STR_SECTION_DATA= "Data";

      public static final String STR_KEY_TYPES   = "columns";
      public static final String STR_KEY_ROW     = "row";

      /**
       * Type names are compared case-insensitively after trimming; "int" and "number" both give
       * Integer, and "string" and "varchar" both give String.
       */
      public static final String STR_INTEGER     = "int";
      public static final String STR_NUMBER      = "number";
      public static final String STR_BIGDECIMAL  = "bigdecimal";
      public static final String STR_TIMESTAMP   = "timestamp";
      public static final String STR_STRING      = "string";
      public static final String STR_VARCHAR     = "varchar";
      /**
       * A value equal to this text, in any letter case, becomes null for every column type.
       */
      public static final String STR_NULL        = "null";

      IniSection d_iniSection;
      /**
       * Column type names in order, as split from the columns value; their count fixes how many
       * values each row must have.
       */
      List d_vTypes;

      public IniSectionDbData( IniSection section )
      {
            d_iniSection = section;
            d_vTypes = getTypes();          // gets the columns
      }

      private List getTypes( )
      {
            // empty vector with no data-types defined...
            String values = getValue( STR_KEY_TYPES );
           
            // A missing or blank columns value leaves nothing to type rows by, so construction
            // fails with IllegalArgumentException.
            if( null == values || values.trim().length() == 0 )
                  throw new IllegalArgumentException( "no column types defined in .ini["+ name() +"]" );
           
            // split drops trailing empty strings but keeps inner ones, so "int,,string" gives
            // three types with an empty middle one, which getRow later rejects as an unknown type.
            return Arrays.asList( values.split( "," ) );
      }

      /*  get a DbData.m_row from the section
       *  @param section is the name of the section
       *  @param index   is the index of the row-entry
       */
      public List getRow( String section, int index )
      {
            // The key is "row" plus the index, so index 3 reads row3. A missing row returns null
            // instead of throwing.
            String values = getValue( index );
            if( values != null )
                  return getRow( section, values );
           
            return null;
      }

      
      /*
       * parse a row from a sting to a vector
       * takes the data type into account.
       * @param section section-name
       * @param values data-values in string format
       * @return values in typed java.lang.* objects
       */
      private List getRow( String section, String values )
      {
            List vRow = null;

            if( values != null )
            {
                  vRow = new Vector( );

                  int i = 0;
                  // Empty pieces are skipped, so "1,,2" counts as two values; no single value can
                  // be empty or contain a comma.
                  StringTokenizer st = new StringTokenizer( values, ",", false );  // no empty tokens

                  // With columns "int,string", the row "5,abc" passes this check and "5" fails
                  // here before any conversion.
                  if( st.countTokens() != d_vTypes.size() )
                        throw new IllegalArgumentException( " "+ section +": row not complete"
                              + " (values="+ values +"; types="+ d_vTypes +" )" );

                  while( st.hasMoreTokens() && vRow != null )
                  {
                        // Tokens and types are both trimmed, so with columns "int, string" the row
                        // "5, NULL" becomes [Integer 5, null].
                        String tok = st.nextToken( ).trim();             // no leading or tailing blanks!
                        String type = d_vTypes.get( i ).toString().trim();

                        if( type.equalsIgnoreCase( STR_VARCHAR ) || type.equalsIgnoreCase( STR_STRING ) )
                        {
                              vRow.add( isNull(tok) ? null : tok );
                        }
                        else if( type.equalsIgnoreCase( STR_INTEGER ) || type.equalsIgnoreCase( STR_NUMBER ) )
                        {
                              Integer iTok = null;
                              try
                              {
                                    // Parse errors from Integer, such as for "5.0" or a number
                                    // outside the int range, are rethrown as
                                    // IllegalArgumentException naming the section and the token.
                                    iTok = isNull(tok) ? null : new Integer( tok );
                              }
                              catch( Exception e )
                              {
                                    throw new IllegalArgumentException( " "+ section +" : "+ e +": "+ tok );
                              }
                              vRow.add( iTok );
                        }
                        else if( type.equalsIgnoreCase( STR_BIGDECIMAL ) )
                        {
                              BigDecimal decTok = null;
                              try
                              {
                                    decTok = isNull(tok) ? null : new BigDecimal( tok );
                              }
                              catch( Exception e )
                              {
                                    throw new IllegalArgumentException( " "+ section +" : "+ e +": "+ tok );
                              }
                              vRow.add( decTok );
                        }
                        else if( type.equalsIgnoreCase( STR_TIMESTAMP ) )
                        {
                              Timestamp dateTok = null;
                              // Unlike the numeric branches there is no catch here, because
                              // getTimestamp already throws IllegalArgumentException on text that
                              // does not match the pattern.
                              dateTok = isNull(tok) ? null : getTimestamp( tok );
                              vRow.add( dateTok );
                        }
                        else
                              throw new IllegalArgumentException( ""+ section +"unknown data type: "+ type );

                        i++;
                  }
            }

            return vRow;
      }
     
      /**
       * check if string has "null"-flag
       */
      private boolean isNull( String str )
      {
            return STR_NULL.equalsIgnoreCase( str );
      }

      private static final String TIMEDATEFORMAT_UTC  = "yyyy-MM-dd HH:mm:ss" ;
      /**
       * Shared by both getTimestamp methods; the static block sets it to GMT, so the text is read
       * and written without the local time zone's offset.
       */
      private static DateFormat utcDateFormat;

      static
      {
            utcDateFormat = new SimpleDateFormat( TIMEDATEFORMAT_UTC );
            utcDateFormat.setTimeZone( TimeZone.getTimeZone( "GMT+00:00" ) );
      }

      /**
       * convert to java.sql.Timestamp
       */
      protected final static Timestamp getTimestamp( String value )
      {
            // null gives null; any parse failure becomes an IllegalArgumentException carrying the
            // text and the expected pattern.
            if( value == null )
                  return null;

            Timestamp timestamp = null;
            try
            {
                  // read in UTC, as getTimestamp( Timestamp ) writes it
                  timestamp = new Timestamp( utcDateFormat.parse( value ).getTime() );
            }
            catch( Exception e )
            {
                  throw new IllegalArgumentException(  ""+ value
                        +" as "+ TIMEDATEFORMAT_UTC
                        +" => "+ e );
            }
            return timestamp;
      }

      /**
       * Formats with the pattern used for reading, so fractional seconds are dropped; null gives
       * null.
       */
      public final static String getTimestamp( Timestamp timestamp )
      {
            String value = null;
            if( timestamp != null )
            {
                  value = utcDateFormat.format( timestamp );
            }
            return value;
      }



      /**
       * gets the row as a string
       */
      public String getValue( int index )
      {
            // Row keys are "row" followed directly by the decimal index, with no separator.
            return d_iniSection.getValue( STR_KEY_ROW+ index );
      }

      /**
       * gets the value for the given key
       */
      public String getValue( String key )
      {
            return d_iniSection.getValue( key );
      }

      public String name()
      {
            return d_iniSection.name();
      }

      public static IniSectionDbData getDataSection( IniFile inifile, int id )
      {
            // An id of 2 looks up the section "Data.2". A missing section gives null, while a
            // section without a columns key makes the constructor throw.
            IniSection sec = inifile.getSection( STR_SECTION_DATA +"."+ id );
            if( sec != null )
                  return new IniSectionDbData( sec );
            return null;
      }
      public static IniSection getSection( IniFile inifile, int id )
      {
            // Same lookup as getDataSection, but it returns the raw section without reading its
            // column types, so a missing columns key does not throw here.
            return inifile.getSection( STR_SECTION_DATA +"."+ id );
      }
}
