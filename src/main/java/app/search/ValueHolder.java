/*
 * Mutable box for one object of any type; it stays null until set when built without an argument.
 */
package app.search;

public class ValueHolder {

    private Object value;

    public ValueHolder() {
        this(null);
    }

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
