/*
 * Shows an about screen with clickable related links, four share or rate buttons and two dialogs,
 * a legend and the licenses. onCreate fills each link view from an HTML string resource, and
 * builds the app's store link once for every button listener to capture. Facebook, Twitter and the
 * rate button first try a specific app and, when startActivity throws ActivityNotFoundException,
 * open a web address instead. The mail button goes through a chooser and has no fallback. The
 * licenses layout is inflated once in onCreate and kept in a field. The legend and licenses
 * buttons call showDialog with an enum ordinal, and onCreateDialog maps that id back to build the
 * matching dialog.
 */
package es.valnerix.rutometromultimodal;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class About extends Activity {
	
    /**
     * The ordinals of these constants are the int ids passed to showDialog and compared in
     * onCreateDialog. Both sides call ordinal(), so reordering the constants changes the numbers
     * but keeps the two sides in step.
     */
    private static enum DialogKind {
    	DIALOG_LEGEND,
        DIALOG_LICENSES
    }

    /**
     * Filled in onCreate and handed to the licenses dialog in onCreateDialog. That dialog can only
     * be requested after onCreate has finished, so this field is already set by the time it is
     * read.
     */
    View licensesView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which search only the layout set here.
        setContentView(R.layout.about);

        // Related links

        TextView zgzLink = (TextView) findViewById(R.id.about_zgzLink);
        // Html.fromHtml turns the resource's markup into styled spans. LinkMovementMethod on the
        // next line makes the link spans respond to taps; without it they would show but do
        // nothing.
        zgzLink.setText(Html.fromHtml(getString(R.string.about_zgzLink)));
        zgzLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView zmuteLink = (TextView) findViewById(R.id.about_zmuteLink);
        zmuteLink.setText(Html.fromHtml(getString(R.string.about_zmuteLink)));
        zmuteLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView gslLink = (TextView) findViewById(R.id.about_gslLink);
        gslLink.setText(Html.fromHtml(getString(R.string.about_gslLink)));
        gslLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Share link
        
        final String appUrl = getString(R.string.config_googlePlay_appLink) + getPackageName();

        // appUrl is the Play link prefix from resources followed by this package name. It is final
        // so the anonymous listeners below can capture it.
        ImageButton facebookButton = (ImageButton) findViewById(R.id.about_facebookButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // setPackage limits ACTION_SEND to one app. If that app is not installed,
                    // startActivity throws ActivityNotFoundException and the catch opens the web
                    // sharer instead.
                    Intent facebookIntent = new Intent(Intent.ACTION_SEND);
                    facebookIntent.setPackage("com.facebook.katana");
                    facebookIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // The plain-text share carries only the store link, with the app name as its
                    // title.
                    facebookIntent.putExtra(Intent.EXTRA_TEXT, appUrl);
                    facebookIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
                    facebookIntent.setType("text/plain");
                    About.this.startActivity(facebookIntent);
                } catch (ActivityNotFoundException e) {
                    // Uri.encode escapes characters such as ':', '/' and '?' in appUrl, so the
                    // link stays a single value of the u parameter rather than breaking up the
                    // sharer's query string.
                    String shareUrl = "https://www.facebook.com/sharer.php?u=" + Uri.encode(appUrl);
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                    shareIntent.setData(Uri.parse(shareUrl));
                    About.this.startActivity(shareIntent);
                }
            }
        });

        ImageButton twitterButton = (ImageButton) findViewById(R.id.about_twitterButton);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is built outside the try, so the app intent and the web fallback
                // send the same text, with appUrl placed into the resource's format placeholder.
                String twitterText = String.format(getString(R.string.about_twitter_message), appUrl);
                try {
                    Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                    // setClassName targets one activity inside one app. If either is missing,
                    // startActivity throws ActivityNotFoundException, which is caught below.
                    twitterIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
                    twitterIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    twitterIntent.putExtra(Intent.EXTRA_TEXT, twitterText);
                    About.this.startActivity(twitterIntent);
                } catch (ActivityNotFoundException e) {
                    // The whole formatted message is encoded into the text query parameter of the
                    // web share page.
                    String shareUrl = "https://twitter.com/share?text=" + Uri.encode(twitterText);
                    Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                    shareIntent.setData(Uri.parse(shareUrl));
                    About.this.startActivity(shareIntent);
                }
            }
        });

        ImageButton mailButton = (ImageButton) findViewById(R.id.about_mailButton);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body embeds the store link, and the subject embeds the app name, each
                // through a placeholder in its string resource.
                String mailText = String.format(getString(R.string.about_email_body), appUrl);
                String mailSubject = String.format(getString(R.string.about_email_subject), getString(R.string.app_name));
                Intent mailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the handlers to mail apps. createChooser wraps
                // the intent in a picker titled from resources.
                mailIntent.setType("message/rfc822");
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
                mailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
                About.this.startActivity(Intent.createChooser(mailIntent, getString(R.string.about_email_appchooser)));
            }
        });

        ImageButton googlePlayButton = (ImageButton) findViewById(R.id.about_rateButton);
        googlePlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the share buttons, this intent is a plain ACTION_VIEW of a store URI, so
                // it needs no target package.
                Intent market = new Intent(Intent.ACTION_VIEW);
                // Store link built from the package name through the market scheme. Without a store
                // app, the app's web link opens instead, as the share buttons fall back to the web.
                market.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    About.this.startActivity(market);
                } catch (ActivityNotFoundException e) {
                    About.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                }
            }
        });

        // Legend dialog
        
        Button legendButton = (Button) findViewById(R.id.about_legendButton);
        legendButton.setOnClickListener(new View.OnClickListener() {
            // showDialog is deprecated, so the warning is suppressed. The first call for an id
            // runs onCreateDialog, and later calls show the same dialog again.
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View arg0) {
                showDialog(DialogKind.DIALOG_LEGEND.ordinal());
            }
        });

        // Licenses dialog
        licensesView = View.inflate(this, R.layout.licenses, null);

        // These views are looked up in licensesView, not the activity layout, because they belong
        // to the inflated licenses layout that is not attached to this screen.
        TextView licensesOSM = (TextView) licensesView.findViewById(R.id.licenses_osm);
        licensesOSM.setText(Html.fromHtml(getString(R.string.licenses_osmLink)));
        licensesOSM.setMovementMethod(LinkMovementMethod.getInstance());

        TextView licensesCC = (TextView) licensesView.findViewById(R.id.licenses_cc);
        licensesCC.setText(Html.fromHtml(getString(R.string.licenses_ccLink)));
        licensesCC.setMovementMethod(LinkMovementMethod.getInstance());

        TextView licensesZxingTitle = (TextView) licensesView.findViewById(R.id.licenses_zxing_title);
        licensesZxingTitle.setText(Html.fromHtml(getString(R.string.licenses_zxing_title)));
        licensesZxingTitle.setMovementMethod(LinkMovementMethod.getInstance());
        // The author views get no movement method, so their text is styled but any links in it
        // cannot be tapped. The title and link views do respond to taps.
        TextView licensesZxingAuthor = (TextView) licensesView.findViewById(R.id.licenses_zxing_author);
        licensesZxingAuthor.setText(Html.fromHtml(getString(R.string.licenses_zxing_author)));
        TextView licensesZxingLink = (TextView) licensesView.findViewById(R.id.licenses_zxing_link);
        licensesZxingLink.setText(Html.fromHtml(getString(R.string.licenses_zxing_link)));
        licensesZxingLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView licensesZxingAndroidEmbeddedTitle = (TextView) licensesView.findViewById(R.id.licenses_zxing_android_embedded_title);
        licensesZxingAndroidEmbeddedTitle.setText(Html.fromHtml(getString(R.string.licenses_zxing_android_embedded_title)));
        licensesZxingAndroidEmbeddedTitle.setMovementMethod(LinkMovementMethod.getInstance());
        TextView licensesZxingAndroidEmbeddedAuthor = (TextView) licensesView.findViewById(R.id.licenses_zxing_android_embedded_author);
        licensesZxingAndroidEmbeddedAuthor.setText(Html.fromHtml(getString(R.string.licenses_zxing_android_embedded_author)));
        TextView licensesZxingAndroidEmbeddedLink = (TextView) licensesView.findViewById(R.id.licenses_zxing_android_embedded_link);
        licensesZxingAndroidEmbeddedLink.setText(Html.fromHtml(getString(R.string.licenses_zxing_android_embedded_link)));
        licensesZxingAndroidEmbeddedLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView licensesBarcode4JTitle = (TextView) licensesView.findViewById(R.id.licenses_barcode4j_title);
        licensesBarcode4JTitle.setText(Html.fromHtml(getString(R.string.licenses_barcode4j_title)));
        licensesBarcode4JTitle.setMovementMethod(LinkMovementMethod.getInstance());
        TextView licensesBarcode4JAuthor1 = (TextView) licensesView.findViewById(R.id.licenses_barcode4j_author1);
        licensesBarcode4JAuthor1.setText(Html.fromHtml(getString(R.string.licenses_barcode4j_author1)));
        TextView licensesBarcode4JAuthor2 = (TextView) licensesView.findViewById(R.id.licenses_barcode4j_author2);
        licensesBarcode4JAuthor2.setText(Html.fromHtml(getString(R.string.licenses_barcode4j_author2)));
        TextView licensesBarcode4JLink = (TextView) licensesView.findViewById(R.id.licenses_barcode4j_link);
        licensesBarcode4JLink.setText(Html.fromHtml(getString(R.string.licenses_barcode4j_link)));
        licensesBarcode4JLink.setMovementMethod(LinkMovementMethod.getInstance());
        TextView licensesBarcode4JNotice = (TextView) licensesView.findViewById(R.id.licenses_barcode4j_notice);
        licensesBarcode4JNotice.setText(Html.fromHtml(getString(R.string.licenses_barcode4j_notice)));
        TextView licensesBarcode4JNoticeLink = (TextView) licensesView.findViewById(R.id.licenses_barcode4j_notice_link);
        licensesBarcode4JNoticeLink.setText(Html.fromHtml(getString(R.string.licenses_barcode4j_notice_link)));
        licensesBarcode4JNoticeLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Opens the dialog built from licensesView, so the links set up above are live inside it.
        Button licensesButton = (Button) findViewById(R.id.about_licensesButton);
        licensesButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View arg0) {
            	showDialog(DialogKind.DIALOG_LICENSES.ordinal());
            }
        });
    }

    /**
     * Builds a dialog for an id that showDialog passes in. Each of the two enum ids gets a plain
     * Dialog with its own content and title.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        // The id is compared against the enum ordinal that the legend button passed, so the two
        // always match.
        if (id == DialogKind.DIALOG_LEGEND.ordinal()) {
        	dialog = new Dialog(this);
            // The legend content is inflated from a layout resource when the dialog is created,
            // unlike the licenses content, which was inflated ahead of time.
            dialog.setContentView(R.layout.legend);
            dialog.setTitle(getString(R.string.about_legend));
        } else if (id == DialogKind.DIALOG_LICENSES.ordinal()) {
        	dialog = new Dialog(this);
            // Reuses the view inflated in onCreate instead of inflating the licenses layout again
            // here.
            dialog.setContentView(licensesView);
            dialog.setTitle(getString(R.string.about_licenses));
        } else {
            // Ids that match neither kind go to the superclass, with no extra settings applied.
            return super.onCreateDialog(id);
        }
        
        // Applies to both dialog kinds: a tap outside the dialog cancels it.
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }

}
