package nl.cyrofen.rdbms;

/**
 * Exception with a String containing the reason.
 * 
 */

public class RdbmsException extends Exception {
	/**
	 * This copy of the text is what toString returns.
	 */
	private String message;
	/**
	 * Leaves message null, so toString returns null for an exception built this way.
	 */
	public RdbmsException() {	}

	/**
	* Returns an RdbmsException with a String containing the 
	* reason for the exception.
	* 
	* @param message	Information about the error.
	*/
	public RdbmsException(String message) {
		super(message);
		// new String(null) throws NullPointerException, so a null message cannot be passed to this
		// constructor.
		this.message = new String(message);
	}

	public RdbmsException(String message, Throwable throwable) {
		super(message, throwable);
		this.message = new String(message);
	}
	/**
	 * Returns the Rdbms-exception. 
	 * 
	 * @return  a String with the exceptionReason.
	 */
	public String toString() {
		// Returns only the message, without the class name that Throwable.toString adds.
		return message;
	}
}
