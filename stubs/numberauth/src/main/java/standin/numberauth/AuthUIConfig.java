// Stand-in for the carrier number-auth SDK, written for this app from its call sites; not the real SDK.
package standin.numberauth;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/**
 * Look of the auth page and of its privacy dialog (sizes in dp). The stand-in draws no page, so it
 * only keeps what it is given.
 */
public final class AuthUIConfig {
    final Builder values;

    private AuthUIConfig(Builder values) {
        this.values = values;
    }

    public static final class Builder {
        int numberColor;
        int sloganTextColor;
        Drawable logBtnBackground;
        ColorStateList switchAccTextColor;
        int privacyTextColor;
        int privacyLinkColor;
        final List<String[]> privacyLinks = new ArrayList<>();
        String alertTitle;
        String alertBefore;
        int alertWidthDp;
        int alertHeightDp;
        int alertTitleOffsetYDp;
        int alertContentOffsetYDp;
        String alertBtnText;
        Drawable alertBtnBackground;
        int alertBtnOffsetYDp;
        final List<View> privacyAlertViews = new ArrayList<>();

        public Builder setNumberColor(int color) { numberColor = color; return this; }

        public Builder setSloganTextColor(int color) { sloganTextColor = color; return this; }

        public Builder setLogBtnBackground(Drawable background) { logBtnBackground = background; return this; }

        public Builder setSwitchAccTextColor(ColorStateList color) { switchAccTextColor = color; return this; }

        /** Colours of the privacy line (and dialog body): plain text and the agreement links. */
        public Builder setPrivacyColors(int textColor, int linkColor) {
            privacyTextColor = textColor;
            privacyLinkColor = linkColor;
            return this;
        }

        /** Adds an agreement link, in order. */
        public Builder addAppPrivacy(String name, String url) {
            privacyLinks.add(new String[] {name, url});
            return this;
        }

        /** The dialog shown when login is tapped before the privacy box is ticked. */
        public Builder setPrivacyAlert(String title, String before, int widthDp, int heightDp) {
            alertTitle = title;
            alertBefore = before;
            alertWidthDp = widthDp;
            alertHeightDp = heightDp;
            return this;
        }

        public Builder setPrivacyAlertOffsetY(int titleDp, int contentDp) {
            alertTitleOffsetYDp = titleDp;
            alertContentOffsetYDp = contentDp;
            return this;
        }

        /** The dialog's agree button; its tap ticks the box and goes on with login. */
        public Builder setPrivacyAlertBtn(String text, Drawable background, int offsetYDp) {
            alertBtnText = text;
            alertBtnBackground = background;
            alertBtnOffsetYDp = offsetYDp;
            return this;
        }

        /** An extra view of the app's own inside the dialog (its layout params place it). */
        public Builder addPrivacyAlertView(View view) {
            privacyAlertViews.add(view);
            return this;
        }

        public AuthUIConfig create() { return new AuthUIConfig(this); }
    }
}
