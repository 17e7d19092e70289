/*
 * Holds a deletion precheck, with deletion denied and both reason lists empty unless supplied.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class DeleteAccountPrecheckDto(
    val canDelete: Boolean = false,
    val blocks: List<String> = emptyList(),
    val losses: List<String> = emptyList(),
)
