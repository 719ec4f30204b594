/*
 * Inflates activity_main without a parent and looks up the ad frame, ad layout, tab bar and view
 * pager by id, keeping them as fields for the main screen.
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.garteno.heartrate.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Holds the views of activity_main that the main screen binds.
 */
public final class MainBinding {
    public final DrawerLayout rootView;
    public final FrameLayout adFrame;
    public final LinearLayout adLayout;
    public final TabLayout tabLayout;
    public final ViewPager viewPager;

    /**
     * findViewById returns null for an id the layout lacks, and such a field is simply left null
     * here.
     */
    public MainBinding(DrawerLayout rootView) {
        this.rootView = rootView;
        this.adFrame = rootView.findViewById(R.id.ad_frame);
        this.adLayout = rootView.findViewById(R.id.ad_layout);
        this.tabLayout = rootView.findViewById(R.id.tab_layout);
        this.viewPager = rootView.findViewById(R.id.view_pager);
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        // The cast requires the layout root to be a DrawerLayout; with a null parent the root is
        // not attached and its layout params from XML are not applied.
        return new MainBinding((DrawerLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
