/*
 * Fetches the server's allowed ad-source list for the pack task. On success it applies that same
 * list to both the native and the banner placement through AdManager.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.content.Context
import com.lanvavia.jinmangxingqiu.ad.AdManager
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository

/** 按服务端返回的渠道列表过滤信息流与横幅两个广告位的广告源。 */
internal suspend fun applyAdSourceFilter(repository: PackTaskRepository, adManager: AdManager, context: Context) {
    // On Error the current filters are left unchanged.
    when (val result = repository.getPackTaskFilter()) {
        is ApiResult.Success -> {
            val sourceIds = result.data.sources
            // The same sourceIds reach both placements unchanged, including when the list is
            // empty.
            adManager.setFilterAdSourceIds(context, PACK_TASK_NATIVE_PLACEMENT_ID, sourceIds)
            adManager.setFilterAdSourceIds(context, PACK_TASK_BANNER_PLACEMENT_ID, sourceIds)
        }
        is ApiResult.Error -> {}
    }
}
