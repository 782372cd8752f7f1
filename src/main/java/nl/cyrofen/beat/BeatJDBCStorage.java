/*
 * Reads and writes the g2b aggregation tables through an Rdbms connection: groups, combos and
 * their group links per dimension, hourly facts, and system properties. Table and field names come
 * from a GemJDBCStorage helper built in the constructor, and several calls are passed to it
 * unchanged. Combos and facts are read as cursors: openCombos or openFacts stores a result set in
 * a field, repeated getNext calls advance it, and closeCombos or closeFacts closes it, so the open
 * call has to come first. getGroups and getComboGroups share the d_results list as a scratch
 * buffer, so calls on one instance must not overlap.
 */
package nl.cyrofen.beat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import nl.cyrofen.beatutil.Util;
import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.gem2beat.Combo;
import nl.cyrofen.gem2beat.Dimension;
import nl.cyrofen.gem2beat.Fact;
import nl.cyrofen.gem2beat.GemJDBCStorage;
import nl.cyrofen.gem2beat.Group;
import nl.cyrofen.gem2beat.TranslGroup;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;

public class BeatJDBCStorage implements BeatStorage{

      /**
       * One open combo cursor per dimension, indexed by Dimension.getNr(). The array is sized from
       * the dimension count at construction, so getNr() has to stay below that count.
       */
      private ResultSet[] comboResultSet;

      /**
       * Supplies table and field names and receives the delegated schema and fact-writing calls.
       * It is built with the fixed name "dummy" and a null last argument.
       */
      private GemJDBCStorage d_jdbcStorage = null;
      
      private Rdbms  d_rdbms;
      
      /**
       * Scratch list that getGroups and getComboGroups fill before copying the rows into an array.
       * Each use clears it first.
       */
      private List d_results;
      
      /**
       * Qualified table prefix made of the owner, a dot and the configured "g2b" prefix. For
       * example, owner "beat" with prefix "g2b_" gives "beat.g2b_", so the fact table read by
       * openFacts becomes "beat.g2b_hours".
       */
      private String d_g2bPrefix;
      
      /**
       * Name of the property table used by the get and set property methods: the prefix followed
       * by "system".
       */
      private String d_g2bSystem;
      
      /**
       * Row count cached by countNumberOfFacts. It stays 0 until that method has run.
       */
      private int d_numberOfFacts;
      /**
       * Hourly fact cursor: openFacts opens it, getNextFact advances it and closeFacts closes it.
       */
      private ResultSet d_factRSet;
      
      public BeatJDBCStorage(Rdbms rdbms, String owner)
         throws BeatException 
      {
         comboResultSet = new ResultSet[Dimension.getDimensionCount()];
         d_g2bPrefix = null;
         d_g2bSystem = null;
         d_rdbms   = null;
         d_results = null;
         d_numberOfFacts = 0;
         // The helper is built outside the try block, so its exceptions propagate unchanged. Only
         // an RdbmsException from getTablePrefix below is wrapped.
         d_jdbcStorage = new GemJDBCStorage(rdbms, "dummy", owner, null);
         
         d_results = new ArrayList();
         try {
            d_rdbms = rdbms;
            d_g2bPrefix = owner+"."+d_rdbms.getTablePrefix("g2b");
            d_g2bSystem = d_g2bPrefix+"system";
         } catch (RdbmsException rsex) {
            throw new BeatException("Unexpected exception: "+ rsex.toString());
         }
      }
         
      public String getG2bDBName(){
         return d_jdbcStorage.getG2bDBName();
      }
      

      public static void debuglog(String message) { 
         // Writes only while Util.debugging() is true.
         if (Util.debugging()) log(message); 
      }
      
      public static void log(String aMsg) {
         // Each message goes to the engine log and is also printed to standard output, prefixed
         // with the current date and the class name.
         Engine.s_log.message(aMsg);
         Date reportDate;
         reportDate = new Date();
         System.out.println(reportDate.toString()+"::BeatJDBCStorage::"+aMsg);
      }
      
      public void print(){
         log("Object properties:");
         log("d_g2bPrefix = "+d_g2bPrefix);
         log("d_g2bSystem = "+d_g2bSystem);
         d_jdbcStorage.print();
      }
      
