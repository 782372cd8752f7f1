package nl.cyrofen.beat;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.gem2beat.TranslGroup;

/**
 * A combination of groups. Equality and hash ignore group order, so it can serve as a HashMap key
 * in Cache.
 */
public class TranslCombo
{
  TranslGroup[] d_translGroups;
  String d_comboName;
  int d_g2bComboIx;
  int d_beatComboIx;
  /**
   * Cached sum of the group hashes. Only initialize recomputes it, so the group array must not
   * change while the combo sits in a map.
   */
  int d_hashCode;

  // Constructs a new translcombo
  public TranslCombo(TranslGroup[] p_translGroups)
  {
    // Starts both indexes at -1 and the name empty, then replaces the name with one built from the
    // groups. The groups array must not be null.
    this(p_translGroups, -1, -1, "");
    setName(createName(p_translGroups));
  }

  // Constructs a new translcombo
  public TranslCombo(TranslGroup[] p_translGroups, int p_g2bIndex, int p_beatIndex, String p_name)
  {
    setName(p_name);
    setG2bIndex(p_g2bIndex);
    setBeatIndex(p_beatIndex);
    initialize(p_translGroups);
  }

  // initializes itself.
  protected void initialize(TranslGroup[] p_translGroups)
  {
    // The array is kept, not copied. An empty array is allowed and gives hash 0 and an empty name.
    d_translGroups = p_translGroups;
    sethashCode();
  }

  // prints itself on std out.
  public void print()
  {
    System.out.println("===============================================");
    System.out.println("* Name        : "+getName());
    System.out.println("* BeatComboIx : "+getBeatIndex());
    System.out.println("* G2bComboIx  : "+getG2bIndex());
    for (int i = 0; i <d_translGroups.length; i++)
    {
      System.out.println(" ");
      System.out.println("ComboGroup : ");
      d_translGroups[i].print();
    }
    System.out.println(" ");
    System.out.println("===============================================");
  }

  public void print(LogSink p_logger)
  {
    p_logger.message("=== Begin TranslCombo ==========");
    p_logger.message("* Name        : "+getName());
    p_logger.message("* BeatComboIx : "+getBeatIndex());
    p_logger.message("* G2bComboIx  : "+getG2bIndex());
    for (int i = 0; i <d_translGroups.length; i++)
    {
      d_translGroups[i].print(p_logger);
    }
    p_logger.message("=== End TranslCombo ==========");
  }

  public static void print(TranslCombo[] p_translCombo)
  {
    for (int j = 0; j < p_translCombo.length; j++)
    {
      p_translCombo[j].print();
    }
  }

  public static void print(TranslCombo[] p_translCombo, LogSink p_logger)
  {
    for (int j = 0; j < p_translCombo.length; j++)
    {
      p_translCombo[j].print(p_logger);
    }
  }

  // returns the index of the BEAT combo in the gem2beat cache file.
  public int getG2bIndex()
  {
    return d_g2bComboIx;
  }

  // returns the index of the BEAT combo in BEAT database.
  public int getBeatIndex()
  {
    return d_beatComboIx;
  }

  // Sets  the index of the BEAT combo in gem2beat cache file.
  public void setG2bIndex(int p_g2bComboIx)
  {
    d_g2bComboIx = p_g2bComboIx;
  }

  // Sets  the index of the BEAT combo in BEAT database.
  public void setBeatIndex(int p_beatComboIx)
  {
    d_beatComboIx = p_beatComboIx;
  }

  // Sets the name of the BEAT combo.
  public void setName(String p_comboName)
  {
    d_comboName = p_comboName;
  }

  // Returns the name of the BEAT combo.
  public String getName()
  {
    return d_comboName;
  }

  // Creates the name of the combo based on the individual group names.
  public String createName(TranslGroup[] p_translGroups)
  {
    StringBuffer l_result = new StringBuffer();

    if (p_translGroups.length > 0)
    {
      // Stops adding names once the text reaches 255 characters, but one long name can still push
      // it past that.
      for (int i = 0; ((i < p_translGroups.length) && (l_result.length() < 255)); i++)
      {
        l_result.append(p_translGroups[i].getName());
        if (i != p_translGroups.length - 1)
          l_result.append(",");
      }
      // Over 255 the text is cut to 251 and ",..." appended, so the result is exactly 255 long.
      // Text of exactly 255 stays unchanged.
      if (l_result.length() > 255)
      {
        l_result.setLength(255 - ",...".length());
        l_result.append(",...");
      }
    }
    return l_result.toString();
  }

  // returns whether the object is equal
  public boolean equals(Object p_object)
  {
    // Uses getClass, so a subclass instance never equals a plain TranslCombo.
    return ((p_object != null) && (p_object.getClass() == this.getClass()) && (sameGroups(((TranslCombo)p_object).d_translGroups)));
  }

  // Checks if the passed array with groups matches the internal array with groups.
  public boolean sameGroups(TranslGroup[] p_groups)
  {
    // Order is ignored: each group here must occur, as the same object, somewhere in the other
    // array of equal length. A null array never matches.
    boolean l_equal = true;
    int l_matchGroupIx;
    int i;

    if ((p_groups != null) && (d_translGroups.length == p_groups.length))
    {
      i = 0;
      while((i < d_translGroups.length) && l_equal)
      {
        l_matchGroupIx = 0;
        while ((l_matchGroupIx < p_groups.length) && (d_translGroups[i] != p_groups[l_matchGroupIx]))
          l_matchGroupIx++;
        if (l_matchGroupIx >= p_groups.length)
          l_equal = false;
        i++;
      }
    }
    else
    {
      l_equal = false;
    }
    return l_equal;
  }

  // sets the hashcode of the object
  public void sethashCode()
  {
    int l_hashCode = 0;

    for (int i = 0; i < d_translGroups.length; i++)
    {
      // Addition is order independent, matching sameGroups. Identical objects give identical
      // hashes, so equal combos hash alike.
      l_hashCode += d_translGroups[i].hashCode();
    }
    d_hashCode = l_hashCode;
  }

  // returns the hashcode.
  public int hashCode()
  {
    return d_hashCode;
  }
}
