/*
 * A checked exception whose toString returns only the message given, or an empty string when none
 * was given.
 */
package nl.cyrofen.locker;

public class LockException extends Exception {
    
    private String message = "";
    
    public LockException() {}
    
    public LockException(String s) {
        super(s);
        this.message = new String(s);
    }    
    
    public String toString() {
        return this.message;
    }
}
