package app.deft.host

import android.app.WallpaperManager
import org.robolectric.annotation.Implements

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription
 * (API 36) in its method signatures, so on SDK 35 loading it fails with NoClassDefFoundError the
 * moment WallpaperManager is touched (DeftApp.onCreate listens for wallpaper colours). This empty
 * shadow, registered for every test in robolectric.properties, takes its place: the framework's own
 * WallpaperManager code runs against Robolectric's wallpaper service.
 */
@Implements(WallpaperManager::class)
class WallpaperManagerShadow
