// Stand-in for the carrier number-auth SDK, written for this app from its call sites; not the real SDK.
package standin.numberauth;

/** Answer of {@link NumberAuthHelper#checkEnvAvailable}, on the main thread. */
public interface EnvCheckListener {
    void onResult(boolean available);
}
