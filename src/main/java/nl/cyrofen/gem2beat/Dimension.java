package nl.cyrofen.gem2beat;

/** Dimensions are identified with direct element key values (Integer) from the GEM database.
 * These numbers are also used to relate to combinations of these dimensions (groups) and
 * to create tables for Gem2beat.
 */

public class Dimension 
{
    private int        nr;
    private String     name;
    private GemStorage d_storage;
    private ItemCache  d_itemCache;
    private GroupCache d_groupCache;
    private ComboCache d_comboCache;

    /**
     * The order fixes the dimension numbers. The first seven are explicit and index the Event
     * keys. gemname and server must stay last, at 7 and 8, because Event derives their positions
     * from the explicit count.
     */
    private final static String[] DIMENSION_NAMES = {
	"eventtype", 
	"source",
	"platform", 
	"origin", 
	"target",
	"period",
	"object", 
	"gemname", 
	"server"
    };

    private final static int DIMENSION_COUNT = DIMENSION_NAMES.length; // Both explicit and implicit
    private final static int IMPLICIT_DIMENSION_COUNT = 2;             // gemname and server

    /** Contruct a new dimension.
     *
     * @param dim    the dimension to be created
     * @param storage the storage class which provides the database connection.
     */


    public Dimension(int dim, GemStorage storage) {
	nr         = dim;
	name       = getDimensionName(nr);
	d_storage  = storage;
	d_itemCache  = new ItemCache();
	d_groupCache = new GroupCache(name);
	d_comboCache = new ComboCache(name);
    }

    public int getNr() {
	return nr;
    }

    public static int getDimensionCount() {
	return DIMENSION_COUNT;
    }

    public static int getExplicitDimensionCount() {
	return DIMENSION_COUNT - IMPLICIT_DIMENSION_COUNT;
    }

    public static int getImplictDimensionCount() {
	return IMPLICIT_DIMENSION_COUNT;
    }

    public String getName() {
	return name;
    }

    /** Return the names in the dimensions.
     *
     * @return the list of dimensions.
     */
    
    public static String[] getDimensionNames() {
	return DIMENSION_NAMES;
    }

    /** Dimension nr to name.
     *
     * @param nr
     * @return name
     */

    public static String getDimensionName(int nr)
    {
	// nr must be 0 to 8; any other value throws ArrayIndexOutOfBoundsException.
	return DIMENSION_NAMES[nr];
    }

    /** Dimension name to number.
     *
     * @param name
     * @return dimension number
     */

    public static int getDimensionNr(String name)
    {
	// A name not in the list runs past the end and throws ArrayIndexOutOfBoundsException instead
	// of returning a value.
	int i=0;
	while (!DIMENSION_NAMES[i].equals(name))
	    i++;

	return i;
    }

    /** Retreive the combo definition from the attribute groups and
     * add this if necessary to the cache and database
     *
     * @param ix
     * @param groups
     * @return The item. This is a combination of the key in the map and the combo object.
     * @throws BeatException
     */

    Item getCreateItem(Integer ix, Group[] groups) throws BeatException
    {
	// A cached item skips all storage work; only a miss touches the group and combo caches.
	Item  item = d_itemCache.get(ix);

	if (item == null)
	{
	    item = new Item(ix);                     // Create an cache element to contain the key and a combo.

	    for (int i = 0; i < groups.length; i++)
	    {
		Group group = d_groupCache.getCreate(groups[i]);
		// The flag must be read straight after getCreate. New groups are written to storage before
		// the combo that lists them.
		if (d_groupCache.isJustCreated()) 
		    d_storage.putGroup(this, group);
	    }

	    Combo combo = d_comboCache.getCreate(groups);
	    if (d_comboCache.isJustCreated()) {
		// Only a newly created combo gets an index from storage; a cached one keeps its existing
		// index.
		int comboIx = d_storage.putCombo(this, groups, combo.getName());
		combo.setIx(comboIx);
	    }

	    item.setCombo(combo);
	    d_itemCache.put(item);
	}
	return item;
    }

    /** Return the itemcache
     *
     * @return item cache.
     */

    ItemCache getItemCache() 
    {
	return d_itemCache;
    }

    /** Return the groups cache.
     *
     * @return group cache.
     */

    GroupCache getGroupCache() 
    {
	return d_groupCache;
    }

    /** Return the combocache..
     *
     * @return combo cache.
     */

    ComboCache getComboCache() 
    {
	return d_comboCache;
    }

    /** Preload the cache with existing data from the database so it can be
     * used to update the data.
     *
     * @throws BeatException
     */

    void preloadGroupCache()
	throws BeatException
    {

	// Opened outside the try, so if opening fails closeGroups is not called.
	d_storage.openGroups(this);
	try {
	String groupname = null;
	while ((groupname = d_storage.getNextGroupName(this)) != null) {
	    Group group = new Group(groupname);
	    d_groupCache.put(group);
	}
	} finally {
	d_storage.closeGroups(this);
	}
    }

    /** Preload existing combos and their groups.
     *
     * @throws BeatException
     */

    void preloadComboCache()
	throws BeatException
    {
	d_storage.openCombos(this);
	try {
	int comboix;
	// A negative index ends the list.
	while ((comboix = d_storage.getNextComboIndex(this)) >= 0)
	{
	    Group[] groups = d_storage.getComboGroups(this, comboix);
	    Combo   combo  = new Combo(groups);

	    combo.setIx(comboix);

	    // When two stored combos have the same group set, the first index read is kept.
	    if (!d_comboCache.content.containsKey(combo)) 
	    {
		for (int i = 0; i < groups.length; i++)  // Add groups to the cache
		    d_groupCache.put(groups[i]);
		
		d_comboCache.put(combo);                 // Add combo to the cache
	    }
	} 
	} finally {
	d_storage.closeCombos(this);
	}
    }

    /** Preload the reference caches for groups and combos with existing entries.
     *
     * @throws BeatException
     */

    void preloadCache()
	throws BeatException
    {
	// Groups are loaded first. Combo preloading then puts its groups again, which GroupCache.put
	// simply overwrites.
	preloadGroupCache();
	preloadComboCache();
    }
};
