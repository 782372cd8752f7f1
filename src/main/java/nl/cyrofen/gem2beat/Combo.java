package nl.cyrofen.gem2beat;

/** Contains the names of a list of groups for an event. By default the combo name is
 * the comma separated list of the individual group names.
 */

public class Combo
{
  private Group[] groups;                         // The groups are the dimension names/id's
  private int     comboIx;                        // The combo's key. For caching reasons
  private String  comboName;
  private int     hashCode;

  /** Creates new Combo object on the base of groups.
   *
   * @param groups
   */

  public Combo(Group[] groups)
  {
    // createName is an instance method, so it cannot be called inside the this(...) call; the name
    // is set afterwards.
    this(groups, "");
    setName(createName(groups));
  }

  public Combo(Group[] groups, String name)
  {
    // -1 means no storage index has been assigned yet.
    setIx(-1);
    setName(name);
    initialize(groups);
  }

  /**
   * Can be called again on a live object, so one probe Combo can be reused for lookups. The hash
   * is a sum, so it does not depend on group order, matching sameGroups.
   */
  protected void initialize(Group[] groups)
  {
    this.groups = groups;
    hashCode = 0;
    for (int i = 0; i < groups.length; i++)
      hashCode += groups[i].hashCode();
  }

  public void print()
  {
    System.out.println("===============================================");
    System.out.println("* Name    : " + getName());
    System.out.println("* ComboIx : " + getIx());

    for (int i = 0; i < groups.length; i++) {
      System.out.println("* ");
      groups[i].print();
    }
    System.out.println("===============================================");
  }

  public static void print(Combo[] combos)
  {
    for (int i = 0; i < combos.length; i++) {
      combos[i].print();
    }
  }

  public void setIx(int comboIx)
  {
    this.comboIx = comboIx;
  }

  public int getIx()
  {
    return comboIx;
  }

  public void setName(String comboName)
  {
    this.comboName = comboName;
  }

  public String getName()
  {
    return comboName;
  }

  /**
   * Joins the names with commas and caps the result at 255 characters. For groups "a", "b", "c"
   * the name is "a,b,c". A longer join is cut to 251 characters plus ",...", which is exactly 255.
   * No groups gives an empty name.
   */
  public String createName(Group[] groups) {
      final String suffix = ",...";             
      StringBuffer buffer = new StringBuffer();
      if (groups.length != 0) {
          // Stops adding names once 255 characters are reached, so at most one name overshoots
          // before the cut below.
          for (int i = 0; i < groups.length && buffer.length() < 255; i++) {
              buffer.append(groups[i].getName());
              if (i != groups.length - 1)
                  buffer.append(",");
          }
          if (buffer.length() > 255) {
              buffer.setLength(255 - suffix.length());
              buffer.append(suffix);
          }
      }
      return buffer.toString();
  }

  public boolean equals(Object other)
  {
    // Check the hashcode first. If different, this is faster

    if ((other == null) || (other.getClass() != this.getClass()) || (other.hashCode() != this.hashCode()))
      return false;

    Combo combo = (Combo) other;

    return sameGroups(combo.groups);
  }

  /**
   * Order does not matter: the lengths must match and each group here must appear somewhere in
   * other.
   */
  public boolean sameGroups(Group[] other)
  {
    boolean found;

    if ((other == null) || (groups.length != other.length))
      return false;
    else
    {
      if ((groups.length == 0) && (other.length == 0))
        return true;

      for (int i = 0; i < groups.length; i++)
      {
        found = false;
        for (int j = 0; !found && (j < other.length); j++)
          found = (groups[i].equals(other[j]));

        if (!found)
          return false;
      }
    }

    return true;
  }

  public int hashCode()
  {
    return hashCode;
  }
}
