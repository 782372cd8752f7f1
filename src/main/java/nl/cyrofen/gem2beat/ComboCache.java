/*
 * Maps each distinct set of groups to one shared Combo, stored as both key and value, so repeated
 * lookups return the same instance and its index.
 */
package nl.cyrofen.gem2beat;

/** Cache for combo objects.
 *
 */

class ComboCache extends Cache {

  private String  name;
  private Combo   single    = null;

  public ComboCache(String name)
  {
    this.name = name;
    single = new Combo(new Group[0]);
  }

  /** Insert a combo into the Cache. Check if the combo exists or not.
   *
   * @param combo
   */

  public void put(Combo combo)
  {
      if (combo == null) throw new IllegalArgumentException("put empty key in combocache " + name);
      if (content.containsKey(combo)) throw new IllegalArgumentException("put existing key in combocache " + name);

      content.put(combo, combo);
  }

  Combo getCreate(Group[] groups) {
      Combo combo;

      // Reuses the probe combo as the lookup key instead of allocating one; its hash is a sum and
      // matching ignores order, so groups [a,b] and [b,a] hit the same entry.
      single.initialize(groups);
      if ((combo = (Combo) content.get(single)) == null) {
          isJustCreated = true;
          combo = new Combo(groups);
          content.put(combo, combo);
      }
      else
          isJustCreated = false;

      return combo;
  }

  public void statistics()
  {
    System.out.println("Combo: " + content.size());
  }
}
