package nl.cyrofen.gem2beat;

import java.util.Map;

/** List of unique groups for one kind of gem2beat dimension.
 *
 */

class GroupCache extends Cache {

    private String dimensionName;

    public GroupCache(String dimensionName) {
	this.dimensionName = dimensionName;
    }

    /** This is only used for the preload mechanism so it is sure that the group is inserted for the first time
     * currently it can be used by multiple gem's but a GroupCache object must only be used for one instance
     * of a gem2beat transaction.
     *
     * @param group
     */

    void put(Group group) {
	if (group == null) 
	    throw new IllegalArgumentException("Can not put NULL-group cache for " + dimensionName + "group");
	// Unlike ComboCache.put, an existing equal group is replaced without error.
	content.put(group, group);
    }

    /** Return the cached group with the same name, or add the given group to the cache.
     * A newly added group still has to be inserted into the database by the caller.
     *
     * @param group
     * @return resulting group.
     */

    Group getCreate(Group group) 
    {
	Group g;
	
	if ((g = (Group) content.get(group)) == null) 
	{
	    isJustCreated=true;
	    // The caller's own object becomes the cached instance, and later lookups by name return
	    // it.
	    g = group;
	    content.put(group, group);
	}
	else 
	    isJustCreated = false;

	return g;
    }

    public void statistics() 
    {
	System.out.println("Groups: " + content.size());
    }

    private void printMap(Map map) 
    {
	Object[] values = map.values().toArray();
	for(int i = 0; i < values.length; i++) {
	    ((Group) values[i]).print();
	}
    }

    public void print() 
    {
	System.out.println("Groups: " + content.size());
	printMap(content);
    }
}
