package nl.cyrofen.gem2beat;

/** A group is a named element of a dimension. Groups are combined into combos
 * and identified by their name.
 */

public class Group {
  private String name;

  public Group(String name) {
    initialize(name);
  }

  protected void initialize(String name) {
    this.name = name;
  }

  public void print() {
    System.out.println("* GroupName   : " + getName());
  }

  public static void print(Group[] groups) {
    for (int i = 0; i < groups.length; i++)
      groups[i].print();
  }

  public String getName() {
    return name;
  }

  /**
   * Renaming a group that sits in a cache changes its hash, so the cache can no longer find it.
   */
  public void setName(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

  /**
   * Equality and hash use the name only; the name must not be null.
   */
  public boolean equals(Object other) {
    if (other == null || (other.getClass() != this.getClass()) ||
        !getName().equals(((Group) other).getName()))
      return false;
    return true;
  }

  public int hashCode() {
    return name.hashCode();
  }
};
