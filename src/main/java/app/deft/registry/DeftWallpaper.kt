package app.deft.registry

/**
 * `wallpaper`: the optional wallpaper entrypoint and the page it loads.
 */
data class DeftWallpaper(val page: String)
