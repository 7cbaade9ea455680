/*
 * A range whose upper value is asserted, whenever it is set, not to exceed a maximum defined by
 * the subclass.
 */
package au.com.melmeren.range;

public abstract class CappedRange<TS extends Comparable<TS>, TI extends Comparable<TI>> extends ComparableRange<TS, TI> {

    public CappedRange(TS start, TI length) {
        super(start, length);
    }

    @Override
    public void setUpper(TI upper) {
        assert upper.compareTo(getMaximum()) <= 0;
        super.setUpper(upper);
    }

    public abstract TI getMaximum();

}
