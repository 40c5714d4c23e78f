/*
 * Holds no members, and its private constructor means it can never be instantiated.
 */
package expo.modules.location;

public final class LocationResourceIds {
    private LocationResourceIds() {}
}