      /**
       * Builds an error text from the caller's message, followed by the message of every
       * SQLException in the chain, one per line. It walks the chain through getNextException, so
       * driver errors chained behind the first are kept. A null sqle yields just the message.
       */
      public String sqlExceptionText(String message, SQLException sqle){
          StringBuffer errorMessage = new StringBuffer(message);
          SQLException traversingException = sqle;
          
          while(null != traversingException){
                
                errorMessage.append("\n").append(traversingException.getMessage());

                traversingException = traversingException.getNextException();
             }
          return errorMessage.toString();
      }

      public void close()
         throws BeatException
      {
         try {
            // Only the connection is closed here; open combo or fact cursors are closed by their
            // own close methods.
            d_rdbms.closeConnection();
         } catch (nl.cyrofen.rdbms.RdbmsException rex) {
            throw new BeatException("failed to close down connection\n"+rex);
         }
      }
         
      /**
       * These private helpers forward to d_jdbcStorage, so the queries in this class use the same
       * table and field names as that storage.
       */
      private String sqlFieldGroupIx(Dimension dimension){
          return d_jdbcStorage.sqlFieldGroupIx(dimension);
      }

      private String sqlFieldGroupName(Dimension dimension){
         return d_jdbcStorage.sqlFieldGroupName(dimension);
      }

      private String sqlFileG2bGroup(Dimension dimension){
         return d_jdbcStorage.sqlFileG2bGroup(dimension);
      }
     
      private String sqlFieldComboIx(Dimension dimension){
         return d_jdbcStorage.sqlFieldComboIx(dimension);
      }
         
      private String sqlFileG2bCombo(Dimension dimension){
         return d_jdbcStorage.sqlFileG2bCombo(dimension);
      }

      private String sqlFileG2bC2g(Dimension dimension){
         return d_jdbcStorage.sqlFileG2bC2g(dimension);
      }

      private String sqlFieldComboName(Dimension dimension){
         return d_jdbcStorage.sqlFieldComboName(dimension);
      }
      
      /**
       * Returns every group in the dimension's group table as a TranslGroup built from the name
       * (column 2), -1 and the index (column 1). An empty table gives an empty array, not null.
       */
      public TranslGroup[] getGroups(Dimension dimension)
         throws BeatException 
      {
         TranslGroup[]     groups = null;
         
         try {
            ResultSet rs = d_rdbms.getResultSet("SELECT "+
               sqlFieldGroupIx(dimension)          +","+
               sqlFieldGroupName(dimension)        +
               " FROM "+sqlFileG2bGroup(dimension));
    
            // The list is shared with getComboGroups, so rows left from an earlier call have to be
            // dropped first.
            d_results.clear();
            while(rs.next()) {
               TranslGroup curGroup = new TranslGroup(rs.getString(2), -1, rs.getInt(1));
               
               d_results.add(curGroup);
            }
            d_rdbms.release(rs);
            
            groups = new TranslGroup[d_results.size()];
            d_results.toArray(groups);
         }
         catch (SQLException sqle) { throw new BeatException(sqlExceptionText("error getting "+dimension.getName()+"Groups", sqle)); }
         catch (RdbmsException rex) { throw new BeatException("error getting "+dimension.getName()+"Groups\n"+rex); }
         return groups;
      }
      
      /**
       * Adds a group whose index is one above the current maximum; the database's null-replacement
       * function turns an empty table's NULL maximum into 1. For example, a maximum of 7 gives 8.
       * The index is then looked up by name, so the result is the index of the row with that name,
       * or -1 if no row matches.
       */
      public int putGroup(Dimension dimension, String name)
         throws BeatException 
      {
         int groupIndex = -1;
         try {
            d_rdbms.execute("INSERT INTO "+sqlFileG2bGroup(dimension)+" "+
               "SELECT "+d_rdbms.isNull()+"(MAX("+sqlFieldGroupIx(dimension)+")+1,1), "+
               d_rdbms.createStringLiteral(name)+
               " FROM "+sqlFileG2bGroup(dimension));
         }
         catch (RdbmsException rex) {
             // Any failure of the insert is logged as a duplicate name and ignored. The lookup
             // below still decides the returned index, so an existing name returns its existing
             // index.
             debuglog("Groupname already exists.");
         } // just catch, not the end of progrm.
         
         try {
            ResultSet rs = d_rdbms.getResultSet("SELECT "+sqlFieldGroupIx(dimension)+
               " FROM "+sqlFileG2bGroup(dimension)+
              " WHERE "+sqlFieldGroupName(dimension)+" = "+d_rdbms.createStringLiteral(name));
            // Only the first matching row is read.
            if(rs.next()) {
               groupIndex = rs.getInt(1);
            }
            d_rdbms.release(rs);
         }
         catch (SQLException sqle) { throw new BeatException(sqlExceptionText("error retreiving "+dimension.getName()+"group index", sqle)); }
         catch (RdbmsException rex) { throw new BeatException("error retreiving "+dimension.getName()+"group index\n"+rex); }
         return groupIndex;
      }

