/*
 * Holds the width:height pair that PipAspect.parse returns for a picture-in-picture window.
 */
package app.deft.bridge

/**
 * Data-class equality compares the raw parts, so 32:18 is not equal to 16:9.
 */
data class PipRatio(val width: Int, val height: Int)
