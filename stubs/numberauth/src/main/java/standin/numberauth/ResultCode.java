// Stand-in for the carrier number-auth SDK, written for this app from its call sites; not the real SDK.
package standin.numberauth;

/** Codes of {@link TokenRet}. */
public final class ResultCode {
    /** The user tapped login on the auth page: the token is ready. */
    public static final String SUCCESS = "600000";
    /** The user chose another way to log in. */
    public static final String SWITCH = "700001";
    /** The user closed the auth page. */
    public static final String CANCEL = "700000";
    /** No carrier number on this device (no SIM, no mobile data). */
    public static final String UNAVAILABLE = "600008";

    private ResultCode() {}
}
