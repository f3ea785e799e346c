/*
 * Holds two fragments built once from the session state: the plan fragment for the state's
 * training plan day at position 0 and the map fragment for its start location at position 1. The
 * two accessors cast those fixed indexes, so the array order must stay as it is built.
 */
package hu.meldalio.futotars.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import hu.meldalio.futotars.collection.model.workout.session.SessionState;
import hu.meldalio.futotars.fragments.SessionMapFragment;
import hu.meldalio.futotars.fragments.SessionPlanFragment;

public class SessionPagerAdapter extends FragmentPagerAdapter {
    /**
     * Fixed at construction, so getItem always returns these same instances.
     */
    Fragment[] fragments;

    public SessionPagerAdapter(FragmentManager fm, SessionState plan) {
        super(fm);
        fragments = new Fragment[]{
            SessionPlanFragment.newInstance(plan.getTrainingPlanDayId()),
            SessionMapFragment.newInstance(plan.getStartLocation())
        };
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    public SessionMapFragment getStatsFragment() {
        return ((SessionMapFragment) fragments[1]);
    }

    public SessionPlanFragment getMapFragment() {
        return ((SessionPlanFragment) fragments[0]);
    }
}
