/*
 * Declares the storage operations the beat code uses: reading hourly facts and per-dimension
 * combos as cursors, writing facts, adding and looking up groups and combos, reading and writing
 * integer system properties with descriptions, and schema maintenance.
 */
package nl.cyrofen.beat;

import nl.cyrofen.gem2beat.BeatException;
import nl.cyrofen.gem2beat.Dimension;
import nl.cyrofen.gem2beat.Fact;
import nl.cyrofen.gem2beat.TranslGroup;

public interface BeatStorage
{
   /**
    * In BeatJDBCStorage the order is openFacts, then getNextFact until it returns null, then
    * closeFacts.
    */
   public void       openFacts() throws BeatException;
   public int        countNumberOfFacts() throws BeatException;
   /**
    * BeatJDBCStorage returns the count cached by countNumberOfFacts here without querying again.
    */
   public int        getNumberOfFacts() throws BeatException;
   public Fact       getNextFact() throws BeatException;
   public void       closeFacts() throws BeatException;
   public String     getG2bDBName();
   public void       emptySchema(String schemaName) throws BeatException;
   public void       clearGemTables() throws BeatException;
   
   public void       print();

   //update facts:   
   public void       putFacts(Fact fact, final int[] comboIndices) throws BeatException;
   
   //dimension stuff
   public void       openCombos(Dimension dimension) throws BeatException;
   /**
    * BeatJDBCStorage returns -1 when the combos run out.
    */
   public int        getNextComboIndex(Dimension dimension) throws BeatException;
   public void       closeCombos(Dimension dimension) throws BeatException;
   public TranslGroup[]    getGroups(Dimension dimension) throws BeatException;
   public String[]   getComboGroups(Dimension dimension, int comboIndex) throws BeatException;
   /**
    * BeatJDBCStorage returns the existing index when the name is already stored, and -1 if no row
    * matches.
    */
   public int        putGroup(Dimension dimension, final String name) throws BeatException;
   public int        putCombo(Dimension dimension, final String[] groupNames, String Name) throws BeatException;
   
   
   //property stuff
   public void setProperty(String property, int value) throws BeatException;
   public void       setProperty(String property, int value, String description)  throws BeatException;
   public int        getProperty(String property) throws BeatException;
   public String     getPropertyDesc(String property) throws BeatException;
   
   //delete old events from aggrdb
   public void       deleteOldEvents(String schema);

}
