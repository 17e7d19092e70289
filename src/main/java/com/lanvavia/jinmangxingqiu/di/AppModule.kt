/*
 * Builds the Koin module that wires the app's object graph. It provides singletons for JSON
 * parsing, HTTP logging, the local stores, the sound player, the HTTP client, the Retrofit
 * ApiService, the repositories, the notification socket client and the risk manager, plus
 * factories for each screen's view model. Every ApiService call passes through three interceptors
 * in order: logging, then adding the bearer token, then checking the response for a forced logout.
 * Both auth interceptors read the one SessionStore singleton, so whatever session that store holds
 * decides which requests carry a token and when it is cleared.
 */
package com.lanvavia.jinmangxingqiu.di

import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.local.DeviceStore
import com.lanvavia.jinmangxingqiu.data.local.InviteStore
import com.lanvavia.jinmangxingqiu.data.local.PrivacyStore
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.model.ApiCodeEnvelope
import com.lanvavia.jinmangxingqiu.data.repository.AdTaskRepository
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import com.lanvavia.jinmangxingqiu.data.repository.NewbieTaskRepository
import com.lanvavia.jinmangxingqiu.data.repository.NotificationRepository
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import com.lanvavia.jinmangxingqiu.data.repository.ProfileRepository
import com.lanvavia.jinmangxingqiu.data.repository.QuizRepository
import com.lanvavia.jinmangxingqiu.data.repository.WalletRepository
import com.lanvavia.jinmangxingqiu.data.repository.WithdrawRepository
import com.lanvavia.jinmangxingqiu.data.socket.NotificationSocketClient
import com.lanvavia.jinmangxingqiu.risk.RiskControlManager
import com.lanvavia.jinmangxingqiu.ui.screen.AssetRecordViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.BindInviteViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.BindPhoneViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.ChangePhoneViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.DailyViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.EditProfileViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.HomeViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.LoginViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.ManualExchangeViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.NewbieTaskViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.NotificationViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.PromotionViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.QuizViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.RankingViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.WalletViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.WithdrawRecordViewModel
import com.lanvavia.jinmangxingqiu.ui.screen.WithdrawViewModel
import android.content.pm.ApplicationInfo
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Shared by Retrofit and the socket client. Retrofit requires a base URL that ends in "/".
 * The JVM system property jinmang.baseUrl points it at another server.
 */
private val BASE_URL: String
    get() = System.getProperty("jinmang.baseUrl", "https://api.app-backend.example/")
/**
 * A response header with this name and the value below marks the session as kicked offline; this
 * is checked before any 401 body code.
 */
private const val HEADER_AUTH_CAUSE = "X-Auth-Cause"
private const val AUTH_CAUSE_KICKED = "kicked"

val appModule = module {
    // Because of addLast, Moshi's built-in adapters and any added earlier are tried first, and the
    // Kotlin reflection factory only handles the remaining classes, such as ApiCodeEnvelope.
    single { Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build() }
    single {
        // In debuggable builds full request and response bodies are logged; in other builds
        // nothing is. This interceptor is added first, so the request it logs does not yet carry
        // the Authorization header.
        val debuggable = (androidContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        HttpLoggingInterceptor().apply {
            level = if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
    }
    // Each store is a single instance built on the application context, so every component that
    // gets one shares the same state.
    single { SessionStore(androidContext()) }
    single { DeviceStore(androidContext()) }
    single { PrivacyStore(androidContext()) }
    single { InviteStore(androidContext()) }
    single { SoundEffectPlayer(androidContext()) }
    single {
        val store = get<SessionStore>()
        val moshi = get<Moshi>()
        OkHttpClient.Builder()
            .addInterceptor(get<HttpLoggingInterceptor>())
            .addInterceptor { chain ->
                val token = runBlocking { store.session.first().token }
                val request = if (token.isBlank()) {
                    chain.request()
                } else {
                    chain.request().newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build()
                }
                chain.proceed(request)
            }
            .addInterceptor { chain ->
                val response = chain.proceed(chain.request())
                // The token is read again after the response arrives, so a request made while
                // logged out never clears the session.
                val hasToken = runBlocking { store.session.first().token }.isNotBlank()
                if (hasToken) {
                    // A kicked response calls clearKicked instead of clear, and its body is not
                    // parsed.
                    if (response.header(HEADER_AUTH_CAUSE) == AUTH_CAUSE_KICKED) {
                        // 被踢下线：只清登录态
                        runBlocking { store.clearKicked() }
                    } else {
                        // runCatching turns bodies that are not JSON, or that fail to parse, into
                        // a null code, and a null code leaves the session alone.
                        val code = runCatching {
                            // peekBody copies the body without consuming it, so the Retrofit
                            // converter can still read the original response; Long.MAX_VALUE sets
                            // no size limit on the copy.
                            val body = response.peekBody(Long.MAX_VALUE).string()
                            moshi.adapter(ApiCodeEnvelope::class.java).fromJson(body)?.code
                        }.getOrNull()
                        // Only the code field in the JSON body is checked, not the HTTP status.
                        // For example, a 200 response with the body {"code":401} still clears the
                        // session.
                        if (code == 401) runBlocking { store.clear() }
                    }
                }
                response
            }
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .build()
    }
    single {
        // Retrofit uses the client above and the shared Moshi instance, so every ApiService call
        // goes through these interceptors.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(get())
            .addConverterFactory(MoshiConverterFactory.create(get()))
            .build()
            .create(ApiService::class.java)
    }
    // Koin resolves each get() by the parameter's declared type, so constructor arguments are
    // matched by type, not by position.
    single { AuthRepository(get(), get(), get()) }
    single { QuizRepository(get()) }
    single { AdTaskRepository(get(), get()) }
    single { PackTaskRepository(get(), get()) }
    single { WalletRepository(get()) }
    single { InviteRepository(get()) }
    single { NewbieTaskRepository(get()) }
    single { WithdrawRepository(get()) }
    single { NotificationRepository(get()) }
    single { ProfileRepository(get()) }
    // The socket client receives the same BASE_URL as Retrofit, so the system property moves both
    // to the same server.
    single { NotificationSocketClient(get(), get(), get(), BASE_URL) }
    single { RiskControlManager(androidContext(), get(), get()) }
    // Koin creates a view model per ViewModelStore owner rather than one shared instance, while
    // the repositories passed in remain the shared singletons above.
    viewModel { LoginViewModel(get(), get()) }
    viewModel { HomeViewModel(get()) }
    viewModel { DailyViewModel(get(), get()) }
    viewModel { QuizViewModel(get()) }
    viewModel { RankingViewModel(get()) }
    viewModel { WalletViewModel(get(), get()) }
    viewModel { PromotionViewModel(get()) }
    viewModel { NewbieTaskViewModel(get()) }
    viewModel { BindPhoneViewModel(get(), get()) }
    viewModel { ChangePhoneViewModel(get(), get()) }
    viewModel { BindInviteViewModel(get()) }
    viewModel { AssetRecordViewModel(get()) }
    viewModel { ManualExchangeViewModel(get()) }
    viewModel { WithdrawViewModel(get(), get()) }
    viewModel { WithdrawRecordViewModel(get()) }
    viewModel { NotificationViewModel(get(), get()) }
    viewModel { EditProfileViewModel(get(), get(), get()) }
}
