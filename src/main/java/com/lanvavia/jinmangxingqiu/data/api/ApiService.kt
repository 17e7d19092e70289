/*
 * Declares the app's HTTP endpoints as a Retrofit interface, whose implementation Retrofit
 * generates at runtime. Each method is a suspend call, so it must run from a coroutine, and it
 * returns the raw Response that wraps an ApiResponse envelope around the payload. The paths have
 * no leading slash, so Retrofit resolves them against the base URL's path instead of replacing it.
 * The endpoints cover content, ad tasks, app version, quiz, account, invites, device risk and
 * withdrawal.
 */
package com.lanvavia.jinmangxingqiu.data.api

import com.lanvavia.jinmangxingqiu.data.model.AccountDto
import com.lanvavia.jinmangxingqiu.data.model.AdArrivalVo
import com.lanvavia.jinmangxingqiu.data.model.AdInterstitialRewardRequest
import com.lanvavia.jinmangxingqiu.data.model.AdInterstitialRewardVo
import com.lanvavia.jinmangxingqiu.data.model.AdPrepareVo
import com.lanvavia.jinmangxingqiu.data.model.AdTaskDto
import com.lanvavia.jinmangxingqiu.data.model.ApiResponse
import com.lanvavia.jinmangxingqiu.data.model.AppVersionDto
import com.lanvavia.jinmangxingqiu.data.model.AssetRecordPageDto
import com.lanvavia.jinmangxingqiu.data.model.BindInviteRequest
import com.lanvavia.jinmangxingqiu.data.model.BindPhoneRequest
import com.lanvavia.jinmangxingqiu.data.model.ChangePhoneRequest
import com.lanvavia.jinmangxingqiu.data.model.CheckAnswerRequest
import com.lanvavia.jinmangxingqiu.data.model.CheckAnswerVo
import com.lanvavia.jinmangxingqiu.data.model.DeleteAccountPrecheckDto
import com.lanvavia.jinmangxingqiu.data.model.DeviceBlacklistCheckVo
import com.lanvavia.jinmangxingqiu.data.model.DeviceCheckRequest
import com.lanvavia.jinmangxingqiu.data.model.DeviceReviewApplyRequest
import com.lanvavia.jinmangxingqiu.data.model.DeviceRiskReportRequest
import com.lanvavia.jinmangxingqiu.data.model.ExchangeInfoDto
import com.lanvavia.jinmangxingqiu.data.model.InviteInfoDto
import com.lanvavia.jinmangxingqiu.data.model.InviteRewardClaimRequest
import com.lanvavia.jinmangxingqiu.data.model.InviteRewardClaimVo
import com.lanvavia.jinmangxingqiu.data.model.LoginRequest
import com.lanvavia.jinmangxingqiu.data.model.LoginResponse
import com.lanvavia.jinmangxingqiu.data.model.ManualExchangeRequest
import com.lanvavia.jinmangxingqiu.data.model.ManualExchangeResultDto
import com.lanvavia.jinmangxingqiu.data.model.NewbieTaskDto
import com.lanvavia.jinmangxingqiu.data.model.NotificationDto
import com.lanvavia.jinmangxingqiu.data.model.OneClickLoginRequest
import com.lanvavia.jinmangxingqiu.data.model.PackTaskClaimVo
import com.lanvavia.jinmangxingqiu.data.model.PackTaskFilterVo
import com.lanvavia.jinmangxingqiu.data.model.PackTaskReportRequest
import com.lanvavia.jinmangxingqiu.data.model.PackTaskReportVo
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.model.ProfileDto
import com.lanvavia.jinmangxingqiu.data.model.PromTeamPageDto
import com.lanvavia.jinmangxingqiu.data.model.QuizRecoverVo
import com.lanvavia.jinmangxingqiu.data.model.QuizResultDto
import com.lanvavia.jinmangxingqiu.data.model.QuizStartDto
import com.lanvavia.jinmangxingqiu.data.model.RankingDto
import com.lanvavia.jinmangxingqiu.data.model.SendCodeRequest
import com.lanvavia.jinmangxingqiu.data.model.SubmitAnswerRequest
import com.lanvavia.jinmangxingqiu.data.model.ThemeDto
import com.lanvavia.jinmangxingqiu.data.model.TributeDetailDto
import com.lanvavia.jinmangxingqiu.data.model.UpdateProfileRequest
import com.lanvavia.jinmangxingqiu.data.model.WalletDto
import com.lanvavia.jinmangxingqiu.data.model.WechatLoginRequest
import com.lanvavia.jinmangxingqiu.data.model.WithdrawAccountDto
import com.lanvavia.jinmangxingqiu.data.model.WithdrawApplyRequest
import com.lanvavia.jinmangxingqiu.data.model.WithdrawConfigDto
import com.lanvavia.jinmangxingqiu.data.model.WithdrawOrderDto

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Because the return type is Response, a non-2xx status does not throw; callers check isSuccessful
 * and the body. Only network or conversion failures throw.
 */
