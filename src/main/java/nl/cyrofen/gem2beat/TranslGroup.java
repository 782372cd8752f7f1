/*
 * Holds a named group that maps one g2b index to one beat index. It prints itself to standard
 * output or to a LogSink, and it can swap its two indices. Two groups are equal when they have the
 * same class and the same name, whatever their indices.
 */
package nl.cyrofen.gem2beat;

import nl.cyrofen.cea.logging.LogSink;

public class TranslGroup extends Group {
    
    // Data members
    
    private int d_g2bix;
    private int d_beatix;
    
    // Constructor
    public TranslGroup(String name) {
        // A group built from a name alone gets -1 for both indices.
        this(name, -1, -1);
    }
    
    public TranslGroup(String name, int g2bix, int beatix) {
        super(name);
        // The name is set again here through setName, so re-initializing an existing group goes
        // through the same path as construction.
        initialize(name, g2bix, beatix);
    }
    
    public void initialize(String name) {
        initialize(name, -1, -1);
    }
    
    public void initialize(String name, int g2bix, int beatix) {        
        setName(name);        
        setG2bIndex(g2bix);
        setBeatIndex(beatix);
    }
    
    // Print to standard output    
    public void print() {
        System.out.println("-----------------------------------------------");
        System.out.println(" BeatGroupIx : " + getBeatIndex());
        System.out.println(" G2bGroupIx  : " + getG2bIndex());
        System.out.println(" GroupName   : " + getName());
    }
    
    public void print(LogSink os) {
        os.message("--- TranslGroup ---");
        os.message(" BeatGroupIx : " + getBeatIndex());
        os.message(" G2bGroupIx  : " + getG2bIndex());
        os.message(" GroupName   : " + getName());
    }
    
    /**
     * Each element is printed in array order, and a null element stops the loop with a
     * NullPointerException.
     */
    public static void print(TranslGroup list[]) {
        for (int i = 0; i < list.length; i++) {
            list[i].print();
        }
    }
    
    public static void print(TranslGroup list[], LogSink os) {
        for (int i = 0; i < list.length; i++) {
            list[i].print(os);
        }
    }
    
    // Getters
    public int getG2bIndex() { return d_g2bix; }
    public int getBeatIndex() { return d_beatix; }
    
    // Setters
    public void setG2bIndex(int g2bix) { d_g2bix = g2bix; }
    public void setBeatIndex(int beatix) { d_beatix = beatix; }
    
    // Mutators
    public void swapIndex() {
        int tmp = d_g2bix;
        d_g2bix = d_beatix;
        d_beatix = tmp;
    }
    
    public boolean equals(Object o) {
        return (o != null
                && o.getClass() == getClass()
                && getName().equals(((TranslGroup) o).getName()));        
    }
    
    public int hashCode() {
        return super.hashCode();
    }
    
}
