/*
 * Mutable pair of arbitrary objects whose equality and hash follow the two values rather than
 * identity.
 */
package au.com.melmeren.data;

/**
 * A pair of values, equal to another pair with equal values.
 */
public class ValueHolder {

    private Object first;

    private Object second;

    public ValueHolder (Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst () {
        return first;
    }

    public void setFirst (Object first) {
        this.first = first;
    }

    public Object getSecond () {
        return second;
    }

    public void setSecond (Object second) {
        this.second = second;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValueHolder that = (ValueHolder) o;

        // Null-safe per field: two nulls match, while a null and a non-null do not.
        if (first != null ? !first.equals(that.first) : that.first != null) return false;
        return second != null ? second.equals(that.second) : that.second == null;
    }

    @Override
    public int hashCode () {
        // The hash is 31·h(first) + h(second), with null counting as 0; e.g. hashes 1 and 2 give
        // 33. Calling a setter changes the hash, so a holder inside a hash collection must not be
        // changed.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }
}
