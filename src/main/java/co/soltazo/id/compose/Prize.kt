/*
 * One reward entry: a title, an optional body and an optional suspend claim.
 */
package co.soltazo.id.compose

/**
 * A null claim marks an informational entry that is shown without a claim button.
 */
data class Prize(
    val title:String,
    val body:String?,
    val claim:(suspend ()->Unit)?
)
