/*
 * Adapts a per-string content-type function to an index-based one through items[index].
 */
package com.tellemex.ui.screens

internal class UploadVideoFormItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
