/*
 * Registers an aggregation source in the consolidated database's beat history table and has a
 * stored procedure copy that source's gem data into the beat tables. The constructor builds the
 * source label from the display name and the part of the connection URL after '@'. It also looks
 * up table prefixes on the consolidated connection. addDataToBeatHistoryTable assigns or reuses a
 * beatix number. copyAggrGemToBeat runs the procedure. The no-argument constructor turns on dummy
 * mode, in which both methods return true without any database access.
 */
package nl.cyrofen.beat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;

public class BeatDataLoader
{
   /**
    * These defaults stay in use when the prefix lookup in the constructor throws.
    */
   String beatPrefix = "g2b_";
   String gemPrefix = "gem_";
   
   Rdbms aggrConnection = null;
   Rdbms consConnection = null;
   String aggrName = null;
   String consName = null;

   String aggrUrl = null;
   String aggrDisplayName = null;
   /**
    * Set by addDataToBeatHistoryTable to the next free number, or to the number of this source's
    * existing row.
    */
   int beatixValue = 0;
   boolean dummy = false;
   
   public BeatDataLoader(){
      dummy = true;
   }
   public BeatDataLoader(Rdbms aggrConnection, Rdbms consConnection, String aggrName, String consName, String aggrDisplayName)
   {
      this.aggrConnection = aggrConnection;
      this.consConnection = consConnection;
      this.aggrName = aggrName;
      this.consName = consName;
      this.aggrDisplayName = aggrDisplayName;
      aggrUrl = this.aggrConnection.getDatabaseUrl();
      // Example: "jdbc:oracle:thin:@host:1521:db" is reduced to "host:1521:db"; a URL without '@'
      // is kept whole.
      int idx = aggrUrl.indexOf("@");
      if(idx > -1){
         aggrUrl = aggrUrl.substring(idx+1,aggrUrl.length());
      }
      try{
         beatPrefix = this.consConnection.getTablePrefix("g2b");
         gemPrefix = this.consConnection.getTablePrefix("gem");
      }catch(RdbmsException ex){
         log("unable to get DB prefixes::"+ex);
      }

   }

   /**
    * Sends the message to the engine log and to standard output with a timestamp.
    */
   public static void log(String str)
   {
      Engine.s_log.message(str);
      Date now = new Date();

      System.out.println(now.toString() + "::BeatDataLoader::" + str);

   }

   public boolean addDataToBeatHistoryTable(){
      if(dummy)return true;
      try{
         // The label "displayName(url)" is the key matched against aggr_name, ignoring case.
         String aggrStr = aggrDisplayName+"("+aggrUrl+")";
         String sqlBuildHistory = beatPrefix + "beat_history";

         String sql = "select max(beatix) from "+consName+"."+sqlBuildHistory;
         ResultSet rs = consConnection.getResultSet(sql);
         if(rs.next()){
            try{
               String beatix = rs.getString(1);
               // On an empty table max() gives null, so the first source gets beatix 1.
               if(beatix == null)beatix = "0";
               beatixValue = Integer.parseInt(beatix);
               beatixValue++;
            }catch(SQLException ex){
               log("addDataToBeatHistoryTable::"+ex);
            }
         }

         boolean rowExists = false;
         sql = "select beatix,aggr_name from "+consName+"."+sqlBuildHistory;
         rs = consConnection.getResultSet(sql);

         // If a row with the same label is found, its number replaces the computed one, so
         // repeated calls for one source add no second row.
         while(rs.next()){
            if(rs.getString(2).equalsIgnoreCase(aggrStr)){
               beatixValue = rs.getInt(1);
               rowExists = true;
               break;
            }

         }

         if(!rowExists){
            // quotes in the name are doubled so the SQL literal stays intact
            sql = "insert into "+consName+"." + sqlBuildHistory + "(beatix, aggr_name) " +
                        "values("+beatixValue+",'"+aggrStr.replace("'", "''")+"')";
            consConnection.execute(sql);
         }

         return true;
      }catch(RdbmsException ex){
         log("addDataToBeatHistoryTable::"+ex);
      }catch(SQLException ex){
         log("addDataToBeatHistoryTable::"+ex);
      }
      // Reached only after a database error has been logged.
      return false;
   }
   public boolean copyAggrGemToBeat(String[] beatDef){
      if(dummy)return true;
      // This check comes after the dummy check, so dummy mode still reports success.
      if(consConnection == null)return false;
      try{
         // The parameters are passed by position, in the order shown in the log line below.
         List parms = new Vector();
         parms.add(aggrName);
         parms.add(consName);
         // beatDef values must be numeric strings; otherwise NumberFormatException escapes,
         // because it is not caught here.
         parms.add(new Integer(beatDef[BeatIniFile.INT_COPY_THRESHOLD]));
         parms.add(new Integer(beatDef[BeatIniFile.INT_SUMM_THRESHOLD]));
         parms.add(consConnection.getTablePrefix("gem"));
         parms.add(consConnection.getTablePrefix("g2b"));
         parms.add(new Integer(0));

         log("copyAggrGemToBeat::calling stored procedure: ");
         log("-> "+consName+".InsertAggregation.main_procedure('"+aggrName+"', '"+consName+"', "+
               beatDef[BeatIniFile.INT_COPY_THRESHOLD]+", '"+beatDef[BeatIniFile.INT_SUMM_THRESHOLD]+", '"+consConnection.getTablePrefix("gem")+"', '"+consConnection.getTablePrefix("g2b")+"', 0)");

         consConnection.execute(consName+".InsertAggregation.main_procedure",parms);
         consConnection.release(consName+".Insertaggregation.main_procedure");
         return true;
      }catch(RdbmsException ex){
         log("copyAggrGemToBeat::"+ex);
      }
      return false;
   }
}
