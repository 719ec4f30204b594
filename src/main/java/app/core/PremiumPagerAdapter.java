/*
 * Feeds a ViewPager one ImageView per entry of pages, made when the pager asks for a position and
 * removed when it drops it. The view itself serves as the page's key.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages of the premium dialog: one image per drawable id, in order.
 */
public class PremiumPagerAdapter extends PagerAdapter {
    public final Context context;
    /**
     * A raw list whose elements must be Integer drawable ids, since instantiateItem casts each one
     * to int and throws otherwise.
     */
    public final List pages;

    public PremiumPagerAdapter(Context context, List pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.setImageResource((int) pages.get(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
