/*
 * Declares an abstract dashboard-based activity whose subclasses must handle list item clicks.
 */
package com.pritarex.hawksounds;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
