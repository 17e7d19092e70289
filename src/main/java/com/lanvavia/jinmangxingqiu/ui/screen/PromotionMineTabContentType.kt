package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.PromTeamMemberDto

internal class PromotionMineTabContentType(
    private val items: List<PromTeamMemberDto>
) : (Int) -> Any? {
    // Items share one content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Reading the item makes out-of-range indexes throw, as the key and item lookups do.
        items[index]
        return null
    }
}
