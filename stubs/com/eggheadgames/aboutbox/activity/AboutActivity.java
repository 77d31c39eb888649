// Stand-in for AboutBox's com.eggheadgames.aboutbox.activity.AboutActivity (com.eggheadgames:aboutbox is not
// served).
package com.eggheadgames.aboutbox.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eggheadgames.aboutbox.AboutConfig;

/**
 * The About screen: app icon, name, version and author from AboutConfig, then one row per
 * configured link (rate, share, contact, Facebook, Twitter, web site, privacy policy,
 * acknowledgments). Without an app name in the config it closes at once.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Builds the screen from plain text rows without icons, where AboutBox lays out its items as
     * cards with icons.
     */
    private static final String TAG = "AboutActivity";

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AboutConfig config = AboutConfig.getInstance();
        if (isEmpty(config.appName)) {
            Log.e(TAG, "AboutConfig is not filled (appName is empty); closing");
            finish();
            return;
        }
        setTitle(isEmpty(config.aboutLabelTitle) ? "About" : config.aboutLabelTitle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int pad = dp(16);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        list.setGravity(Gravity.CENTER_HORIZONTAL);

        if (config.appIcon != 0) {
            ImageView icon = new ImageView(this);
            icon.setImageResource(config.appIcon);
            list.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(72)));
        }
        addText(list, config.appName, 22);
        if (!isEmpty(config.version)) {
            addText(list, "Version " + config.version, 14);
        }
        if (!isEmpty(config.author)) {
            addText(list, config.author, 14);
        }

        if (!isEmpty(config.packageName)) {
            addRow(list, "Rate this app", () -> openUrl(config.buildType == AboutConfig.BuildType.AMAZON
                    ? "amzn://apps/android?p=" + config.packageName
                    : "market://details?id=" + config.packageName));
        }
        if (!isEmpty(config.shareMessage) || !isEmpty(config.packageName)) {
            addRow(list, "Share this app", () -> share(config));
        }
        if (!isEmpty(config.emailAddress)) {
            addRow(list, "Contact us", () -> email(config));
        }
        if (!isEmpty(config.facebookUserName)) {
            addRow(list, "Facebook", () -> openUrl("https://www.facebook.com/" + config.facebookUserName));
        }
        if (!isEmpty(config.twitterUserName)) {
            addRow(list, "Twitter", () -> openUrl("https://twitter.com/" + config.twitterUserName));
        }
        if (!isEmpty(config.webHomePage)) {
            addRow(list, "Web site", () -> openUrl(config.webHomePage));
        }
        if (!isEmpty(config.privacyHtmlPath)) {
            addRow(list, "Privacy policy", () -> openUrl(config.privacyHtmlPath));
        }
        if (!isEmpty(config.acknowledgmentHtmlPath)) {
            addRow(list, "Acknowledgments", () -> openUrl(config.acknowledgmentHtmlPath));
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addText(LinearLayout list, String text, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setPadding(0, dp(4), 0, dp(4));
        list.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addRow(LinearLayout list, String label, Runnable action) {
        TextView row = new TextView(this);
        row.setText(label);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setPadding(0, dp(12), 0, dp(12));
        row.setClickable(true);
        row.setOnClickListener(v -> action.run());
        list.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void share(AboutConfig config) {
        String message = isEmpty(config.shareMessage) ? config.appName : config.shareMessage;
        if (!isEmpty(config.packageName)) {
            message += " https://play.google.com/store/apps/details?id=" + config.packageName;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        start(Intent.createChooser(intent, isEmpty(config.sharingTitle) ? "Share" : config.sharingTitle));
    }

    private void email(AboutConfig config) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + config.emailAddress));
        if (!isEmpty(config.emailSubject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, config.emailSubject);
        }
        if (!isEmpty(config.emailBody)) {
            intent.putExtra(Intent.EXTRA_TEXT, config.emailBody);
        }
        start(intent);
    }

    private void openUrl(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void start(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can open this", Toast.LENGTH_SHORT).show();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
