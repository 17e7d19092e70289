/*
 * Holds the edit-profile screen state in one StateFlow, fed by the session store, the profile and
 * auth repositories and the WeChat bind result stream. At construction it seeds the nickname and
 * avatar from the stored session and starts collecting bind results, while loadAccount fills in
 * the phone and binding fields. Saving first resolves an avatar URL, uploading any picked
 * compressed bytes, then updates the profile, writes the returned values into the session and sets
 * saveSuccess after a hold. Tips run through one cancellable job, so a newer tip replaces an older
 * one.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.repository.ProfileRepository
import com.lanvavia.jinmangxingqiu.utils.AvatarCompressor
import com.lanvavia.jinmangxingqiu.wechat.WeChatAuthManager
import com.lanvavia.jinmangxingqiu.wechat.WeChatAuthResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

private const val WECHAT_BOUND_MESSAGE = "微信绑定成功"

private const val WECHAT_UNBOUND_MESSAGE = "微信已解绑"

private const val SAVE_SUCCESS_MESSAGE = "保存成功"

private const val IMAGE_UNREADABLE_MESSAGE = "这张图片读不出来，换一张试试"

/**
 * onNicknameChange cuts input to this many UTF-16 chars, so a 10-char entry keeps its first 8.
 */
const val NICKNAME_MAX_LENGTH = 8

/** 保存成功后的停留时长（毫秒）。 */
private const val SAVE_SUCCESS_HOLD_MS = 700L

