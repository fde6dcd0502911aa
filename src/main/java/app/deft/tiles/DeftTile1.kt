/*
 * Declares the Quick Settings tile service that shows slot 1.
 */
package app.deft.tiles

class DeftTile1 : DeftTileService(1)
