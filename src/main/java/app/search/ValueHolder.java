package app.search;

public class ValueHolder {

    private Object value;

    public ValueHolder() {
        this(null);
    }

    public ValueHolder(Object o) {
        this.value = o;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object o) {
        this.value = o;
    }
}
