// Stand-in for expo-dev-menu's MovableFloatingActionButton: snapToEdge(button) settles a dragged button
// at the nearer side edge of its parent.
package expo.modules.devmenu.fab

import android.content.Context
import android.view.View

class MovableFloatingActionButton(context: Context) : View(context) {
    companion object {
        @JvmStatic
        fun snapToEdge(button: MovableFloatingActionButton) {
            val parent = button.parent as? View ?: return
            val center = button.x + button.width / 2f
            button.x = if (center < parent.width / 2f) 0f else (parent.width - button.width).toFloat()
        }
    }
}
