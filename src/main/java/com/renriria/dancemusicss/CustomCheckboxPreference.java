/*
 * A checkbox preference that binds its row as usual, then lets the title wrap onto several lines
 * instead of being held to a single line.
 */
package com.renriria.dancemusicss;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, 
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Required constructor for inflation from XML
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The standard binding runs first, so the title view is already filled in before its line
        // mode is changed here.
        super.onBindViewHolder(holder);

        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A row layout without a view of this id returns null, and the title is then left as
        // bound.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
