/*
 * Shows a tabbed info screen whose ActionBar tabs and ViewPager pages from TabsPagerAdapter stay
 * in step both ways: choosing a tab moves the pager, and a swipe selects the tab. An intent extra
 * can open the second tab, the back button returns RESULT_OK with a Status flag, and a banner ad
 * is loaded.
 */
package com.normelin.apps.brainwavetherapy;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class Info extends Activity implements ActionBar.TabListener {

    private ViewPager viewPager;
    private TabsPagerAdapter pagerAdapter;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);

        setContentView(R.layout.activity_info);
        viewPager = (ViewPager) findViewById(R.id.pager);

        actionBar = getActionBar();
        pagerAdapter = new TabsPagerAdapter(getFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // One tab per title in the adapter's order, so tab position i maps to pager page i.
        for (String tabName : TabsPagerAdapter.getTitles()) {
            ActionBar.Tab tab = actionBar.newTab().setText(tabName).setTabListener(this);
            actionBar.addTab(tab);
        }

        // A swipe selects the matching tab; onTabSelected then sets the pager to the page it
        // already shows.
        viewPager.setOnPageChangeListener(
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public final void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        );

        // getInt returns 0 when "status" is absent, so only an explicit 1 opens the second tab;
        // selecting it fires onTabSelected, which moves the pager to page 1.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int status = extras.getInt("status");
            if (status == 1) {
                actionBar.setSelectedNavigationItem(1);
            }
        }

        final Button backButton =  (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultData = new Intent();
                // The caller receives RESULT_OK and a boolean Status of true in the result intent.
                resultData.putExtra("Status", true);
                setResult(Activity.RESULT_OK, resultData);
                finish();
            }
        });
        // MobileAds is initialized with the id from R.string.admob_add_id before the banner's
        // request is built and loaded.
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.admob_add_id));
        AdView mAdView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
