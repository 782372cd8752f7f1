package nl.cyrofen.gem2beat;

import java.util.HashMap;
import java.util.Map;

/** Cache class for objects, backed by a HashMap.
 */

public class Cache {

    /**
     * Only meaningful right after getCreate; the next getCreate call overwrites it.
     */
    boolean isJustCreated;             // Whether the last getCreate call added a new entry
    /**
     * Entries are stored with the same object as key and value.
     */
    Map content = null;

    public Cache() {
	content = new HashMap();
    }

    boolean isJustCreated() {
	return isJustCreated;
    }

}
