/*
 * Hands out loadMoreTeamMembers as a function value bound to this view model.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

internal fun PromotionViewModel.loadMoreTeamMembersRef(): () -> Unit = this::loadMoreTeamMembers
