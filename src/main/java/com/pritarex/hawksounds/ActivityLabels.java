package com.pritarex.hawksounds;

import android.content.Context;

final class ActivityLabels {
    private ActivityLabels() {
    }

    /**
     * The label of entry index of activity_000_classes; the app's name for an index it lacks.
     */
    static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
        return index >= 0 && index < labels.length ? labels[index] : context.getString(R.string.app_name);
    }
}
