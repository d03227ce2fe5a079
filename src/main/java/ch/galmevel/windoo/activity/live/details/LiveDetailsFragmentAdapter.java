/*
 * Supplies the detail pages to the pager. Page titles and the page count follow the dongle's
 * capabilities when the adapter is built, while each page's fragment is chosen by its position
 * alone.
 */
package ch.galmevel.windoo.activity.live.details;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.utils.WindooDongleManager;

import java.util.ArrayList;

/**
 * Live measures details adapter
 *
 */
class LiveDetailsFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Titles in page order; their number is the page count. The list is filled only in the
     * constructor, so later capability changes are not picked up.
     */
    private ArrayList<String> content = new ArrayList<String>();
    private int mCount;

    public LiveDetailsFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        WindooDongleManager dongleManager = WindooDongleManager.getInstance();
        // Basic capability adds two pages together, wind and temperature; humidity and pressure
        // add one page each, for up to four titles.
        if (dongleManager.isBasicMeasureCapable()) {
            content.add(context.getString(R.string.wind));
            content.add(context.getString(R.string.temperature));
        }
        if (dongleManager.isHumidityMeasureCapable()) {
            content.add(context.getString(R.string.humidity));
        }
        if (dongleManager.isPressureMeasureCapable()) {
            content.add(context.getString(R.string.pressure));
        }
        mCount = content.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 map to wind, temperature, humidity and pressure; any other position
        // falls back to a wind fragment.
        Fragment fragment = (position == 0)? new LiveDetailsWindFragment() :
                                            (position == 1)? new LiveDetailsTemperatureFragment() :
                                                             (position == 2)? new LiveDetailsHumidityFragment() :
                                                                              (position == 3)? new LiveDetailsPressureFragment() :
                                                                                              new LiveDetailsWindFragment();
        return fragment;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps the index inside the list; for example, position 5 with four titles
        // returns title 1.
        return content.get(position % content.size());
    }
}
