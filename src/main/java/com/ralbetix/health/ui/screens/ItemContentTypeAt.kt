/*
 * Adapts a per-item content-type function into an index lookup over a fixed list; an index outside
 * items throws.
 */
package com.ralbetix.health.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
