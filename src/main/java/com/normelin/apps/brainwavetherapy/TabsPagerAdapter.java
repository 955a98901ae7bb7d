package com.normelin.apps.brainwavetherapy;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

/**
 * Supplies the four tab fragments; the position in getItem() must match the index of its title.
 */
public final class TabsPagerAdapter
        extends FragmentPagerAdapter
{
    public static String[] titles = { "Privacy Policy", "General Info", "Wave Generator", "Wave Info" };

    public TabsPagerAdapter(FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    public static String[] getTitles()
    {
        return titles;
    }

    /**
     * Returns a new fragment on each call, and null for any position outside 0 to 3.
     */
    public final Fragment getItem(int position)
    {
        switch (position)
        {
            default:
                return null;
            case 0:
                return new PrivacyPolicyFragment();
            case 1:
                return new GeneralInfoFragment();
            case 2:
                return new GeneratorInfoFragment();
            case 3:
                return new BinauralInfoFragment();
        }
    }

    /**
     * The count comes from titles, so a title added without a case in getItem() yields a null
     * fragment.
     */
    public final int getCount()
    {
        return titles.length;
    }
}
