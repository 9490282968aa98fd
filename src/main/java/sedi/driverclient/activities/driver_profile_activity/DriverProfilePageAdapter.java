/*
 * Keeps parallel lists of fragments and titles, filled by addPage, so index i in one list matches
 * index i in the other; the pager reads the count, the items and the tab titles from them.
 */
package sedi.driverclient.activities.driver_profile_activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DriverProfilePageAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragments = new ArrayList<>();

    private List<String> mTitles = new ArrayList<>();

    public DriverProfilePageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Adds to both lists together to keep them the same length; no notifyDataSetChanged is called,
     * so pages belong before the adapter is set on a pager.
     */
    public void addPage(String title, Fragment fragment) {
        mFragments.add(fragment);
        mTitles.add(title);
    }

    @Override
    public Fragment getItem(int position) {return (mFragments.get(position));}

    @Override
    public CharSequence getPageTitle(int position) {
        return (mTitles.get(position));
    }

    @Override
    public int getCount() {
        return (mFragments.size());
    }
}