interface ApiService {
    @GET("api/content/theme/list")
    suspend fun getThemes(): Response<ApiResponse<List<ThemeDto>>>

    /**
     * The parameter is a non-null String, so the deviceId query is always sent, URL-encoded by
     * Retrofit.
     */
    @GET("api/task/ad/list")
    suspend fun getAdTasks(@Query("deviceId") deviceId: String): Response<ApiResponse<List<AdTaskDto>>>

    /**
     * Both values go into the query string, for example taskId 42 becomes
     * api/task/ad/prepare?taskId=42&deviceId=… with the encoded id.
     */
    @GET("api/task/ad/prepare")
    suspend fun prepareAdTask(
        @Query("taskId") taskId: Long,
        @Query("deviceId") deviceId: String,
    ): Response<ApiResponse<AdPrepareVo>>

    /**
     * The payload is a plain String, not a typed object.
     */
    @GET("api/task/ad/interstitial/start")
    suspend fun interstitialAdStart(@Query("taskId") taskId: Long): Response<ApiResponse<String>>

    @GET("api/task/ad/arrival")
    suspend fun arrivalAdTask(@Query("taskId") taskId: Long): Response<ApiResponse<AdArrivalVo>>

    /**
     * The request object is serialized into the body by the converter registered on the Retrofit
     * instance.
     */
    @POST("api/task/ad/interstitial/reward")
    suspend fun interstitialAdReward(@Body body: AdInterstitialRewardRequest): Response<ApiResponse<AdInterstitialRewardVo>>

    @GET("api/task/ad/pack")
    suspend fun getPackTask(): Response<ApiResponse<PackTaskStateVo>>

    @GET("api/task/ad/pack/filter")
    suspend fun getPackTaskFilter(@Query("deviceId") deviceId: String): Response<ApiResponse<PackTaskFilterVo>>

    /**
     * Mixes both kinds of parameter: deviceId goes in the URL and the report goes in the body.
     */
    @POST("api/task/ad/pack/report")
    suspend fun reportPackTask(
        @Query("deviceId") deviceId: String,
        @Body body: PackTaskReportRequest,
    ): Response<ApiResponse<PackTaskReportVo>>

    /**
     * No body is sent. The caller's key goes in the Idempotency-Key header, and by that header's
     * common convention, retries of one claim reuse the same key.
     */
    @POST("api/task/ad/pack/claim")
    suspend fun claimPackTask(
        @Header("Idempotency-Key") idempotencyKey: String,
    ): Response<ApiResponse<PackTaskClaimVo>>

    @GET("api/app/version")
    suspend fun getAppVersion(): Response<ApiResponse<AppVersionDto>>

    @GET("api/quiz/questions")
    suspend fun getQuestions(@Query("topicKey") topicKey: String): Response<ApiResponse<QuizStartDto>>

    /**
     * The period is passed through as free text, so its allowed values are set by the server.
     */
    @GET("api/quiz/ranking")
    suspend fun getRanking(
        @Query("topicKey") topicKey: String,
        @Query("period") period: String,
    ): Response<ApiResponse<RankingDto>>

    @POST("api/quiz/check")
    suspend fun checkAnswer(@Body body: CheckAnswerRequest): Response<ApiResponse<CheckAnswerVo>>

    /**
     * This call and recoverHeart take the same SubmitAnswerRequest body but return different
     * payload types.
     */
    @POST("api/quiz/submit")
    suspend fun submitQuiz(@Body body: SubmitAnswerRequest): Response<ApiResponse<QuizResultDto>>

    @POST("api/quiz/recover-heart")
    suspend fun recoverHeart(@Body body: SubmitAnswerRequest): Response<ApiResponse<QuizRecoverVo>>

    @GET("api/user/account")
    suspend fun getAccount(): Response<ApiResponse<AccountDto>>

    @POST("api/user/send_code")
    suspend fun sendCode(@Body body: SendCodeRequest): Response<ApiResponse<String>>

    /**
     * All three login routes return the same LoginResponse, so the handling after login can be
     * shared.
     */
    @POST("api/user/login")
    suspend fun login(@Body body: LoginRequest): Response<ApiResponse<LoginResponse>>

    @POST("api/user/one_click_login")
    suspend fun oneClickLogin(@Body body: OneClickLoginRequest): Response<ApiResponse<LoginResponse>>

    @POST("api/user/wechat_login")
    suspend fun wechatLogin(@Body body: WechatLoginRequest): Response<ApiResponse<LoginResponse>>

    /**
     * Reuses the WeChat login request type for binding to the current account.
     */
    @POST("api/user/bind_wechat")
    suspend fun bindWechat(@Body body: WechatLoginRequest): Response<ApiResponse<String>>

