/*
 * Declares an abstract activity base whose subclasses must handle list item clicks.
 */
package com.pritarex.hawksounds;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
