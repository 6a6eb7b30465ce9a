package com.pritarex.hawksounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

@SuppressWarnings("FieldCanBeLocal")
public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must become the support action bar before getSupportActionBar is read;
        // without one that call may return null, which the block below tolerates.
        if (toolbar != null) setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.show();
            // Hides the app icon and shows the up arrow, whose clicks arrive in
            // onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }
        final TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // The formatted string is parsed by Html.fromHtml, so markup in the resource or the
            // version name is rendered rather than shown as text.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }
        final TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // LinkMovementMethod makes the anchor in the developer credit respond to taps; without
            // it the link would be styled but inert.
            appDeveloper.setMovementMethod(LinkMovementMethod.getInstance());
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
                    "<b><a href=\"http://www.appdeveloper.example\">App Developer</a></b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        final TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.5/404"));
        }
        final TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }
        final View analytics_notice = findViewById(R.id.analytics_notice);
        if (analytics_notice != null) {
            analytics_notice.setVisibility(View.GONE);
        }
        final View about_separator = findViewById(R.id.about_separator);
        if (about_separator != null) {
            about_separator.setVisibility(View.VISIBLE);
        }
        final View about_andromo = findViewById(R.id.about_andromo);
        if (about_andromo != null) {
            about_andromo.setVisibility(View.GONE);
        }
        final View andromo_logo = findViewById(R.id.andromo_logo);
        if (andromo_logo != null) {
            andromo_logo.setVisibility(View.GONE);
        }
        final View andromo_banner = findViewById(R.id.andromo_banner);
        if (andromo_banner != null) {
            andromo_banner.setVisibility(View.GONE);
        }
        final TextView custom_text = (TextView) findViewById(R.id.custom_text);
        if (custom_text != null) {
            custom_text.setVisibility(View.GONE);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of navigating to a parent activity; the event is
        // still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }
}
