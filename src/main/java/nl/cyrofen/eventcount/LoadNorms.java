/*
 * Keeps, per platform, a statistical norm of event volumes for one database load and stores it
 * with Java serialization in a file named from the database name and load id. checkAndUpdateNorms
 * takes the latest per-platform counts, warns through the log sink when a count lies too many
 * standard deviations from its platform's norm, then adds the count to that norm. New platforms
 * get a fresh norm, and platforms whose full sample window has a mean of zero are dropped. A
 * typical cycle is load, checkAndUpdateNorms, then save.
 */
package nl.cyrofen.eventcount;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import nl.cyrofen.cea.logging.LogSink;

public class LoadNorms implements Serializable {

    String dbaseName = null;
    int loadId = 0;
    /**
     * Keys are Platform objects and values Norm objects; Platform's equals and hashCode make
     * platforms with the same name and type share one norm.
     */
    Map norms = new HashMap();

    public LoadNorms() {
    }

    public LoadNorms(String dbaseName, int loadId) {
        this.dbaseName = dbaseName;
        this.loadId = loadId;
    }

    public static LoadNorms load(String dbaseName, int loadId) {
        // Returned as is when the file is missing or unreadable, giving the caller empty norms
        // with the given name and id.
        LoadNorms loadNorms = new LoadNorms(dbaseName, loadId);

        // E.g. database "sales" with load id 7 reads "sales_7.norms", relative to the working
        // directory.
        String normsFileName = dbaseName + "_" + loadId + ".norms";
        try {
            FileInputStream in = new FileInputStream(normsFileName);
            try {
                ObjectInputStream oi = new ObjectInputStream(in);
                // Replaces the fresh instance with the stored one, including its stored name and
                // id.
                loadNorms = (LoadNorms) oi.readObject();
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Failures are printed to standard output, not thrown, and the caller continues with
            // empty norms.
            System.out.println("Could not find " + normsFileName);
        } catch (IOException e) {
            System.out.println(e.toString());
        } catch (ClassNotFoundException e) {
            System.out.println(e.toString());
        } catch (NoClassDefFoundError e) {
            System.out.println(e.toString());
        }
        return loadNorms;
    }

    public void save() {
        try {
            // Same name pattern as load, so a save followed by a load with the same name and id
            // finds this file.
            String normsFileName = dbaseName + "_" + loadId + ".norms";
            FileOutputStream out = new FileOutputStream(normsFileName);
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(this);
            os.close();
        } catch (FileNotFoundException e) {
            System.out.println(e.toString());
        } catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    public void checkAndUpdateNorms(Map latestVolumes,
                                    int numberOfSamples,
                                    int outLierTreshold,
                                    LogSink logSink) {
        Iterator itVolumes = latestVolumes.entrySet().iterator();
        while (itVolumes.hasNext()) {
            Map.Entry volumesMapEntry = (Map.Entry) itVolumes.next();
            Platform platform = (Platform) volumesMapEntry.getKey();
            Count count = (Count) volumesMapEntry.getValue();
            Norm norm = (Norm) norms.get(platform);
            if (norm != null) {
                // Checked before the new count is added, so the count does not shift the
                // statistics it is compared against.
                checkNorm(platform, norm, count, outLierTreshold, logSink);
                // numberOfSamples bounds the window: older samples are dropped, so the norm
                // reflects only the most recent counts.
                norm.putVolume(count.getVolume(), numberOfSamples);
                // platforms that only report zero volumes are dropped
                if (norm.hasStarved(numberOfSamples)) {
                    norms.remove(platform);
                }
            } else {
                // A first sighting only seeds the norm; with one sample there is no spread yet, so
                // no check is made.
                norm = new Norm(count.getVolume());
                norms.put(platform, norm);
            }
        }
    }

    void checkNorm(
        Platform platform,
        Norm norm,
        Count count,
        int outLierTreshold,
        LogSink logSink) {
        final int volume = count.getVolume();

        // E.g. mean 100, stdev 10 and volume 135 give a factor of 3.5; threshold 3 warns,
        // threshold 4 does not.
        final float df = norm.deviationFactor(volume);
        if (df > outLierTreshold || df < -outLierTreshold) {
            // The mean is truncated and the deviation rounded only for the message text.
            int mean = (int) norm.getMean();
            int stdev = Math.round(norm.getStandardDeviation());
            Date from = count.getCountedFrom();
            String startTime;
            // Optional parts are left out of the message when unset.
            if (from == null) {
                startTime = "";
            } else {
                startTime = ("Start " + from.toString() + "; ");
            }
            String database;
            if (dbaseName == null) {
                database = "";
            } else {
                database = ("Database " + dbaseName + "; ");
            }
            logSink.warning(
                "STATUS: "
                  + database
                  + "Platformname "
                  + platform.getName()
                  + "; "
                  + "Platformtype "
                  + platform.getType()
                  + "; "
                  + startTime
                  + "Volume "
                  + volume
                  + "; "
                  + "Average "
                  + mean
                  + "; "
                  + "Stdev "
                  + stdev
                  + "; "
                  + "Factor "
                  + Math.round(df)
                  + ";");
        }
    }

    Map getNorms() {
        return norms;
    }

    public Set getPlatforms() {
        // A live key view of the map, so removing a platform from it also removes its norm.
        return norms.keySet();
    }
}
