/*
 * Robolectric tests for two UI pieces: how ColumnGridLayoutManager settles its column count from
 * the width it is laid out at and the screen's orientation, and how CustomCheckboxPreference
 * changes its title view when bound. layOutGrid gives both grid tests the same setup: a real
 * activity window, a RecyclerView twice the screen's width and a main looper idled until layout
 * has run. The preference test inflates a holder through PreferenceGroupAdapter, as a settings
 * list would, and compares the title before and after binding.
 */
package com.renriria.dancemusicss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A grid of three columns, twice as wide as the screen, laid out in a window.
     */
    private static ColumnGridLayoutManager layOutGrid() {
        // setup() takes the activity through create, start and resume, so it has a window that
        // views can be attached to and laid out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        // The doubled width is what the landscape test's numbers rest on, and it is also given in
        // portrait to show the width alone doesn't change the count there.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(
                2 * ScreenUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Measure and layout run as messages on the main looper, so the RecyclerView has no width
        // until it is idled; the assertion after this makes sure the grid saw the intended width
        // before a test reads its span count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2 * ScreenUtils.getScreenWidth(activity), recyclerView.getWidth());
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheGridPicksTheColumnsNearestTheScreensColumnWidth() {
        // Twice the screen's width split into six columns gives the width of three on the screen.
        assertEquals(6, layOutGrid().getSpanCount());
    }

    @Test
    public void inPortraitTheGridKeepsItsColumns() {
        // With the default portrait configuration the count stays at the 3 passed to the
        // constructor, even at twice the screen's width.
        assertEquals(3, layOutGrid().getSpanCount());
    }

    @Test
    public void theCheckboxPreferenceShowsItsTitleOnSeveralLines() {
        // Preference layouts take their attributes from the preference theme, so the application
        // context is wrapped in PreferenceThemeOverlay before anything is inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "Keep downloaded tracks").build());
        // The preference must sit in a screen so that the adapter has it at position 0.
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        screen.addPreference(preference);

        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The holder comes straight from the inflated layout, so the title starts single-line, and
        // any change seen after binding comes from binding alone.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());
        // Binding hands the holder to the preference; the checks below show that it set the title
        // text and lifted the single-line limit.
        adapter.onBindViewHolder(holder, 0);

        assertEquals("Keep downloaded tracks", title.getText().toString());
        assertFalse(title.isSingleLine());
    }
}
