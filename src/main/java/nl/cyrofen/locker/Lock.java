package nl.cyrofen.locker;

import java.net.InetAddress;
import java.net.UnknownHostException;

import nl.cyrofen.procinfo.ProcessInfo;

public class Lock {

	public static final String LOCK_PREFIX   = "lock.";
	
	// default to "" in order to prevent null pointer exception
	private String d_name        = new String(""); 
	private int    d_pid         = 0;
	private long   d_millis		 = 0;
	private int    d_hashCode    = 0;
	/**
	 * Shared by all locks. It is looked up on first construction; while the lookup fails it stays
	 * null and is retried on the next construction.
	 */
	static InetAddress s_here    = null;
	private final String LOOPBACK = "127.0.0.1";
	private String d_hostname    = LOOPBACK;
	
	/**
	 * An empty lock, used as a starting value and a sentinel.
	 */
	Lock() {
		this("",0,0);
	}
	
	public Lock(String name, int pid, long millis) {
		
		if(s_here == null) {
			try {
				s_here = InetAddress.getLocalHost();
			} catch(UnknownHostException e) {
				s_here = null; // cannot be sure of hostname
			}
		}
		// The hostname stays at the loopback address when the local host cannot be resolved.
		if(s_here != null && d_hostname.equals(LOOPBACK)){
			d_hostname = s_here.getHostName();
		}

		d_name   = name;
		d_pid    = pid;
		d_millis = millis;
		
		//TODO: I was to sure of "name". We have to change this hashCode!
		d_hashCode = d_name.hashCode() + d_pid;
		// The hash uses name, pid and millis, the same fields as equals; the hostname is left out
		// of both. The long millis is narrowed to int by the compound assignment.
		d_hashCode += d_millis;
	}
	
	/**
	 * Overrides the hostname when a lock is read back from storage; this does not affect equality
	 * or the hash.
	 */
	Lock hostname(String hostname){
		d_hostname = hostname;
		return this;
	}

	
	public String getName()     { return d_name;     }
	public int    getPID()      { return d_pid;      }
	public long   getMillis()   { return d_millis;   }
	public String getHostname() { return d_hostname; }
	
	public boolean equals(Object obj) {		
        return (obj != null
                && obj.getClass().equals(getClass())
				&& ((Lock) obj).getName().equals(d_name)
				&& ((Lock) obj).getPID()   == d_pid
				&& ((Lock) obj).getMillis()== d_millis
				);
	}
	
	public int hashCode() { return d_hashCode; }
	
	public String toString() {        
		return new StringBuffer().append(d_name).append("(PID=").append(d_pid).append(")").toString();
	}
	
	/**
	 * Only local locks are checked. A lock is invalid when its PID no longer exists, when it has
	 * the same PID as toBeChecked but a different name (case-insensitive), or when its process is
	 * not a Java process.
	 */
	public boolean isValid(Lock toBeChecked) {
		
		String reason = "valid";
		boolean valid = false;
		
		// remote host ? (the processID doesn't matter that much here.
		// never destroy remote ojbects
		if( !getHostname().equals(toBeChecked.getHostname())){
			return true;
		} 
		
		// local host valid processID ?
		if( !ProcessInfo.isProcessIDValid(getPID()) ) {
			reason = "ProcessID " + getPID() + " does not exist (anymore).";
		} 
		else if(    getPID() == toBeChecked.getPID()
				 && !getName().toUpperCase().equals(toBeChecked.getName().toUpperCase())
				 ) {
				reason =    "Mismatch on GEM names ["
			              + getName() + "," + toBeChecked.getName() + "] for ProcessID "
			              + getPID();
			} 
		// local host belonging to a java process ?
		else if (!ProcessInfo.isJavaProcess(getPID()) ) {
			reason = "ProcessID " + getPID() + " does not belong to a Java process.";
		} 
		// all tests are done: process is still there.
		else {
			valid = true;
		}
		
		return valid;
	}
}
