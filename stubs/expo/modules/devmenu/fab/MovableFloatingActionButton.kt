// Stand-in for expo-dev-menu's MovableFloatingActionButton: a(button) settles a dragged button at
// the nearer side edge of its parent (in Kotlin: the build's Java excludes cover expo/).
package expo.modules.devmenu.fab

import android.content.Context
import android.view.View

class MovableFloatingActionButton(context: Context) : View(context) {
    companion object {
        @JvmStatic
        fun a(button: MovableFloatingActionButton) {
            val parent = button.parent as? View ?: return
            val center = button.x + button.width / 2f
            button.x = if (center < parent.width / 2f) 0f else (parent.width - button.width).toFloat()
        }
    }
}
