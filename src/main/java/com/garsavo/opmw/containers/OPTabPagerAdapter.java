/*
 * Supplies pages to a ViewPager2, one per TabInfo in the order addTab was called, with
 * getItemCount equal to that list's size. createFragment builds each page from the tab's class
 * name and hands it the tab's Bundle with "position" added. getActiveFragment asks the
 * FragmentManager for an existing page by the tag "f" plus the item id.
 */
package com.garsavo.opmw.containers;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class OPTabPagerAdapter extends FragmentStateAdapter {

    private static final String LOG_TAG = "OPTabPagerAdapter";
    private static final boolean DBG = false;

    private final FragmentActivity activity;
    private final FragmentManager mFM;

    // Public and mutable; an entry's index here is its page position.
    public final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

    private ViewPager2 mViewPager;

    public static final class TabInfo {

        private final String tag;
        public final String title;
        private final Class<?> tabClass;

        private final Bundle args;

        public TabInfo(String _tag, String _title, Class<?> _tabClass, Bundle _args) {
            tag = _tag;
            title = _title;
            tabClass = _tabClass;
            args = _args;
        }

        public static Bundle getArgs(TabInfo info) {
            return info.args;
        }

        public static Class getTabClass(TabInfo info) {
            return info.tabClass;
        }

    }

    public OPTabPagerAdapter(FragmentManager fm, FragmentActivity activity, ViewPager2 viewPager) {
        super(fm, activity.getLifecycle());
        mViewPager = viewPager;
        mFM = fm;
        this.activity = activity;
    }

    public void addTab(String tag, Class<?> clss, Bundle args, String title) {
        TabInfo info = new TabInfo(tag, title, clss, args);
        mTabs.add(info);
    }

    public Fragment getActiveFragment(ViewPager2 container, int position) {
        // With the default getItemId this is the position, e.g. "f2" for the third tab; the result
        // is null when no fragment has that tag.
        String name = "f" + getItemId(position);
        return mFM.findFragmentByTag(name);
    }

    @Override
    public Fragment createFragment(int position) {
        TabInfo info = mTabs.get(position);

        // The tab's own Bundle is changed in place and reused each time this page is recreated; a
        // tab added with null args gets no arguments.
        if (null != TabInfo.getArgs(info)) TabInfo.getArgs(info).putInt("position", position);

        // Instantiation by class name needs a public no-argument constructor on the tab class.
        Fragment frag = Fragment.instantiate(
                activity,
                TabInfo.getTabClass(info).getName(),
                TabInfo.getArgs(info));

        frag.setArguments(TabInfo.getArgs(info));
        return frag;
    }

    @Override
    public int getItemCount() {
        return mTabs.size();
    }

}
