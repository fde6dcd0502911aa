package app.deft.ui.dashboard

import app.deft.data.AppRepository
import app.deft.data.WebAppEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Clears the stored files tree URI of the app. */
internal class ClearTreeUriClick(
  private val scope: CoroutineScope,
  private val repo: AppRepository,
  private val app: WebAppEntity,
) : () -> Unit {
  override fun invoke() {
            // Launched in the given scope, so cancelling that scope abandons the clear.
            scope.launch { repo.clearFilesTreeUri(app.id) }
          }
}
