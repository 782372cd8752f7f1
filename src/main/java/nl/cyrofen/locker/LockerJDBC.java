/*
 * Stores locks as rows of the g2b_system table: property holds the lock name, value the PID, and
 * description "millis@hostname". Each change builds an SQL string, runs it through Rdbms and
 * releases it. Reads sort by the description text and take the first row as the oldest.
 */
package nl.cyrofen.locker;

import java.sql.ResultSet;
import java.sql.SQLException;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;

public class LockerJDBC extends AbstractLocker implements Locker {

	static final String LOCK_TABLE    = "g2b_system";
    /**
     * These positions match the column order of the SELECT statements below.
     */
    static final  int    POSNAME           = 1;
    static final  int    POSPID            = 2;
    static final  int    POSDESCRIPTION    = 3;
    
/** Reference to the Rdbms interface which manages the aggregation database
 */
    private Rdbms d_rdbms = null;
	
    public LockerJDBC(Rdbms rdbms, LogSink logSink){
		this(rdbms, logSink, TIMEOUT, INTERVAL);
    }
	
	public LockerJDBC(Rdbms rdbms, LogSink logSink, int timeOut, int interval){
		d_rdbms    = rdbms;
		d_logSink  = logSink;
		d_timeout  = timeOut;
		d_interval = interval;
	}

    /**
     * For example, millis 1000 on host "h" gives "1000@h".
     */
    private String getDescription(Lock lock){
		return  new StringBuffer().append(lock.getMillis()).append("@").append(lock.getHostname()).toString();
    }

    // Doubles single quotes so a value can be embedded in an SQL string literal
    private static String sqlQuote(String value) {
        // For example, "O'Neil" becomes "O''Neil". A null value stays null.
        return value == null ? null : value.replaceAll("'", "''");
    }
	
	public synchronized void addLock(Lock lock) throws LockException{
		String query = null;
		try {
			query =   "INSERT INTO " + LOCK_TABLE
				    + "  VALUES ('" + sqlQuote(lock.getName()) + "'," + lock.getPID() + ",'" + sqlQuote(getDescription(lock)) + "')";
			
			d_rdbms.execute(query);
			d_rdbms.release(query);
		
		} catch (RdbmsException rdbmse) {
			throw new LockException("Error adding new lock " + lock + ": " + rdbmse);
		}
	}
	
	public synchronized void updateLock(Lock lock) throws LockException{
		String query = null;
		try {
			// The row is matched on its name only, so the existing entry is taken over by the new
			// PID and time.
			query = "UPDATE " + LOCK_TABLE
				    + " SET value=" + lock.getPID() + " "
				    + ",   description='" + sqlQuote(getDescription(lock)) + "' "
				    + "WHERE property ='" + sqlQuote(lock.getName()) + "'";
			
			d_rdbms.execute(query);
			d_rdbms.release(query);
		
		} catch (RdbmsException rdbmse) {
			throw new LockException("Error updating lock " + lock + ": " + rdbmse);
		}
	}
	
	public synchronized void removeLock(Lock lock) throws LockException {
		String query = null;
		try {
			d_logSink.message("Removing lock entry " + lock);
			if (lock != null) {
				// Matching on the description as well means an entry that another run has since
				// re-stamped is left in place.
				query =   "DELETE from " + LOCK_TABLE 
						+ " WHERE property = '" + sqlQuote(lock.getName()) + "'"
						+ " AND description = '"+ sqlQuote(getDescription(lock)) + "'";
				
				d_rdbms.execute(query);
				d_rdbms.release(query);
			}
		} catch (RdbmsException rdbmse) {
			throw new LockException("Error removing lock : " + rdbmse);
		}
	}

    private Lock getLock(ResultSet rs) throws SQLException {
		String name      = rs.getString(POSNAME);
		int pid          = rs.getInt(POSPID);
		Lock aLock;
        long millis      = 0;
        String description = rs.getString(POSDESCRIPTION);
        String hostname  = null;
        // A description of digits, "@" and a host is split, so "1000@h" gives millis 1000 and host
        // "h". Any other value is read as a plain number.
        if (description.matches("^\\d+@.+$")) { // a new style description
            millis  = Long.parseLong(description.split("@")[0]);
            hostname = description.split("@")[1];
        } else { // desided to be an old-style description (with just millis)
            millis  = rs.getLong(POSDESCRIPTION);        
        }
		aLock   = new Lock(name, pid, millis);
        // Without a stored host, the lock keeps the host name that the Lock constructor gave it.
        if (hostname != null) {
            aLock.hostname(hostname);
        } 
		return aLock;
    }
    
    public synchronized void validateLockList(Lock sample) throws LockException {
        String query = "SELECT property , value , description FROM " + LOCK_TABLE 
        					+ " WHERE property like '" + Lock.LOCK_PREFIX + "%'"
                            + " ORDER BY description asc";
		ResultSet result = null;
        try {
			result = d_rdbms.getResultSet(query);
			while (result.next()) {
                Lock aLock = getLock(result);
                if (!aLock.isValid(sample)) {
					// Each invalid row is deleted while the result set is still being read.
					removeLock(aLock);
				} 
			}
			// Setting result to null after the release keeps the finally block from acting on it a
			// second time.
			d_rdbms.release(result); result = null;			
        } catch (RdbmsException e) {
            throw new LockException("error validating LockList \n" + e);
		} catch (SQLException sqle) {
			throw new LockException("error validating LockList \n" + sqle);
        } finally {
            try { d_rdbms.release(result); } catch (RdbmsException e) { }
        }
    }
	
     public synchronized Lock getLockForGemDb(String dbName) throws LockException {	 	
        Lock l = null;
        String query = "SELECT property , value , description FROM " + LOCK_TABLE
                            + " WHERE upper(property) = upper('" + Lock.LOCK_PREFIX + sqlQuote(dbName) + "')"
                            + " ORDER BY description asc";
        ResultSet result = null;
        try {
			result = d_rdbms.getResultSet(query);
			if(result.next()) {
                l = getLock(result);
            } 
			d_rdbms.release(result); result =  null;			
       } catch (RdbmsException e) {
            throw new LockException("error getting lock for datebase " + dbName + "\n" + e);
		} catch (SQLException e) {
			throw new LockException("error getting lock for datebase " + dbName + "\n" + e);
        } finally {
            try { d_rdbms.release(result); } catch (RdbmsException e) { }
        }
       return l;
	 }

	 public synchronized Lock getOldestLock(Lock current) throws LockException {	 	
        Lock l = null;
		// Invalid rows are removed first, so the first remaining row is the oldest surviving
		// entry.
		validateLockList(current);
        String query = "SELECT property , value , description FROM " + LOCK_TABLE
           					+ " WHERE property like '" + Lock.LOCK_PREFIX + "%'"
                            + " ORDER BY description asc";
        ResultSet result = null;
        try {
			result = d_rdbms.getResultSet(query);
			if(result.next()) {
                l = getLock(result);
            } 
			d_rdbms.release(result); result =  null;			
       } catch (RdbmsException e) {
            throw new LockException("error getting current lock \n" + e);
		} catch (SQLException e) {
			throw new LockException("error getting current lock \n" + e);
        } finally {
            try { d_rdbms.release(result); } catch (RdbmsException e) { }
        }
       return l;
	 }
	
}
