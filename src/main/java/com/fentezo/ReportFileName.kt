/*
 * Passes the given file name straight to the callback, doing nothing else.
 */
package com.fentezo

private fun reportFileName(
    callback: (String?) -> Unit,
    fileName: String
) {
    callback(fileName)
}
