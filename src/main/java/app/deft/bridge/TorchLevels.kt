package app.deft.bridge

/**
 * Pure-value validation of the torch level channel.
 */
object TorchLevels {
  /**
   * The call-JSON `level` → validated level or null. Absent/null means full
   * brightness (= [max]); 1..[max] pass through; anything else (unparsable
   * or out of range) → null.
   */
  fun clamp(level: String?, max: Int): Int? {
    if (level == null) return max
    val n = level.toIntOrNull() ?: return null
    // Zero and negatives are rejected, and every number fails when max < 1.
    return n.takeIf { it in 1..max }
  }
}
