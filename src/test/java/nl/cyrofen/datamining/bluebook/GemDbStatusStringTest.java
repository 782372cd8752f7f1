/*
 * Checks that GemDbStatusString maps single codes and ranges counted from the BBGemDbI base
 * constants to display text, and unknown codes, negatives included, to STR_UNKNOWN.
 */
package nl.cyrofen.datamining.bluebook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Display text of a GEM db status. */
public class GemDbStatusStringTest
{
  @Test public void eachRangeOfStatusesHasItsText()
  {
    assertEquals("loaded", GemDbStatusString.getStatusString(BBGemDbI.LOADED));
    assertEquals("Error during aggregation", GemDbStatusString.getStatusString(54));
    // A code 7 above BUSY_BASE still falls in that range.
    assertEquals("reporting", GemDbStatusString.getStatusString(BBGemDbI.BUSY_BASE + 7));
    assertEquals("unloading", GemDbStatusString.getStatusString(BBGemDbI.UNLOADED_BASE));
    assertEquals(GemDbStatusString.STR_UNKNOWN, GemDbStatusString.getStatusString(7));
    assertEquals(GemDbStatusString.STR_UNKNOWN, GemDbStatusString.getStatusString(-1));
  }
}
