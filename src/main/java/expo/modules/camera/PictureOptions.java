/*
 * The options a picture was asked for with; the id tells JS which request a saved picture answers.
 */
package expo.modules.camera;

public final class PictureOptions {
    final int id;

    public PictureOptions(int id) {
        this.id = id;
    }
}
