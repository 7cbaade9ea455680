/*
 * A mutable single-value box; get returns null until a value is set or passed to the constructor.
 */
package au.com.melmeren.beans;

/**
 * Out-parameter holder.
 */
public class Holder<T> {

    private T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
