/*
 * The class names are loaded once into classes, and the labels are built in the same order. A
 * click at a list position therefore resolves the same entry whose label was shown there.
 */
package com.pritarex.hawksounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the entries of activity_000_classes by their labels. An activity entry is
 * started; any other entry, a store link, is created and its runIntent called.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    private String[] classes;

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classes = getResources().getStringArray(R.array.activity_000_classes);
        String[] labels = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            // Labels are looked up by index, which keeps them aligned with classes one for one.
            labels[i] = ActivityLabels.getLabel(this, i);
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Entries are simple names inside the app's package. An entry X resolves to the
            // package name plus ".X".
            Class<?> entry = Class.forName(getPackageName() + "." + classes[position]);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context) method.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // This also catches InvocationTargetException, so an exception thrown inside runIntent
            // is rethrown here unchecked, wrapped with the entry's name.
            throw new IllegalStateException("Unable to open " + classes[position], e);
        }
    }
}
