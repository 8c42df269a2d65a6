/*
 * Shows a two-page swipeable screen whose pages are a monthly and a yearly statistics fragment,
 * with a row of tab views that jump to a page and mark which one is selected. onCreateView
 * inflates the layout, rebuilds the page list, and wires each even-indexed child of the tabs row
 * to the page at half its index. It then attaches the adapter and the page listener. Both inner
 * classes read the shared listFragment and tabs fields, so those fields must be filled before the
 * pager is given them.
 */
package com.elratia.android.taxi.driver.wallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratia.android.taxi.driver.ActivityMain;
import com.elratia.android.taxi.driver.R;

import java.util.ArrayList;

public class IncomeStatics extends Fragment{

    private ActivityMain activity;

    /**
     * Backing list for the adapter: the list index is the pager position, so index 0 is the
     * monthly page and index 1 is the yearly page.
     */
    private ArrayList<Fragment> listFragment = new ArrayList<>();

    private MonthlyStatics mMonthlyStatics;
    private YearlyStatics mYearlyStatics;

    protected ViewPager mPager;
    protected LinearLayout tabs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be an ActivityMain; any other host throws
        // ClassCastException here.
        activity = (ActivityMain)getActivity();


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wallet_income_statics, container, false);

        mPager = (ViewPager)layout.findViewById(R.id.viewpager);

        // Fresh page instances are made each time the view is built, and the list holds them for
        // the adapter.
        mMonthlyStatics = new MonthlyStatics();
        mYearlyStatics = new YearlyStatics();
        // 视图可能重建，先清掉上次加入的两页
        listFragment.clear();
        listFragment.add(mMonthlyStatics);
        listFragment.add(mYearlyStatics);


        tabs = (LinearLayout)layout.findViewById(R.id.tabs);
        // tabs sit at even child positions, separated by dividers
        for (int i=0; i<tabs.getChildCount(); i++) {
            if(i%2==0){
                // Child i maps to page i/2, so child 0 opens page 0 and child 2 opens page 1; odd
                // children get no listener.
                final int currentItem = i/2;
                tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(currentItem);
                    }
                });
            }
        }

        // The child fragment manager is used because the pages are nested inside this fragment.
        mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());


        return layout;
    }




    public class MyViewPagerAdapter extends FragmentPagerAdapter{

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return listFragment.get(position);
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Keeps the library default, which reports every existing page as unchanged, so a
            // data-set change does not recreate the pages.
            return super.getItemPosition(object);
        }
    }

    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Only even children are touched: the child at position*2 turns green and every other
            // even child turns grey. For example, position 1 makes child 2 green and child 0 grey.
            for(int i=0; i<tabs.getChildCount(); i++){
                if(position*2==i){
                    // The selected tab child must be a TextView, or this cast fails.
                    TextView tvTab = (TextView) tabs.getChildAt(position*2);
                    tvTab.setBackgroundColor(getResources().getColor(R.color.tab_bg_green));
                }else if(i%2==0){
                    tabs.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tab_bg_grey));
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }



    private void log(String s) {
        Log.d(getClass().getSimpleName(),s);
    }
}