      public void openCombos(Dimension dimension) 
         throws BeatException
      {
         try {
            // Replaces whatever cursor this dimension's slot held. The cursor covers the index of
            // every combo, and the fetch size of 5000 lets the driver fetch rows in batches.
            comboResultSet[dimension.getNr()] = d_rdbms.getResultSet("SELECT "+sqlFieldComboIx(dimension)+
               " FROM "+sqlFileG2bCombo(dimension)+" combo");
            comboResultSet[dimension.getNr()].setFetchSize(5000);
         }
         catch (SQLException sqle) { throw new BeatException(sqlExceptionText("error opening "+dimension.getName()+"Combos", sqle)); }
         catch (RdbmsException rex) { throw new BeatException("error opening "+dimension.getName()+"Combos\n"+rex); }
      }
         
      /**
       * Advances the cursor opened by openCombos. It returns -1 once the rows run out, so -1
       * serves as the end marker. Before the first openCombos the slot is null, and a call then
       * fails with a NullPointerException.
       */
      public int getNextComboIndex(Dimension dimension)
         throws BeatException 
      {
         try {
            if(!comboResultSet[dimension.getNr()].next()) return -1;
            return comboResultSet[dimension.getNr()].getInt(1);
         }
         catch (SQLException sqle) { throw new BeatException("error getting "+dimension.getName()+"Combo\n"+sqle); }
      }
      
      public void closeCombos(Dimension dimension)
         throws BeatException
      {
         try {
            // The closed result set stays in the slot until the next openCombos replaces it.
            comboResultSet[dimension.getNr()].close();
         }
         catch (SQLException sqle) { throw new BeatException(sqlExceptionText("error closing "+dimension.getName()+"Combo", sqle)); }
      }
      
      /**
       * Joins the combo-to-group link table with the group table on the group index and returns
       * the names of the groups linked to comboIndex. If no links exist, the result is an empty
       * array.
       */
      public String[] getComboGroups(Dimension dimension, int comboIndex) throws BeatException {
         String[]   groupNames;
         
         try {
            ResultSet rs = d_rdbms.getResultSet("SELECT grp."+sqlFieldGroupName(dimension)+
               " FROM "+sqlFileG2bC2g(dimension)+" mem, "+sqlFileG2bGroup(dimension)+" grp "+
               "WHERE grp."+sqlFieldGroupIx(dimension)+" = mem."+sqlFieldGroupIx(dimension)+" "+
               "AND mem."+sqlFieldComboIx(dimension)+" = "+comboIndex);
    
            d_results.clear();
            while (rs.next()) {
               d_results.add(rs.getString(1));
            }
            d_rdbms.release(rs);
            
            groupNames = new String[d_results.size()];
            d_results.toArray(groupNames);
         } catch (SQLException sqle) {
               throw new BeatException(sqlExceptionText("error getting "+dimension.getName()+"ComboGroups", sqle));
         } catch (RdbmsException rex) {
               throw new BeatException("error getting "+dimension.getName()+"ComboGroups\n"+rex);
         }
         return groupNames;
      }
      
