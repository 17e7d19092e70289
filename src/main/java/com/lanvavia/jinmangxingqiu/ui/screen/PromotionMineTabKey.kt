/*
 * Adapts a key function that takes an index and an item to the index-only form, fetching the item
 * at each index.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.PromTeamMemberDto

internal class PromotionMineTabKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<PromTeamMemberDto>
) : (Int) -> Any {
    /**
     * items[index] throws on an out-of-range index before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
