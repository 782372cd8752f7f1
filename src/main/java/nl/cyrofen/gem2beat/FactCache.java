/*
 * Collects one Fact per hour and combo tuple. getCreate looks up an existing fact with a reused
 * probe Fact and adds a new one on a miss, setting isJustCreated for the caller. facts() then
 * iterates every collected fact.
 */
package nl.cyrofen.gem2beat;

import java.util.Date;
import java.util.Iterator;

import nl.cyrofen.cea.logging.LogSink;

/** Collection for the resulting facts. The facts can be unique for a date and dimension combination (group).
 *
 */

class FactCache extends Cache {

  private Fact d_single = null;                        // Prevent many new's
  
  public FactCache() 
  {
    // The probe needs a full combo array because Fact.initialize reads the combo hash of each
    // explicit dimension.
    Combo[] combos = new Combo[Dimension.getDimensionCount()];
    for (int dim = 0; dim < Dimension.getDimensionCount(); dim++)
      combos[dim] = new Combo(new Group[0]);
    d_single = new Fact(new Date(), combos);
  }

  public Fact getCreate(Date date, Combo[] combos) 
  {
    Fact fact;

    // Re-initializing the probe recomputes its hash from the hour plus the explicit-dimension
    // combo hashes. Equality compares only the hour and those combos, so the implicit dimensions
    // never split facts.
    d_single.initialize(date, combos);
    if ((fact = (Fact) content.get(d_single)) == null) {
   	isJustCreated = true;
	// A fresh Fact is stored, not the probe, because the probe is overwritten on the next call.
	fact = new Fact(date, combos);
	content.put(fact, fact);
    } else
        isJustCreated = false;

    return fact;
  }

  public void put(Fact fact)
  {
    if (fact == null) throw new IllegalArgumentException("empty key in cache for Fact");
    if (content.containsKey(fact)) throw new IllegalArgumentException("duplicate key in cache for Fact");



    content.put(fact, fact);
    return;
  }

  public Iterator facts() 
  {
    return content.values().iterator();
  }

  public void statistics() 
  {
    System.out.println("Facts: " + content.size());
  }

  public void statistics(LogSink logger) 
  {
    logger.message("Facts: " + content.size());
  }

  public void print(LogSink logger) 
  {
    logger.message("Facts: " + content.size());
  }
}
