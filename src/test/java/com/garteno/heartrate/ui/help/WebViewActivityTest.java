/*
 * Drives the drawer of a started main screen to open its web page screens, then checks each page's
 * title and the address it loaded. open taps a drawer item and builds the page activity from the
 * intent the main screen queued. loadedUrl reads the last URL that Robolectric's shadow recorded
 * on the page's web view.
 */
package com.garteno.heartrate.ui.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.garteno.heartrate.R;
import com.garteno.heartrate.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import launch.PhoneHost;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The main screen must already be set up so its drawer menu exists. The tap must come first,
     * because getNextStartedActivity only returns the intent that this tap queued, and null if the
     * item started nothing.
     */
    static WebViewActivity open(MainActivity main, int drawerItem) {
        main.navigationView.getMenu().performIdentifierAction(drawerItem, 0);
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static String loadedUrl(WebViewActivity page) {
        // Assumes the web view is the first child of the content frame; any other first child
        // makes the cast throw ClassCastException.
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void showsThePageOfTheDrawerItemUnderItsTitle() {
        MainActivity main = PhoneHost.startMain().get();
        WebViewActivity privacy = open(main, R.id.nav_privacy);
        assertEquals(main.getString(R.string.privacy), privacy.getTitle());
        assertEquals("https://app.example/privacy.html", loadedUrl(privacy));

        WebViewActivity guide = open(main, R.id.nav_user_guide);
        assertEquals(main.getString(R.string.nav_user_guide), guide.getTitle());
        assertEquals(WebViewActivity.USER_GUIDE_URL, loadedUrl(guide));
    }
}
