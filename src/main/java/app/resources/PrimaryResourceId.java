package app.resources;

/*
* Holds a single resource id.
* */
public abstract class PrimaryResourceId {

    /**
     * A compile-time constant, so callers inline it; changing it means recompiling them.
     */
    public static final int resourceId = 2130903431;
}
