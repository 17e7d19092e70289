/*
 * Adapts a per-item content-type function into a lookup by index.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

            class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
