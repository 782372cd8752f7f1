/*
 * Mutable counter of an event volume with optional start and end times of the counting period;
 * either date stays null when not set, and the volume is read only within this package.
 */
package nl.cyrofen.eventcount;

import java.util.Date;

public class Count {
    private int volume = 0;
    private Date countedFrom;
    private Date countedUntil;

    public Count(int volume) {
        super();
        this.volume = volume;
    }

    public Count(int volume, Date from) {
        super();
        this.volume = volume;
        this.countedFrom = from;
    }

    public void incrementVolume() {
        volume++;
    }

    int getVolume() {
        return volume;
    }

    public void setCountedFrom(Date from) {
        this.countedFrom = from;
    }

    public Date getCountedFrom() {
        return countedFrom;
    }

    public void setCountedUntil(Date until) {
        this.countedUntil = until;
    }

    public Date getCountedUntil() {
        return countedUntil;
    }
}