      /**
       * Takes the current maximum combo index plus one. For example, a maximum of 12 gives 13. It
       * then inserts the combo row and one link row per group name through INSERT ... SELECT on
       * the group table, so a name without a group row adds no link.
       */
      public int putCombo(Dimension dimension, String[] groupNames, String name)
         throws BeatException 
      {
         int    comboIndex;
         int i = 0;
         try {
            ResultSet rs = d_rdbms.getResultSet("SELECT MAX("+sqlFieldComboIx(dimension)+") "+
               "FROM "+sqlFileG2bCombo(dimension)+"");
            rs.next();
            comboIndex = rs.getInt(1);
            d_rdbms.release(rs);
            
            // On an empty table MAX is SQL NULL, which getInt reads as 0, so the first combo gets
            // index 1.
            if (comboIndex <= 0) comboIndex = 1;
            else comboIndex++;
            
            d_rdbms.execute("INSERT INTO "+sqlFileG2bCombo(dimension)+" "+
               "("+sqlFieldComboIx(dimension)+","+
               sqlFieldComboName(dimension)+") "+
               "VALUES("+comboIndex+","+
               d_rdbms.createStringLiteral(name)+")"
            );
            
            for (i = 0; i < groupNames.length; i++) {
               d_rdbms.execute("INSERT INTO "+sqlFileG2bC2g(dimension)+" "+
                  "SELECT "+comboIndex+","+sqlFieldGroupIx(dimension)+" FROM "+sqlFileG2bGroup(dimension)+" "+
                  "WHERE "+sqlFieldGroupName(dimension)+" = "+d_rdbms.createStringLiteral(groupNames[i])+""
               );
            }
         } catch (SQLException sqle) { throw new BeatException(sqlExceptionText("error adding "+dimension.getName()+"Combo", sqle)); }
         catch (RdbmsException rex) { throw new BeatException("error adding "+dimension.getName()+"Combo\n"+rex); }
      
         return comboIndex;
      }
      
      public void openFacts() 
         throws BeatException
      {
         try {
            // The column order is fixed: timestamp, one "<dimension name>comboix" per dimension in
            // dimension order, then hits, polexhits, atthits, failhits and severity, sorted by
            // ascending timestamp. With 2 dimensions that is 1 timestamp, 2-3 combo indices, 4
            // hits, 5 polexhits, 6 atthits, 7 failhits and 8 severity. getNextFact reads by these
            // positions.
            StringBuffer stmt = new StringBuffer("SELECT timestamp,");
            for(int i=0; i< Dimension.getDimensionCount(); i++) {
               stmt.append(Dimension.getDimensionName(i)+"comboix,");
            }
            stmt.append("hits, polexhits, atthits, failhits, severity FROM "+d_g2bPrefix+"hours order by timestamp asc");
            d_factRSet = d_rdbms.getResultSet(stmt.toString());
            d_factRSet.setFetchSize(5000);
         } catch (SQLException sqle) { throw new BeatException(sqlExceptionText("error opening hourly facts", sqle)); }
         catch (RdbmsException rex) { throw new BeatException("error opening hourly facts\n"+rex); }
      }
      
      /**
       * Counts the rows of the hourly table and caches the count for getNumberOfFacts.
       */
      public int countNumberOfFacts() 
         throws BeatException
      {
         ResultSet recs;
         try {
            StringBuffer stmt = new StringBuffer("SELECT count(*)");

            stmt.append(" FROM "+d_g2bPrefix+"hours");
            
            recs = d_rdbms.getResultSet(stmt.toString());
            recs.next();
            d_numberOfFacts =  recs.getInt(1);
            d_rdbms.release(recs);
            
         } catch (SQLException sqle) { throw new BeatException(sqlExceptionText("error opening hourly facts", sqle)); }
         catch (RdbmsException rex) { throw new BeatException("error opening hourly facts\n"+rex); }
         return d_numberOfFacts;
      }
      
      /**
       * Returns the cached count without querying. The value is 0 if countNumberOfFacts was never
       * called.
       */
      public int getNumberOfFacts()
         throws BeatException
      {
         return d_numberOfFacts;
      }
      