class EditProfileViewModel(
    private val profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
    private val sessionStore: SessionStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow(EditProfileUiState())
    val uiState: StateFlow<EditProfileUiState> = _uiState.asStateFlow()

    /**
     * Compressed bytes of the last picked avatar, kept outside the UI state. When this is
     * non-null, save must upload them before updating the profile.
     */
    private var pendingAvatarBytes: ByteArray? = null
    /**
     * The coroutine showing the current tip. showTip cancels it first, so an old timer cannot
     * clear a newer message.
     */
    private var tipJob: Job? = null

    init {
        viewModelScope.launch {
            // Reads one session snapshot, so nickname and avatar are seeded once and not kept in
            // sync afterwards.
            val session = sessionStore.session.first()
            _uiState.update { it.copy(nickname = session.nickname, currentAvatar = session.avatar) }
        }
        viewModelScope.launch {
            // Every non-null branch calls consumeBindResult before acting; null means there is
            // nothing to handle.
            WeChatAuthManager.bindResult.collect { result ->
                when (result) {
                    is WeChatAuthResult.Success -> {
                        WeChatAuthManager.consumeBindResult()
                        // bindWechat suspends inside the collector, so the next bind result waits
                        // until this request returns.
                        bindWechat(result.code)
                    }
                    is WeChatAuthResult.Failure -> {
                        WeChatAuthManager.consumeBindResult()
                        _uiState.update { it.copy(bindingWechat = false) }
                        showTip(result.message)
                    }
                    WeChatAuthResult.Cancelled -> {
                        WeChatAuthManager.consumeBindResult()
                        _uiState.update { it.copy(bindingWechat = false) }
                    }
                    null -> Unit
                }
            }
        }
    }

    fun loadAccount() {
        viewModelScope.launch {
            // On error nothing changes: accountLoaded stays false and the phone and binding fields
            // keep their defaults.
            when (val result = profileRepository.getAccount()) {
                is ApiResult.Success -> _uiState.update {
                    it.copy(
                        maskedPhone = result.data.maskedPhone,
                        wechatBound = result.data.wechatBound,
                        accountLoaded = true,
                    )
                }
                is ApiResult.Error -> Unit
            }
        }
    }

    fun onBindWechatClick(context: Context) {
        val currentState = _uiState.value
        // Blocks a second auth request while one is pending or when already bound. bindingWechat
        // is reset by the result collector or by bindWechat.
        if (currentState.wechatBound || currentState.bindingWechat) return
        _uiState.update { it.copy(bindingWechat = true) }
        WeChatAuthManager.sendBindAuth(context)
    }

    private suspend fun bindWechat(code: String) {
        // Both branches clear the bindingWechat flag set in onBindWechatClick.
        when (val result = authRepository.bindWechat(code)) {
            is ApiResult.Success -> {
                _uiState.update { it.copy(wechatBound = true, bindingWechat = false) }
                showTip(WECHAT_BOUND_MESSAGE)
            }
            is ApiResult.Error -> {
                _uiState.update { it.copy(bindingWechat = false) }
                showTip(result.message)
            }
        }
    }

    fun unbindWechat() {
        viewModelScope.launch {
            // On error wechatBound keeps its value and only the message is shown.
            when (val result = profileRepository.unbindWechat()) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(wechatBound = false) }
                    showTip(WECHAT_UNBOUND_MESSAGE)
                }
                is ApiResult.Error -> showTip(result.message)
            }
        }
    }

    fun onNicknameChange(value: String) {
        _uiState.update { it.copy(nickname = value.take(NICKNAME_MAX_LENGTH)) }
    }

    fun onAvatarPicked(context: Context, uri: Uri) {
        viewModelScope.launch {
            // Compression runs on the IO dispatcher. A null result means the image was unreadable,
            // and any earlier pick stays pending.
            val bytes = withContext(Dispatchers.IO) {
                AvatarCompressor.compress(context, uri)
            }
            if (bytes == null) {
                showTip(IMAGE_UNREADABLE_MESSAGE)
                return@launch
            }
            // The bytes stay private for upload, and only the Uri goes into state for the screen.
            pendingAvatarBytes = bytes
            _uiState.update { it.copy(pickedAvatarUri = uri) }
        }
    }

    fun save() {
        // Snapshot taken before isSaving is set, so the request uses the nickname and avatar from
        // tap time.
        val state = _uiState.value
        // canSave is false for a blank nickname or while a save is in flight.
        if (!state.canSave) return
        _uiState.update { it.copy(isSaving = true) }

        viewModelScope.launch {
            // Null only comes from a failed upload whose tip is already shown, so saving stops
            // here.
            val avatarUrl = resolveAvatarUrl(state.currentAvatar)
            if (avatarUrl == null) {
                _uiState.update { it.copy(isSaving = false) }
                return@launch
            }
            // The nickname is trimmed only for the request, so " Ann " is sent as "Ann". The
            // server's returned nickname and avatar are what get stored locally.
            when (val result = profileRepository.updateProfile(state.nickname.trim(), avatarUrl)) {
                is ApiResult.Success -> onSaved(result.data.nickname, result.data.avatar)
                is ApiResult.Error -> showTip(result.message)
            }
            // Runs after either outcome. On success it follows onSaved's hold, so isSaving stays
            // true until saveSuccess is set.
            _uiState.update { it.copy(isSaving = false) }
        }
    }

    /** 头像没换就用原地址；换了就上传，拿到新 URL 才往下走 */
    private suspend fun resolveAvatarUrl(currentAvatar: String?): String? {
        val bytes = pendingAvatarBytes ?: return currentAvatar
        return when (val result = profileRepository.uploadAvatar(bytes)) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> {
                showTip(result.message)
                null
            }
        }
    }

    private suspend fun onSaved(nickname: String, avatar: String) {
        // 更新本地会话
        val session = sessionStore.session.first()
        // Copies the latest session so its other fields are kept, replacing only nickname and
        // avatar with the server's values.
        sessionStore.save(session.copy(nickname = nickname, avatar = avatar))
        // Cleared after success so the next save does not upload the same image again.
        pendingAvatarBytes = null
        showTip(SAVE_SUCCESS_MESSAGE)
        // Holds saveSuccess back 700 ms so the success tip is shown before saveSuccess becomes true.
        delay(SAVE_SUCCESS_HOLD_MS)
        _uiState.update { it.copy(saveSuccess = true) }
    }

    private fun showTip(message: String) {
        tipJob?.cancel()
        tipJob = viewModelScope.launch {
            _uiState.update { it.copy(tipMessage = message) }
            delay(TIP_DURATION_MS)
            // Clears the tip after TIP_DURATION_MS, unless a newer showTip has cancelled this job
            // first.
            _uiState.update { it.copy(tipMessage = null) }
        }
    }
}
