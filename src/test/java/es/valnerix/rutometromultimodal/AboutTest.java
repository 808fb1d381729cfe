package es.valnerix.rutometromultimodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.Spanned;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsClickableLinksAndButtons() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        for (int id : new int[] {R.id.about_zgzLink, R.id.about_zmuteLink, R.id.about_gslLink}) {
            TextView link = about.findViewById(id);
            assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
            Spanned text = (Spanned) link.getText();
            assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        }
        for (int id : new int[] {R.id.about_facebookButton, R.id.about_twitterButton, R.id.about_mailButton,
                R.id.about_rateButton, R.id.about_legendButton, R.id.about_licensesButton}) {
            assertNotNull(about.findViewById(id));
        }
    }
}
