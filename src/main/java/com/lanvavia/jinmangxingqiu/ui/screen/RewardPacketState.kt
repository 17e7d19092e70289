/*
 * Names the four display states a reward packet can be in.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

enum class RewardPacketState {
    CLAIMABLE, CLAIMED, IN_PROGRESS, LOCKED
}
