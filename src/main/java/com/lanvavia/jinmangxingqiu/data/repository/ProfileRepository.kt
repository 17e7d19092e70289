/*
 * Turns profile, avatar, account, phone-change and WeChat-unbind actions into single ApiService
 * calls, each with its own failure message. Most methods wrap their arguments in a request object,
 * while uploadAvatar first builds a multipart part from raw bytes.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.AccountDto
import com.lanvavia.jinmangxingqiu.data.model.ChangePhoneRequest
import com.lanvavia.jinmangxingqiu.data.model.ProfileDto
import com.lanvavia.jinmangxingqiu.data.model.UpdateProfileRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 资料/账号/绑定 Repository。错误统一走 apiCall。
 */
class ProfileRepository(private val api: ApiService) {

    suspend fun updateProfile(nickname: String, avatar: String): ApiResult<ProfileDto> =
        apiCall("资料保存失败，请重试") { api.updateProfile(UpdateProfileRequest(nickname, avatar)) }

    suspend fun uploadAvatar(bytes: ByteArray): ApiResult<String> =
        apiCall("头像上传失败，请重试") {
            // The bytes are always labelled image/jpeg and sent in form field "file" as
            // avatar.jpg, with no format check or conversion here.
            val part = MultipartBody.Part.createFormData(
                "file",
                AVATAR_FILE_NAME,
                bytes.toRequestBody(JPEG_MEDIA_TYPE)
            )
            api.uploadAvatar(part)
        }

    suspend fun getAccount(): ApiResult<AccountDto> =
        apiCall("账号信息加载失败，请重试") { api.getAccount() }

    /**
     * Both old and new phone numbers go in one request with their codes, so both codes must be at
     * hand before the call.
     */
    suspend fun changePhone(
        oldPhone: String,
        oldCode: String,
        newPhone: String,
        newCode: String
    ): ApiResult<String> =
        apiCall("更换失败，请检查验证码") {
            api.changePhone(ChangePhoneRequest(oldPhone, oldCode, newPhone, newCode))
        }

    suspend fun unbindWechat(): ApiResult<String> =
        apiCall("解绑失败，请重试") { api.unbindWechat() }

    private companion object {
        const val AVATAR_FILE_NAME = "avatar.jpg"
        val JPEG_MEDIA_TYPE = "image/jpeg".toMediaType()
    }
}
