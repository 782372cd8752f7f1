/*
 * Feeds LoadNorms rounds of event counts per Platform and checks that a count far off a platform's
 * norm is warned about, that a platform reporting only zeros is dropped, and that norms written by
 * save come back from load. Warnings collects each warning's text so a test can assert there was
 * none or read the message.
 */
package nl.cyrofen.eventcount;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import nl.cyrofen.cea.logging.NullLogger;

import org.junit.Test;

/** Event volume norms per platform, saved per load. */
public class LoadNormsTest
{
  static class Warnings extends NullLogger
  {
    public void warning(String text) { d_text.append(text).append('\n'); }
    StringBuffer d_text = new StringBuffer();
  }

  @Test public void outliersAreReportedAndNormsSurviveSaveAndLoad()
  {
    Platform web = new Platform("web01", "unix");
    Platform idle = new Platform("idle", "nt");
    LoadNorms norms = new LoadNorms("gemdb", 7);
    Warnings log = new Warnings();
    int[] volumes = { 100, 102, 98, 101 };
    for (int i = 0; i < volumes.length; i++) {
      // idle reports 0 in every round, which is what removes it from getPlatforms.
      norms.checkAndUpdateNorms(volumes(web, volumes[i], idle, 0), 4, 3, log);
    }
    assertEquals("", log.d_text.toString());
    assertFalse("a platform that reports nothing starves", norms.getPlatforms().contains(idle));

    norms.save();
    // save writes to the working directory, named by database and load id, so the file is deleted
    // at the end.
    assertTrue(new File("gemdb_7.norms").exists());
    LoadNorms loaded = LoadNorms.load("gemdb", 7);
    assertEquals(norms.getPlatforms(), loaded.getPlatforms());
    // 500 against a norm near 100 is warned about, naming the database and the platform.
    loaded.checkAndUpdateNorms(volumes(web, 500, null, 0), 4, 3, log);
    assertTrue(log.d_text.toString(), log.d_text.toString().startsWith("STATUS: Database gemdb; Platformname web01;"));
    new File("gemdb_7.norms").delete();
  }

  @Test public void normsKeepFractionsAndLargeVolumes()
  {
    Platform big = new Platform("db01", "unix");
    Platform rare = new Platform("rare", "nt");
    LoadNorms norms = new LoadNorms("gemdb", 8);
    Warnings log = new Warnings();
    // db01 stays near 50000 while rare reports 1, 0, 0; the single 1 is enough to keep rare.
    int[][] volumes = { { 50000, 1 }, { 50002, 0 }, { 49998, 0 } };
    for (int i = 0; i < volumes.length; i++) {
      norms.checkAndUpdateNorms(volumes(big, volumes[i][0], rare, volumes[i][1]), 3, 3, log);
    }
    assertTrue("volumes 1, 0, 0 do not starve", norms.getPlatforms().contains(rare));
    norms.checkAndUpdateNorms(volumes(big, 50001, null, 0), 3, 3, log);
    assertEquals("", log.d_text.toString());
    norms.checkAndUpdateNorms(volumes(big, 60000, null, 0), 3, 3, log);
    // 60000 lies far outside the norm, so the warning prints the stored average and standard
    // deviation as whole numbers.
    assertTrue(log.d_text.toString(), log.d_text.toString().indexOf("Average 50000; Stdev 2;") > 0);
  }

  /**
   * Builds one round of counts keyed by Platform; b is left out when null, so a platform can be
   * absent from a round.
   */
  private static Map volumes(Platform a, int va, Platform b, int vb)
  {
    Map map = new HashMap();
    map.put(a, new Count(va));
    if (b != null) {
      map.put(b, new Count(vb));
    }
    return map;
  }
}
