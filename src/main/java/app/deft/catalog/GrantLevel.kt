/*
 * Grant states; isGranted treats every level except DENIED as granted.
 */
package app.deft.catalog

enum class GrantLevel { DENIED, WHILE_USING, ONCE, CONFIRM_EACH }
