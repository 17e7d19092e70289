// Stand-in for the carrier number-auth SDK, written for this app from its call sites; not the real SDK.
package standin.numberauth;

/** Answers of the auth page, on the main thread: a token, or a failure with its {@link ResultCode}. */
public interface TokenResultListener {
    void onTokenSuccess(TokenRet ret);

    void onTokenFailed(TokenRet ret);
}
