// Stand-in for the carrier number-auth SDK, written for this app from its call sites; not the real SDK.
package standin.numberauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's entry. The number this device "has" is the system property {@code numberauth.phone}
 * (unset or blank = no carrier number here). The auth page is not drawn: a token request answers as
 * if the user tapped login, with the token {@code numberauth:<phone>}, or fails with UNAVAILABLE.
 */
public final class NumberAuthHelper {
    public static final String PHONE_PROPERTY = "numberauth.phone";

    private static NumberAuthHelper instance;

    private TokenResultListener listener;
    private AuthUIConfig config;

    private NumberAuthHelper() {}

    /** One helper per process; the listener given last receives the answers. */
    public static synchronized NumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new NumberAuthHelper();
        instance.listener = listener;
        return instance;
    }

    /**
     * The secret is ignored in this stub, so whatever is passed here, token answers rest on the
     * numberauth.phone property alone.
     */
    public void setAuthSDKInfo(String secretInfo) {}

    public void setAuthUIConfig(AuthUIConfig config) { this.config = config; }

    public void checkEnvAvailable(EnvCheckListener callback) {
        boolean available = phone() != null;
        post(() -> callback.onResult(available));
    }

    /** Opens the auth page; the answer comes within timeoutMs (here at once). */
    public void getLoginToken(Context context, int timeoutMs) {
        String phone = phone();
        post(() -> {
            if (listener == null) return;
            if (phone != null) {
                listener.onTokenSuccess(new TokenRet(ResultCode.SUCCESS, "numberauth:" + phone, "success"));
            } else {
                listener.onTokenFailed(new TokenRet(ResultCode.UNAVAILABLE, null, "stand-in: no carrier number"));
            }
        });
    }

    /** Closes the privacy dialog, leaving the auth page open. */
    public void quitPrivacyPage() {}

    /** Closes the auth page and drops the app's views given with its config. */
    public void quitLoginPage() {
        // Only the stored config is dropped here; no page or dialog is drawn, so nothing closes,
        // and the listener stays set for later token requests.
        config = null;
    }

    private static String phone() {
        String phone = System.getProperty(PHONE_PROPERTY);
        return phone == null || phone.trim().isEmpty() ? null : phone.trim();
    }

    private static void post(Runnable r) {
        // Not cached: Robolectric may swap the main looper between tests.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