    @POST("api/user/unbind_wechat")
    suspend fun unbindWechat(): Response<ApiResponse<String>>

    @POST("api/user/bind_phone")
    suspend fun bindPhone(@Body body: BindPhoneRequest): Response<ApiResponse<String>>

    @POST("api/user/change_phone")
    suspend fun changePhone(@Body body: ChangePhoneRequest): Response<ApiResponse<String>>

    @GET("api/user/wallet")
    suspend fun getWallet(): Response<ApiResponse<WalletDto>>

    @GET("api/user/newbie_task")
    suspend fun getNewbieTask(): Response<ApiResponse<NewbieTaskDto>>

    /**
     * All five query values are required and non-null. page and size are sent as decimal text, and
     * the dates as the strings given.
     */
    @GET("api/user/asset_records")
    suspend fun getAssetRecords(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String,
        @Query("scope") scope: String,
    ): Response<ApiResponse<AssetRecordPageDto>>

    @GET("api/user/exchange_info")
    suspend fun getExchangeInfo(): Response<ApiResponse<ExchangeInfoDto>>

    @GET("api/prom/invite_info")
    suspend fun getInviteInfo(): Response<ApiResponse<InviteInfoDto>>

    /**
     * Takes no parameters, so the result depends only on the caller's session.
     */
    @GET("api/prom/tribute_detail")
    suspend fun getTributeDetail(): Response<ApiResponse<TributeDetailDto>>

    @POST("api/prom/bind")
    suspend fun bindInvite(@Body body: BindInviteRequest): Response<ApiResponse<String>>

    @POST("api/prom/invite_reward/claim")
    suspend fun claimInviteReward(@Body body: InviteRewardClaimRequest): Response<ApiResponse<InviteRewardClaimVo>>

    /**
     * Like getAssetRecords, every filter is always sent, including keyword, from and to.
     */
    @GET("api/prom/team/members")
    suspend fun getTeamMembers(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("keyword") keyword: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): Response<ApiResponse<PromTeamPageDto>>

    /**
     * The device endpoints all send a request object as the JSON body.
     */
    @POST("api/device/check_blacklist")
    suspend fun checkDeviceBlacklist(@Body body: DeviceCheckRequest): Response<ApiResponse<DeviceBlacklistCheckVo>>

    @POST("api/device/report_risk")
    suspend fun reportRiskDevice(@Body body: DeviceRiskReportRequest): Response<ApiResponse<String>>

    @POST("api/device/request_review")
    suspend fun requestDeviceReview(@Body body: DeviceReviewApplyRequest): Response<ApiResponse<String>>

    @POST("api/user/profile")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): Response<ApiResponse<ProfileDto>>

    @Multipart
    @POST("api/user/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): Response<ApiResponse<String>>

    /**
     * Sends an empty POST body. The GET precheck below returns a DeleteAccountPrecheckDto that
     * callers can read first.
     */
    @POST("api/user/delete_account")
    suspend fun deleteAccount(): Response<ApiResponse<String>>

    @GET("api/user/delete_account/precheck")
    suspend fun deleteAccountPrecheck(): Response<ApiResponse<DeleteAccountPrecheckDto>>

    @GET("api/user/notifications/unread")
    suspend fun getUnreadNotifications(): Response<ApiResponse<List<NotificationDto>>>

    /**
     * No body is sent, so the request names no single notification.
     */
    @POST("api/user/notifications/read")
    suspend fun markNotificationsRead(): Response<ApiResponse<String>>

    @GET("api/withdraw/account")
    suspend fun getWithdrawAccount(): Response<ApiResponse<WithdrawAccountDto>>

    /**
     * Returns the same WithdrawAccountDto as the GET above, so callers can use the result directly
     * without fetching again.
     */
    @POST("api/withdraw/account/open")
    suspend fun openWithdrawAccount(): Response<ApiResponse<WithdrawAccountDto>>

    @GET("api/withdraw/config")
    suspend fun getWithdrawConfig(): Response<ApiResponse<WithdrawConfigDto>>

    /**
     * Returns a bare list rather than a page object like getAssetRecords, so no total count comes
     * back with it.
     */
    @GET("api/withdraw/records")
    suspend fun getWithdrawRecords(
        @Query("page") page: Int,
        @Query("size") size: Int,
    ): Response<ApiResponse<List<WithdrawOrderDto>>>

    /**
     * The created order comes back in the same type used by the withdrawal records list.
     */
    @POST("api/withdraw/apply")
    suspend fun applyWithdraw(@Body body: WithdrawApplyRequest): Response<ApiResponse<WithdrawOrderDto>>

    /**
     * The request body type and the result type are both specific to this exchange call.
     */
    @POST("api/user/manual_exchange")
    suspend fun manualExchange(@Body body: ManualExchangeRequest): Response<ApiResponse<ManualExchangeResultDto>>
}
