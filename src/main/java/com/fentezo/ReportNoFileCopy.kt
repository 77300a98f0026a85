/*
 * Invokes the callback with null, behaving the same as reportNoFile.
 */
package com.fentezo

private fun reportNoFileCopy(
    callback: (String?) -> Unit
) {
    callback(null)
}
