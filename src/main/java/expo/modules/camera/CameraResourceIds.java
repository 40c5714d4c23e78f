/*
 * Holds no members, and its private constructor means it can never be instantiated.
 */
package expo.modules.camera;

public final class CameraResourceIds {
    private CameraResourceIds() {}
}
