package app.deft.bridge.modules

import androidx.documentfile.provider.DocumentFile
import java.util.Comparator

/** Case-insensitive name order for document listings; documents without a name sort first. */
internal class DocumentNameComparator : Comparator<DocumentFile> {
  /**
   * lowercase() uses the invariant locale, so order ignores device language; null names compare
   * equal.
   */
  override fun compare(a: DocumentFile, b: DocumentFile): Int =
    compareValues(a.name?.lowercase(), b.name?.lowercase())
}