      /**
       * Returns null once the cursor is exhausted. Otherwise it builds one group-less Combo per
       * dimension whose index comes from columns 2 to dimCount+1. It then reads the trailing
       * columns relative to dimCount; with 2 dimensions, hits come from 4 and severity from 8.
       */
      public Fact getNextFact()
         throws BeatException 
      {
         Fact       fact = null;
         final Group[] NO_GROUPS = new Group[0];
         int dimCount = Dimension.getDimensionCount();
         Combo[] combos = new Combo[dimCount];
         
         try {
            if (d_factRSet.next()) {
     
               for (int i = 0; i < dimCount; i++) {
                  Combo combo = new Combo(NO_GROUPS);
                  combo.setIx(d_factRSet.getInt(i + 2));
                  combos[i] = combo;
               }
               
               fact = new Fact(d_factRSet.getTimestamp(1), combos);
               
               fact.setSeverity(d_factRSet.getInt(6 + dimCount));
               fact.increment(d_factRSet.getInt(2 + dimCount));
               // Each flag is set only when its hit count is above zero. A zero count leaves the
               // flag at whatever Fact sets by default.
               if(d_factRSet.getInt(3 + dimCount) > 0) fact.setIsPolicyEx(); 
               if(d_factRSet.getInt(4 + dimCount) > 0) fact.setIsAttention();
               if(d_factRSet.getInt(5 + dimCount) > 0) fact.setIsFailure();
            }
         } catch (SQLException sqle){
            throw new BeatException(sqlExceptionText("error reading hourly fact", sqle));
         }
         return fact;
      }
      
      public void closeFacts()
         throws BeatException 
      {
         try {
            d_factRSet.close(); 
         } catch (SQLException sqle){
            throw new BeatException(sqlExceptionText("error closing hourly facts", sqle));
         }
      }
      
      public void putFacts(Fact f, int[] ix)
         throws BeatException 
      {      
         d_jdbcStorage.putFacts(f, ix);
      }
      
      /**
       * Reads MAX(value) for the property, with the null-replacement function turning a missing
       * property into -1 instead of NULL. If several rows match, the largest value wins.
       */
      public int getProperty(String property)
         throws BeatException
      {
         int propertyValue = -1;
         try {
            ResultSet rs = d_rdbms.getResultSet("SELECT "+d_rdbms.isNull()+"(MAX(value),"+propertyValue+") "+
               "FROM "+d_g2bSystem+
              " WHERE property = "+d_rdbms.createStringLiteral(property)+"");
            d_results.clear();
            rs.next();
            propertyValue =  rs.getInt(1);
            d_rdbms.release(rs);
            
         }
         catch (RdbmsException rex) {
            throw new BeatException("error getting Property "+property+"\n"+rex);
         } catch (SQLException sqle) {
              throw new BeatException(sqlExceptionText( "error getting Property "+property, sqle));
         }
         
         return propertyValue;
      }
      
      /**
       * Reads the description column of the first row that matches the property.
       */
      public String getPropertyDesc(String property)
         throws BeatException
      {
         String propertyDesc = "";
         try {
            ResultSet rs = d_rdbms.getResultSet("SELECT description FROM "+d_g2bSystem+
              " WHERE property = "+d_rdbms.createStringLiteral(property)+"");
            d_results.clear();
            rs.next();
            propertyDesc =rs.getString(1);
            d_rdbms.release(rs);
            
         }
         catch (RdbmsException rex) {
            throw new BeatException("error getting Property "+property+"\n"+rex);
         } catch (SQLException sqle) {
              throw new BeatException(sqlExceptionText("error getting Property "+property, sqle));
         }
         
         return propertyDesc;
      }
       
      /**
       * Inserts a new row first. On any RdbmsException it updates the value of the existing row
       * instead, leaving its description untouched. Only a failing update is reported.
       */
      public void setProperty(String property, int propertyValue)
         throws BeatException
      {
         try {
            d_rdbms.execute("INSERT INTO "+d_g2bSystem+" "+
               "(property, value) "+
               "VALUES ("+d_rdbms.createStringLiteral(property)+","+propertyValue+")"
            );
         }
         catch (RdbmsException rex) {
              try {
                 d_rdbms.execute("UPDATE "+d_g2bSystem+" "+
                  "SET value = "+propertyValue+" "+
                  "WHERE property ="+d_rdbms.createStringLiteral(property)+""
               );
              } catch (RdbmsException reex) {
                  throw new BeatException("error setting Property "+property+","+propertyValue+"\n"+reex);
              }
         }
      }
      
