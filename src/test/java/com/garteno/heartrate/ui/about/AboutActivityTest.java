/*
 * Opens the about screen from the main screen's drawer menu. It checks the toolbar title, that the
 * support action bar is that toolbar with the up arrow shown, and the version text. It then checks
 * that the home/up item finishes the activity.
 */
package com.garteno.heartrate.ui.about;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.main.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import launch.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void drawerAboutShowsTitleAndVersionAndUpCloses() {
        MainActivity main = PhoneHost.startMain().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // The menu action only records the start intent, so the activity is built and set up from
        // it here.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals(about.getString(R.string.about_name), about.toolbar.getTitle());
        // assertSame checks both titles are the same object, showing the toolbar serves as the
        // support action bar.
        assertSame(about.getSupportActionBar().getTitle(), about.toolbar.getTitle());
        // The mask keeps only the up flag; a nonzero result means the up arrow is on.
        assertNotEquals(0, about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("2.9.3 - 232450210", about.versionInfoView.getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
