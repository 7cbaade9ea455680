/*
 * Holds a lower value and an upper value of possibly different comparable types, with equality and
 * hashing over both.
 */
package au.com.melmeren.range;

import au.com.melmeren.util.Hashing;

public abstract class ComparableRange<TS extends Comparable<TS>, TI extends Comparable<TI>> {

    private TS start;
    private TI length;



    public ComparableRange() {
    }

    /**
     * The constructor goes through the setters, so an overriding setUpper, such as a capped one,
     * runs before subclass fields are initialised.
     */
    public ComparableRange(TS start, TI length) {
        setLower(start);
        setUpper(length);
    }

    public TS getLower() {
        return start;
    }

    public void setLower(TS start) {
        this.start = start;
    }

    public TI getUpper() {
        return length;
    }

    public void setUpper(TI length) {
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Any two ComparableRange instances with equal values are equal, whatever their runtime
        // class, since only the two values are compared.
        if (!(o instanceof ComparableRange))
            return false;

        ComparableRange<?, ?> that = (ComparableRange<?, ?>) o;

        if (length != null ? !length.equals(that.length) : that.length != null)
            return false;
        if (start != null ? !start.equals(that.start) : that.start != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = start != null ? Hashing.hash(start) : 0;
        result = 31 * result + (length != null ? Hashing.hash(length) : 0);
        return result;
    }
    
}
