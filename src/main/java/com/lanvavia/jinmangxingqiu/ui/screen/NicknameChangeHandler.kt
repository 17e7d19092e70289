/*
 * Lets the view model be passed anywhere a plain (String) -> Unit callback is expected.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

/**
 * 将昵称输入转交给 EditProfileViewModel.onNicknameChange。
 */
internal class NicknameChangeHandler(
    private val viewModel: EditProfileViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onNicknameChange(value)
    }
}
