package id.jl.android.ongkirresi;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Supplies the three tab pages. The caller chooses both the titles and the page count.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created

    // Build a Constructor and assign the passed Values to appropriate values in the class
    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;

    }

    //This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {

        // Positions 0 and 1 get fixed tabs, and every position from 2 up gets a new TrackTab. A
        // count above 3 therefore repeats the track tab.
        if(position == 0) {
            LocalTab localTab = new LocalTab();
            return localTab;

        } else if (position == 1) {
            InternationalTab internationalTab = new InternationalTab();
            return internationalTab;
        } else {
            TrackTab trackTab = new TrackTab();
            return trackTab;
        }

    }

    // This method return the titles for the Tabs in the Tab Strip
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles must hold at least NumbOfTabs entries, or this throws
        // ArrayIndexOutOfBoundsException.
        return Titles[position];
    }

    // This method return the Number of tabs for the tabs Strip
    @Override
    public int getCount() {
        // The pager uses this value as given. It is not checked against Titles or against the
        // three page kinds in getItem.
        return NumbOfTabs;
    }
}
