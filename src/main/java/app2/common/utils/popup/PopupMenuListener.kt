/*
 * Receives the position of the clicked popup menu item.
 */
package app2.common.utils.popup

interface PopupMenuListener {

    fun onPopupMenuClick(position: Int)
}
