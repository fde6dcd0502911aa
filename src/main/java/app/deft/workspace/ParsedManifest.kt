/*
 * Immutable value record of a name, relative start URL, capabilities, network entries and optional
 * widget.
 */
package app.deft.workspace

import app.deft.catalog.Capability
import app.deft.registry.DeftWidget

data class ParsedManifest(
    val name: String,
    val startUrlRel: String,
    val capabilities: List<Capability>,
    val network: List<String> = emptyList(),
    val widget: DeftWidget? = null,
)
