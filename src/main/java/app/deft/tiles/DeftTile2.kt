/*
 * Declares the Quick Settings tile service that shows slot 2.
 */
package app.deft.tiles

class DeftTile2 : DeftTileService(2)
