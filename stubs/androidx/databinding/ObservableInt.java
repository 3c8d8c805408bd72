// Replacement for androidx.databinding's ObservableInt: an int holder with get/set.
package androidx.databinding;

public class ObservableInt {
    private volatile int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    /**
     * Unlike androidx, notifies no callbacks.
     */
    public void set(int value) {
        this.value = value;
    }
}
