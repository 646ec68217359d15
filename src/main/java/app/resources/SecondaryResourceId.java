/*
 * Exposes one fixed resource id as a compile-time integer constant.
 */
package app.resources;

public abstract class SecondaryResourceId {

    public static final int     resourceId = 2131952921;
}
