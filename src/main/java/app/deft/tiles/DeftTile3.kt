/*
 * Declares the Quick Settings tile service that shows slot 3.
 */
package app.deft.tiles

class DeftTile3 : DeftTileService(3)
