package nl.cyrofen.gem2beat;

import java.util.Date;
import java.util.List;

import nl.cyrofen.eventcount.Platform;

/** GemStorage is the interface for the gem2beat performance and capacity tables. A certain
 * implementation (like gem2beatstorage) can provide certain performance by implementing the
 * methods. E.g. use databaselinks, use XA, use local table caching. Abstraction of nativespeed
 * calls over Jtds or specific Oracle db calls can be managed in subclasses.
 */

public interface GemStorage
{
    // Methods for all kind of output transactions for the Gem2beat operation.

    void openNewEvents() 
	throws BeatException;

    Event getNextEvent() 
	throws BeatException;

    /**
     * Event.setCombos passes a list with exactly one key.
     */
    Group[] getGroupsForDimension(int dim, List keys) 
	throws BeatException;

    void releaseGetGroupsForDimension() 
	throws BeatException;

    public boolean isAttention(int eventIndex) 
	throws BeatException;

    public void releaseIsAttention() 
	throws BeatException;

    /**
     * Dimension opens, reads until getNextGroupName returns null, then closes in a finally block.
     */
    void openGroups(Dimension dim) 
	throws BeatException;

    String getNextGroupName(Dimension dim) 
	throws BeatException;

    void closeGroups(Dimension dim) 
	throws BeatException;

    void putGroup(Dimension dim, Group group) 
	throws BeatException;

    void openCombos(Dimension dim) 
	throws BeatException;

    /**
     * Dimension reads until a negative index, calls getComboGroups for each one, then closes in a
     * finally block.
     */
    int getNextComboIndex(Dimension dim) 
	throws BeatException;

    void closeCombos(Dimension dim) 
	throws BeatException;

    /**
     * Dimension keeps the returned value as the combo index.
     */
    int putCombo(Dimension dim, Group[] groups, String comboName) 
	throws BeatException;

    Group[] getComboGroups(Dimension dim, int comboix) 
	throws BeatException;

    int  getProperty(String name) 
	throws BeatException;

    String  getPropertyDesc(String name) 
	throws BeatException;

    void setProperty(String name, int value) 
	throws BeatException;

    void setProperty(String name, int value, String description) 
	throws BeatException;

    void flushFacts() 
	throws BeatException;

    void putFacts(Fact fact, int[] comboIxs) 
	throws BeatException;

    Platform getPlatform(int platformIx) 
	throws BeatException;

    void expandPlatformtimeTable() 
	throws BeatException;

    Date getCountedUntil(Platform platform) 
	throws BeatException;

    void updateCountedUntil(Platform platform, Date timestamp) 
	throws BeatException;

    void putGemData(int utcDiff, int loadId, int copyThreshold, int summThreshold) 
	throws BeatException;

    void copyLogTrace(int loadId) 
	throws BeatException;

    int  getNrOfEvents() 
	throws BeatException;

    void deleteOldEvents(int daysDelete, int loadId) 
	throws BeatException;

    /**
     * Event uses getServerName and getGemDBName as group names for the two implicit dimensions.
     */
    String getServerName();

    void setServerName(String name) 
	throws BeatException;

    String getGemDBName();

    void setGemDBName(String name);

    String getG2bDBName();

    void setG2bDBName(String name);
}
