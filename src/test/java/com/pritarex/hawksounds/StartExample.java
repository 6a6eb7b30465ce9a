/*
 * Starts the app's launcher screen under Robolectric and prints its title and list entries. The
 * package manager's launch intent names the activity class, which is then built and brought up
 * before its views are read.
 */
package com.pritarex.hawksounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens the manifest's launcher screen and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its layout exists before
        // any findViewById call.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Uses the activity's own title when the layout has no toolbar view.
        System.out.println("Screen: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Requires the layout to hold a view with id list that has an adapter; each item is
        // printed through its toString.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
