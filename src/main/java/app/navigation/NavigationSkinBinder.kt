/*
 * Updates the bottom navigation for the active skin: applySkin pairs each tab entity with the menu
 * id at the same index, sets its name as the title and fetches its icon from the skin provider.
 */
package app.navigation

import app.skin.manager.SkinModels.SkinView
import app.skin.manager.core.SkinResourceProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garvolia.wallpaper.data.NavTabEntity

/**
 * 底部导航皮肤绑定器负责在皮肤切换时同步更新菜单标题与图标
 */
class NavigationSkinBinder(
    private val navigationView: BottomNavigationView,
    private val items: List<NavTabEntity>?,
    private val menuIds: List<Int>,
    private val menuIcons: Map<String, Int>
) : SkinView {

    override fun applySkin(skinResources: SkinResourceProvider) {
        val context = navigationView.context
        if (items == null) return
        // menuIds needs an entry for every item, and each id must exist in the menu, or this
        // throws.
        items.forEachIndexed { i, it ->
            val path = it.path.split("?")[0]
            val menuItem = navigationView.menu.findItem(menuIds[i])
            menuItem.title = it.name
            // Paths with no matching key keep their current icon.
            menuIcons[path]?.let {
                menuItem.icon = skinResources.getDrawable(context, it)
            }
        }
    }
}
