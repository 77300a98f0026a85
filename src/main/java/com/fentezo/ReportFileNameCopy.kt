/*
 * Hands the file name to the callback unchanged, just like reportFileName.
 */
package com.fentezo

private fun reportFileNameCopy(
    callback: (String?) -> Unit,
    fileName: String
) {
    callback(fileName)
}