      /**
       * Same insert-then-update order as the two-argument version, but both paths also write the
       * description.
       */
      public void setProperty(String property, int propertyValue, String propertyDesc)
         throws BeatException
      {
         try {
            d_rdbms.execute("INSERT INTO "+d_g2bSystem+" "+
               "(property, value, description) "+
               "VALUES "+
               "("+d_rdbms.createStringLiteral(property)+","+propertyValue+","+d_rdbms.createStringLiteral(propertyDesc)+")"
            );
         }
         catch (RdbmsException rex) {
              try {
                 d_rdbms.execute("UPDATE "+d_g2bSystem+" "+
                  "SET value = "+propertyValue+","+
                  "description ="+d_rdbms.createStringLiteral(propertyDesc)+" "+
                  "WHERE property ="+d_rdbms.createStringLiteral(property)+""
               );
              } catch (RdbmsException reex) {
                  throw new BeatException("error setting Property "+property+","+propertyValue+"\n"+reex);
              }
         }
      }

      
      /**
       * Executes the DeleteAggregation stored procedure in the aggregation
       * database, passing the database name, the schema name and the table
       * prefixes for gem and g2b as parameters.
       */
      public void deleteOldEvents(String schema){
         // A null schema means nothing is done. RdbmsExceptions are printed to standard output and
         // not thrown, so callers get no error from this method.
         if (schema == null) return;
         try {
            List<String> params = new Vector<String>();
            String gdbname = getG2bDBName();
            params.add(gdbname);
            params.add(schema);
            params.add(d_rdbms.getTablePrefix("gem"));
            params.add(d_rdbms.getTablePrefix("g2b"));
            // The procedure is addressed under the g2b database name and then released by the same
            // name.
            d_rdbms.execute(gdbname + ".DeleteAggregation.main_procedure", params);
            d_rdbms.release(gdbname + ".DeleteAggregation.main_procedure");
         } catch (RdbmsException e){
            System.out.println("BeatJDBCStorage::deleteOldEvents::" + e);
         }
      }

      /**
       * Schema checks and clearing are delegated to the GEM storage built in the constructor.
       */
      public boolean isSchemaEmpty(String schema)
         throws BeatException 
      {
         return d_jdbcStorage.isSchemaEmpty(schema);
      }
      
      public void emptySchema(String schema)
         throws BeatException 
      {
         d_jdbcStorage.emptySchema(schema);
      }
      
      public boolean isSchemaExist(String schema)
         throws BeatException
      {
         return d_jdbcStorage.isSchemaExist(schema);
      }
      
      public void clearGemTables() 
         throws BeatException
      {
         d_jdbcStorage.clearGemTables();
      }
      
      public String getGlobalDatabaseName() throws BeatException{
         return d_jdbcStorage.getGlobalDatabaseName();
      }
      
      public void syncAggrdb(String schema, String gdbname)
         throws BeatException
      {
         String str;
         try{
           // The gdbname account gets ALTER ANY TABLE and UPDATE ANY TABLE only for the duration
           // of the stored-procedure call.
           d_rdbms.execute("grant alter any table to "+ gdbname);
           d_rdbms.execute("grant update any table to "+ gdbname);
           try {
             List<String> params = new Vector<String>();
             params.add(schema);
             log("syncAggrdb()::calling stored procedure syncAggrdbSchema(): ");
             // This string is built only for the log. The call itself passes the schema through
             // params.
             str =           "-> "+gdbname+".AggrUtil.syncAggrdbSchema('"+schema+"'";
             str = str+")";
             log(str);
             d_rdbms.execute(gdbname + ".AggrUtil.syncAggrdbSchema", params);
             d_rdbms.release(gdbname + ".AggrUtil.syncAggrdbSchema");
           } finally {
             // Because the revokes sit in finally, both grants are withdrawn even when the
             // procedure fails. An RdbmsException from a grant, the call or a revoke is logged and
             // rethrown as a BeatException.
             d_rdbms.execute("revoke alter any table from "+ gdbname);
             d_rdbms.execute("revoke update any table from "+ gdbname);
           }
         } catch (RdbmsException e){
           str =   "syncAggrdb()::error updating objects in " +
                   "schema '" + schema + "' \n" +
                    e;
           log(str);
           throw new BeatException(str);
         }
      }
   }
