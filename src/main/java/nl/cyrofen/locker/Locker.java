/*
 * Contract for taking, looking up, waiting on and removing named locks, where every failure is a
 * LockException.
 */
package nl.cyrofen.locker;

public interface Locker {
	public void removeLock(Lock lock) throws LockException;

	public Lock lockAggregationDatabase(String dbFile) throws LockException;

	public Lock getLockForGemDb(String name) throws LockException;
	
	public void waitForUnlock(Lock myLock) throws LockException;
}
