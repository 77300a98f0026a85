/*
 * Signals that there is no file by invoking the callback with null.
 */
package com.fentezo

private fun reportNoFile(
    callback: (String?) -> Unit
) {
    callback(null)
}
