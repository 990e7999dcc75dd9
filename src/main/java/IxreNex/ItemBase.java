package IxreNex;

/** Holds one item of a sorted structure and records the last item changed through it. */
abstract class ItemBase<T> {
    private final T item;
    private T updated;

    protected ItemBase(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    /** Records an item whose values were changed while handling this one. */
    protected void update(T changed) {
        // Null until first called; each call replaces the last, so only the latest change is kept.
        updated = changed;
    }

    public T getUpdated() {
        return updated;
    }
}
