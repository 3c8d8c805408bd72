// Replacement for androidx.databinding's ObservableField: a value holder with get/set.
package androidx.databinding;

public class ObservableField<T> {
    private volatile T value;

    public ObservableField(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Unlike androidx, notifies no callbacks.
     */
    public void set(T value) {
        this.value = value;
    }
}
