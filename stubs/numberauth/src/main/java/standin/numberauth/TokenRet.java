// Stand-in for the carrier number-auth SDK, written for this app from its call sites; not the real SDK.
package standin.numberauth;

/** One answer: its {@link ResultCode}, the token (null unless SUCCESS) and a message. */
public final class TokenRet {
    private final String code;
    private final String token;
    private final String msg;

    TokenRet(String code, String token, String msg) {
        this.code = code;
        this.token = token;
        this.msg = msg;
    }

    public String getCode() { return code; }

    public String getToken() { return token; }

    public String getMsg() { return msg; }
}
