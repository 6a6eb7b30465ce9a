package com.pritarex.hawksounds;

/**
 * Base of the app's top screen: it has no parent to go Up to.
 */
public abstract class DashboardActivity extends AndromoActivity {
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
