/*
 * Identifies a platform by name and type and serves as the hash key for norms. The hash code is
 * computed once in the constructor from both fields, which must be non-null and are never changed
 * afterwards, so it stays consistent with equals, which compares both fields and requires the
 * exact same class.
 */
package nl.cyrofen.eventcount;

import java.io.Serializable;

public class Platform implements Serializable {

    private String name;
    private String type;
    private int hashCode;

    public Platform(String name, String type) {
        super();
        this.name = name;
        this.type = type;
        calcHashCode();
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Platform)) {
            return false;
        }
        // The exact class check keeps equals symmetric should subclasses exist.
        if (o.getClass() != this.getClass()) {
            return false;
        }
        Platform p = (Platform) o;
        return (
            name.equals(p.getName()) && type.equals(p.getType()));
    }

    public int hashCode() {
        return hashCode;
    }

    public String toString() {
        return name + " (" + type + ")";
    }

    private void calcHashCode() {
        hashCode = 5;
        // E.g. 37*5 plus the name hash, then times 37 plus the type hash, so swapping name and
        // type usually gives a different code.
        hashCode = 37 * hashCode + name.hashCode();
        hashCode = 37 * hashCode + type.hashCode();
    }
    
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
    
    

}
