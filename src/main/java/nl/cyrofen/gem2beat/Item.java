package nl.cyrofen.gem2beat;

/** Item contains the key and a reference to its combo. For instance if
 * the key is itemix (1, 2, ...) then the combo may be "program.exe",
 * "crystal.exe".
 */

public class Item {
    private Integer d_itemix;
    private Combo   d_combo;

    public Item(Integer itemIx) {
	d_itemix = itemIx;
	d_combo = null;
    }

    public Integer getItemIx() {
	return d_itemix;
    }

    public void setCombo(Combo combo) {
	d_combo = combo;
    }

    public Combo getCombo() {
	return d_combo;
    }

    /**
     * Equality and hash use only the index; the combo is ignored. The index must not be null.
     */
    public boolean equals(Object other) {
	return (other != null && 
		other instanceof Item &&
		d_itemix.equals(((Item) other).getItemIx()));
    }

    public int hashCode() {
	return getItemIx().hashCode();
    }



}
