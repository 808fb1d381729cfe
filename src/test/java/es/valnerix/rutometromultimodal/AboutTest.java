/*
 * Drives the About screen under Robolectric: its three credit links must be clickable, its legend
 * and licenses buttons must open dialogs, and its share, mail and rate buttons must start the
 * expected intents. The second test then turns on activity resolution so that, with the share apps
 * absent, the two share buttons must fall back to web share pages that only a registered browser
 * can open.
 */
package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Clicks the button and describes the activity it started as the action followed by the data
     * URI, or when there is none by the target component's package, or else by the intent's
     * package, so a send aimed at one app names that app.
     */
    private static String clickAndGetStarted(About about, int button) {
        about.findViewById(button).performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        return intent.getAction() + " " + (intent.getData() != null ? intent.getData().toString()
                : intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage());
    }

    @Test
    public void aboutShowsClickableLinksAndItsDialogs() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        for (int id : new int[] {R.id.about_zgzLink, R.id.about_zmuteLink, R.id.about_gslLink}) {
            TextView link = about.findViewById(id);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            Spanned text = (Spanned) link.getText();
            // Exactly one URLSpan per text means each label holds a single link, and
            // LinkMovementMethod is what lets a tap on it open.
            assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        }
        about.findViewById(R.id.about_legendButton).performClick();
        Dialog legend = ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.about_legend), shadowOf(legend).getTitle());
        legend.dismiss();
        about.findViewById(R.id.about_licensesButton).performClick();
        Dialog licenses = ShadowDialog.getLatestDialog();
        TextView zxing = licenses.findViewById(R.id.licenses_zxing_link);
        assertNotNull(zxing);
        assertTrue(zxing.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void shareAndRateStartTheirIntentsWithTheAppsOrElseTheWeb() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The store link is the configured prefix plus this package's name, and the mail text must
        // contain it.
        String link = about.getString(R.string.config_googlePlay_appLink) + about.getPackageName();
        assertEquals(Intent.ACTION_SEND + " com.facebook.katana", clickAndGetStarted(about, R.id.about_facebookButton));
        assertEquals(Intent.ACTION_SEND + " com.twitter.android", clickAndGetStarted(about, R.id.about_twitterButton));
        about.findViewById(R.id.about_mailButton).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels wrapped in the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + about.getPackageName(), clickAndGetStarted(about, R.id.about_rateButton));

        // Without those apps, only a browser can take them.
        shadowOf(about.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // The registered intent must match the URL the app builds, encoding included, or the
        // fallback would find no activity either.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.facebook.com/sharer.php?u=" + android.net.Uri.encode(link))), browser);
        String twitterText = String.format(about.getString(R.string.about_twitter_message), link);
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://twitter.com/share?text=" + android.net.Uri.encode(twitterText))), browser);
        assertTrue(clickAndGetStarted(about, R.id.about_facebookButton).startsWith(Intent.ACTION_VIEW + " https://www.facebook.com/sharer.php?u="));
        assertTrue(clickAndGetStarted(about, R.id.about_twitterButton).startsWith(Intent.ACTION_VIEW + " https://twitter.com/share?text="));
    }
}
