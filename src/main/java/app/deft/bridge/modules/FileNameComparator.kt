package app.deft.bridge.modules

import java.io.File
import java.util.Comparator

/** Filename order for directory listings. */
internal class FileNameComparator : Comparator<File> {
  /**
   * Case-sensitive by UTF-16 code unit, so "Zeta" sorts before "alpha".
   */
  override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
