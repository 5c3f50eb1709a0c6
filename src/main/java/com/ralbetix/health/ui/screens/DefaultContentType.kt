/*
 * Function object that gives every item a null content type, so all items are treated as one type.
 */
package com.ralbetix.health.ui.screens

object DefaultContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null
}
