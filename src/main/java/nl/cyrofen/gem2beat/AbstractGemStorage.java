package nl.cyrofen.gem2beat;

/** Abstract storage. Generic class for GemStorage interface.
 * Provides getters and setters for the abstract storage class.
 */

public abstract class AbstractGemStorage implements GemStorage {

	protected String d_gemDBName      = null;
	protected String d_g2bDBName      = null;
	protected String d_strCeAServer   = null;

	/**
	 * The server name has no setter here; setServerName from GemStorage is left to the subclass,
	 * which is expected to fill d_strCeAServer.
	 */
	public String getServerName() {
		return d_strCeAServer;
	}

	public String getGemDBName() {
		return d_gemDBName;
	}

	public void setGemDBName(String gemDBName) {
		d_gemDBName = gemDBName;
	}

	public String getG2bDBName() {
		return d_g2bDBName;
	}

	public void setG2bDBName(String g2bDBName) {
		d_g2bDBName = g2bDBName;
	}

}
