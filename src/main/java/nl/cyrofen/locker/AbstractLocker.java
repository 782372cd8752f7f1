/*
 * Implements the claim-and-wait protocol for database locks and leaves storage to subclasses
 * through four hooks. lockAggregationDatabase first clears out stale entries, then tries to add a
 * new entry. If the add fails, it overwrites the existing entry only when that entry's holder no
 * longer counts as valid. waitForUnlock polls for the oldest valid lock until it is the caller's
 * own lock or the timeout runs out.
 */
package nl.cyrofen.locker;

import java.util.Date;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.procinfo.ProcessInfo;

public abstract class AbstractLocker implements Locker {
	
	protected static ProcessInfo s_pi = new ProcessInfo();
	/**
	 * TIMEOUT is in minutes, since it is passed to minuteToMillis, so the default is 720 minutes.
	 * INTERVAL is in seconds.
	 */
	protected static final int     TIMEOUT = 12*60;
	protected static final int     INTERVAL =     60;
	
    protected int     d_timeout         = TIMEOUT;
    protected int     d_interval        = INTERVAL;
    protected LogSink d_logSink         = new NullLogger();
    
    private static final int MILLIS_IN_SEC    = 1000;    
    private static final int SECS_IN_MIN           = 60;      
    
    protected AbstractLocker(){
		// The native library is loaded before any ProcessInfo call that this class or Lock makes.
		ProcessInfo.loadLibrary();
    }
    
    protected abstract void addLock          (Lock lock)throws LockException;
    protected abstract void updateLock       (Lock lock)throws LockException;
    protected abstract Lock getOldestLock    (Lock lock)throws LockException;
    protected abstract void validateLockList (Lock lock)throws LockException;

    
    public synchronized Lock lockAggregationDatabase(String name) throws LockException {
        Lock lock;
        long now         = new Date().getTime();
        int  currentPid  = ProcessInfo.getProcessID();
        
        // The stored name is the database name behind "lock.", for example "lock.sales".
        lock = new Lock(Lock.LOCK_PREFIX + name, currentPid, now);
        
        // First validate the lock-entries and remove offenders (non-Java or invalid PIDs)
        d_logSink.message("Validating lock-entries");
        // Invalid entries are purged first, so that an entry left by a dead process does not make
        // addLock fail.
        validateLockList (lock);
            
        // Try to add a lock for the current process : if this succeeds, the database is unlocked 
        try {
            addLock(lock);
        } catch (LockException le) {
        // If the lock-add fails and an old lock is found, the lock already exists.
            
            d_logSink.message("Old lock for this database detected");
            Lock oldLock = getLockForGemDb(name);
            // When no existing entry is found, the add failed for some other reason, so that
            // original error is passed on.
            if (oldLock == null) {
                throw le;
            }
            // A valid old lock means another live run holds the database.
            if (oldLock.isValid(lock)) {
                throw new LockException("There is still an active aggregation run for this database !");
            }
                
        // If we end here, we have determined that we're in fact free to go,
        // so we can update the already existing lockentry with our current
        // lock details.
            updateLock (lock);

        }
        d_logSink.message("Creating lock for current process : " + lock);
        return lock;
    }
    
    public void waitForUnlock(Lock myLock) throws LockException {
        
        int elapsed     = 0;
        // The result is an int, so more than about 35791 minutes overflows. The default of 720
        // gives 43,200,000.
        int timeout     = minuteToMillis(d_timeout);
        int interval    = secsToMillis(d_interval);
        boolean locked  = true;
        Lock oldestLock = getOldestValidLock(myLock);
        // An empty Lock starts as the last reported lock, so the first lock found that differs
        // from it is logged.
        Lock lastReportedLock = new Lock();
        
        // The database counts as locked only while some valid lock exists and that lock is not the
        // caller's own.
        locked = oldestLock != null && !oldestLock.equals(myLock);
        
        while (locked && (elapsed < timeout)) {
            if (!lastReportedLock.equals(oldestLock)) {
                d_logSink.message("Aggregation currently locked by " + oldestLock 
									+ ". Waiting for release with "
									+ d_interval + " second interval.");
                lastReportedLock = oldestLock;
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ie) {
                d_logSink.error("ERROR: Waiting for aggregation unlock interrupted");
                throw new LockException("ERROR: Waiting for aggregation unlock interrupted.");
            }
            // Only sleep time is counted, so the time spent on queries adds to the real wait.
            elapsed += interval;
            oldestLock = getOldestValidLock(myLock);
            locked = oldestLock != null && !oldestLock.equals(myLock);
        }
        
        if (locked) {
				d_logSink.error("ERROR: Aggregation lock timed-out");
                System.out.println("ERROR: Aggregation lock timed-out");
                throw new LockException("ERROR: time-out on accessing aggregation database.");
        } else {
            d_logSink.message("Aggregation unlocked for current run ");
        }
    }
    
    private Lock getOldestValidLock(Lock aLock) throws LockException {
        Lock l = new Lock();
        
        // Starting from the placeholder, it asks again for the oldest lock until none is left or
        // the one returned is valid from aLock's view.
        while ( l != null && !l.isValid(aLock) ) {
            l = getOldestLock(aLock);
        }
        return l;
    }
 
    public static int minuteToMillis(int aMinute) {
        return aMinute * MILLIS_IN_SEC * SECS_IN_MIN;
    }
    
    public static int secsToMillis(int secs) {
        return secs * MILLIS_IN_SEC;
    }
    
}
