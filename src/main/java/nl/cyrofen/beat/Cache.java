/*
 * Holds two lookup tables for one named dimension: translation groups, and combos of groups. Each
 * entry is stored as both key and value, so a lookup returns the stored instance. Each table has
 * one reusable probe object that is reset with the search value on every lookup, so no new key is
 * built per call. The put methods refuse null and duplicates, the update methods overwrite, and
 * print and statistics report counts and contents to standard output or a LogSink.
 */
package nl.cyrofen.beat;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.gem2beat.TranslGroup;

public class Cache
{
  /**
   * Used only as a label in exception messages and printed output.
   */
  String d_dimensionName;
  Map d_groups = null;
  /**
   * Reusable lookup probe for d_groups; its contents are overwritten on every getGroup call.
   */
  TranslGroup d_singleGroup = null;
  Map d_combos = null;
  /**
   * Reusable lookup probe for d_combos; getCombo resets it with the requested groups, which also
   * recomputes its hash.
   */
  TranslCombo d_singleCombo = null;

  /**
   * Logging
   */
  public static void log(Object p_message)
  {
    Date l_now = new Date();
    System.out.println(l_now.toString() + "::Cache::"+p_message);
  }

  /**
   * Constructor
   */
  public Cache(String p_dimensionName)
  {
    d_dimensionName = p_dimensionName;
    d_groups = new HashMap();
    d_singleGroup = new TranslGroup("");
    d_combos = new HashMap();
    d_singleCombo = new TranslCombo(new TranslGroup[] { });
  }

  /**
   * Getting and adding
   */
  public TranslGroup getGroup(String p_gem2beatGroupName)
  {
    TranslGroup l_result;
    try 
    {
      // A NullPointerException while setting up the probe or looking it up yields a fresh
      // empty-named group rather than an exception; a name with no stored match still returns
      // null.
      d_singleGroup.initialize(p_gem2beatGroupName);
      l_result = (TranslGroup)(d_groups.get(d_singleGroup));
    }
    catch (NullPointerException l_e) { l_result = new TranslGroup(""); }
    return l_result;
  }

  public void putGroup(TranslGroup p_group)
  {
    if (p_group == null)
      throw new IllegalArgumentException("empty key in translcache for "+d_dimensionName+"Group");
    if (d_groups.containsKey(p_group))
      throw new IllegalArgumentException("duplicate key in translcache for "+d_dimensionName+"Group");
    else
      d_groups.put(p_group, p_group);
  }

  public void updateGroup(TranslGroup p_group)
  {
    if (p_group == null)
      throw new IllegalArgumentException("empty key in translcache for Group");
    else
      d_groups.put(p_group, p_group);
  }

  public TranslCombo getCombo(TranslGroup[] p_translGroups)
  {
    // Combo equality compares group arrays element by element by identity, in any order, and the
    // hash is the sum of the group hashes, so a request for {A, B} finds a combo stored as {B, A}.
    d_singleCombo.initialize(p_translGroups);
    return (TranslCombo)d_combos.get(d_singleCombo);
  }

  public Collection getCombos()
  {
    // This is the map's live values view, so later puts and updates show through it.
    return d_combos.values();
  }

  public void putCombo(TranslCombo p_combo)
  {
    if (p_combo == null)
      throw new IllegalArgumentException("empty key in translcache for "+d_dimensionName+"Combo");
    // A duplicate means a combo with the same group set is already cached; updateCombo replaces it
    // instead.
    if (d_combos.containsKey(p_combo))
      throw new IllegalArgumentException("duplicate key in translcache for "+d_dimensionName+"Combo");
    else
      d_combos.put(p_combo, p_combo);
  }

  public void updateCombo(TranslCombo p_combo)
  {
    if (p_combo == null)
      throw new IllegalArgumentException("empty key in translcache for"+d_dimensionName+"Combo");
    else
      d_combos.put(p_combo, p_combo);
  }

  /**
   * Utils
   */
  public void statistics()
  {
    log(d_dimensionName+" groups: "+d_groups.size());
    log("Combos:");
    log(d_dimensionName+" combos: "+d_combos.size());
  }

  public void statistics(LogSink p_logger)
  {
    p_logger.message(d_dimensionName+" groups: "+d_groups.size());
    p_logger.message(d_dimensionName+" combos: "+d_combos.size());
  }

  private void printGroupMap(Map p_groups, LogSink p_logger)
  {
    Object[] l_groups = p_groups.values().toArray();
    int l_size = l_groups.length;

    for (int i = 0; i < l_size; i++)
      ((TranslGroup)l_groups[i]).print(p_logger);
  }

  private void printComboMap(Map p_combos, LogSink p_logger)
  {
    Object[] l_combos = p_combos.values().toArray();
    int l_size = l_combos.length;

    for (int i = 0; i < l_size; i++)
      ((TranslCombo)l_combos[i]).print(p_logger);
  }

  public void print(LogSink p_logger)
  {
    p_logger.message(d_dimensionName+" groups: "+d_groups.size());
    printGroupMap(d_groups, p_logger);
    p_logger.message(d_dimensionName+" combos: "+d_combos.size());
    printComboMap(d_combos, p_logger);
  }

  private void printGroupMap(Map p_groups)
  {
    Object[] l_groups = p_groups.values().toArray();
    int l_size = l_groups.length;

    for (int i = 0; i < l_size; i++)
      ((TranslGroup)l_groups[i]).print();
  }

  private void printComboMap(Map p_combos)
  {
    Object[] l_combos = p_combos.values().toArray();
    int l_size = l_combos.length;

    for (int i = 0; i < l_size; i++)
      ((TranslCombo)l_combos[i]).print();
  }

  public void print()
  {
    System.out.println("========< Begin CACHE contents >=====================================");
    System.out.println(d_dimensionName+" groups: "+d_groups.size());
    printGroupMap(d_groups);
    System.out.println(d_dimensionName+" combos: "+d_combos.size());
    printComboMap(d_combos);
    System.out.println("========< End CACHE contents >=====================================");
  }
}
