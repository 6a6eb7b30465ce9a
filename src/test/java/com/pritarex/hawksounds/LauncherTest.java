/*
 * Covers the launcher activity and the screens and links it leads to: the entry list, the audio
 * screen, store links for each market setting, the Preferences screen and About. Links resolve
 * only for the URIs a test registers with the package manager, so an unregistered link goes
 * through the app's failure path and toast. The market setting is swapped by replacing
 * AndromoApplication's static resources with a subclass that answers R.string.market differently.
 * Pure helpers such as MarketIntents.getAmazonAppId are called directly.
 */
package com.pritarex.hawksounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the launcher's entries, store links, Preferences and About. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launcher() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks a launcher row; returns the activity it started (null if none). */
    private static Intent click(Activity launcher, int position) {
        // performItemClick goes through the list's click listener as a tap would. No row view is
        // passed, so the listener must not rely on it.
        ListView list = launcher.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        // Reading the started intent also removes it, so each click is checked on its own.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Chooses the toolbar's options menu item of that title. */
    private static Intent menu(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Every item with a matching title is performed, and only the last started activity is
        // returned.
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Links open only where an app takes them, as on a device. */
    private void installFor(String... uris) {
        // With checkActivities on, Robolectric's startActivity throws for intents that no activity
        // resolves, which is how the app's store fallbacks are reached.
        shadowOf(app).checkActivities(true);
        for (String uri : uris) {
            // An empty ResolveInfo is enough for the package manager to report that some activity
            // handles this exact VIEW intent.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
        }
    }

    /** Sets the store setting R.string.market as AndromoApplication's resources answer it. */
    private static void setMarket(String market) throws Exception {
        Resources real = AndromoApplication.getAppResources();
        Field field = AndromoApplication.class.getDeclaredField("resources");
        field.setAccessible(true);
        // The replacement shares the real assets, metrics and configuration, so every other string
        // still resolves normally.
        field.set(null, new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only R.string.market is answered differently, and every other id falls through
                // to the real resources.
                return id == R.string.market ? market : super.getString(id);
            }
        });
    }

    @Test
    public void appStartsListsEntriesAndOpensAudioScreen() {
        // Created before the launcher, as in AudioScreenTest.open(), so its run() can complete the
        // audio screen's setup below.
        AppServices services = new AppServices();
        MainActivity launcher = launcher();
        assertSame(app, AndromoApplication.getAppContext());
        ListView list = launcher.findViewById(R.id.list);
        // Twenty entries: the audio screen first, and the last entry is labelled More apps 17.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Sounds", list.getAdapter().getItem(0));
        assertEquals("More apps 17", list.getAdapter().getItem(19));

        Intent intent = click(launcher, 0);
        assertEquals(Audio164790.class.getName(), intent.getComponent().getClassName());
        Activity audio = Robolectric.buildActivity(Audio164790.class, intent).setup().get();
        services.run();
        assertEquals("Sounds", ((Toolbar) audio.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void googlePlayLinkFallsBackToWebPageThenToast() {
        installFor("market://details?id=com.example.app07", "http://play.google.com/store/apps/developer?id=Example+Developer",
                "http://play.google.com/store/search?q=sounds");
        MainActivity launcher = launcher();
        // Row 1 opens the app's store page by its market URI, row 3 the developer page and row 4 a
        // search, as the assertions show.
        assertEquals("market://details?id=com.example.app07", click(launcher, 1).getDataString());
        assertEquals("http://play.google.com/store/apps/developer?id=Example+Developer", click(launcher, 3).getDataString());
        assertEquals("http://play.google.com/store/search?q=sounds", click(launcher, 4).getDataString());
        // None of row 2's links is registered here, so nothing starts and the toast is shown
        // instead.
        assertNull(click(launcher, 2));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonAndAlternateStoreLinks() throws Exception {
        installFor("amzn://apps/android?p=com.example.app08", "https://store.example/app/com.example.app07");
        MainActivity launcher = launcher();
        // Set after the launcher is built, so it is read when a row is clicked, not when the list
        // is built.
        setMarket("amazon");
        assertEquals("amzn://apps/android?p=com.example.app08", click(launcher, 2).getDataString());
        // Row 3's developer link has no form registered for that market, so it falls back to the
        // toast.
        assertNull(click(launcher, 3));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

        // A value containing %s is used as a URL template, with the package id substituted: row 1
        // gives app07.
        setMarket("https://store.example/app/%s");
        assertEquals("https://store.example/app/com.example.app07", click(launcher, 1).getDataString());
    }

    @Test
    public void preferencesStoreAndShowTheChosenPlayMode() {
        Intent intent = menu(launcher(), "Preferences");
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        // Before any choice the play-mode preference summarises its default, Stream.
        assertEquals("Stream", playMode(preferences).getSummary());
        RecyclerView rows = ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).getListView();
        // The preference list must be measured and laid out before getChildAt(0) returns the
        // play-mode row.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        AppServices.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AppServices.idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(preferences));
        assertEquals("Download", playMode(preferences).getSummary());

        // A second activity built from the same intent reads the value back from storage, not from
        // the first screen.
        ListPreference reopened = playMode(Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get());
        assertEquals("DOWNLOAD", reopened.getValue());
        assertEquals("Download", reopened.getSummary());
    }

    private static ListPreference playMode(PodcastPreferences preferences) {
        // Looked up by its key DEFAULT_PLAY_MODE in the fragment hosted at podcast_pref_content.
        return (ListPreference) ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void aboutShowsItsTextsWithTheManifestVersion() {
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, menu(launcher(), "About")).setup().get();
        assertEquals("About Sound Board", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle());
        // The version text comes from the manifest's version name.
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by App Developer", text(about, R.id.app_developer));
        assertEquals("Build 5.0.5/404", text(about, R.id.build_version));
        assertEquals("Copyright 2017", text(about, R.id.copyright));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void amazonAppIdForEachLinkForm() {
        // A details link's id becomes android?p=<id>, and any query text after & is dropped.
        assertEquals("android?p=com.example.app", MarketIntents.getAmazonAppId("details?id=com.example.app"));
        assertEquals("android?p=com.example.app", MarketIntents.getAmazonAppId("details?id=com.example.app&hl=en"));
        // Developer, search and null inputs give an empty string rather than null.
        assertEquals("", MarketIntents.getAmazonAppId("developer?id=Example"));
        assertEquals("", MarketIntents.getAmazonAppId("search?q=sounds"));
        assertEquals("", MarketIntents.getAmazonAppId(null));
    }
}
