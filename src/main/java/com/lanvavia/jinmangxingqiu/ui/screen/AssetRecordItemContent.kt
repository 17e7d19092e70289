/*
 * Adds one lazy-list row per asset record and passes s unchanged to each AssetRecordRow. An empty
 * list adds no rows.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.lanvavia.jinmangxingqiu.data.model.AssetRecordDto

/** 资产流水列表项。 */
internal fun LazyListScope.assetRecordItems(records: List<AssetRecordDto>, s: Float) {
    items(records) { record ->
        AssetRecordRow(record, s)
    }
}
