/*
 * Turns a per-item key function into an index-based key lookup over the items list.
 */
package com.ralbetix.health.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
