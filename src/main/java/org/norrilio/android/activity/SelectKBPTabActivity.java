/*
 * Lets the user pick a KBP from three tabs (browse, recent and search) hosted in a ViewPager2 with
 * a TabLayout for the labels. The launching intent's selection_group is handed to all three
 * fragments. A fragment ends the pick by calling finishWithSelection, which returns the id as the
 * kbpuuid extra with RESULT_OK. Back and Up first give the browse tab a chance to step back.
 */
package org.norrilio.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.norrilio.android.R;
import org.norrilio.android.assetui.RecentKbpFragment;
import org.norrilio.android.assetui.SearchKbpFragment;
import org.norrilio.android.assetui.SelectKbpFragment;

public class SelectKBPTabActivity extends AppCompatActivity {
  ViewPager2 pager;
      
  SelectKbpFragment browseFragment;
  RecentKbpFragment recentFragment;
  SearchKbpFragment searchFragment;
    
  /**
   * Read from the launching intent's extras, and stays 0 when there are none or the key is absent,
   * since Bundle.getInt defaults to 0.
   */
  private int selectionGroup = 0;

  //Returns the chosen KBP id to the caller and closes this activity
  public void finishWithSelection( int uuid ) {
    Intent result = new Intent();
    result.putExtra( "kbpuuid", uuid );
    // When this activity runs embedded in a parent activity, the result is set on the parent so
    // the original caller receives it.
    Activity parent = getParent();
    if ( parent != null ) {
      parent.setResult( Activity.RESULT_OK, result );
    } else {
      setResult( Activity.RESULT_OK, result );
    }
    finish();
  }
    
  @Override
  public void onBackPressed() {
    int currentPosition = pager.getCurrentItem();
    // Only on the browse tab (position 0) does Back go to the fragment first; if goBack returns
    // true the press is consumed, otherwise the activity closes as usual.
    if (currentPosition == 0 && browseFragment.goBack()) {
      return;    
    } else {
      super.onBackPressed();   
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tab_activity);
    
    Bundle extras = getIntent().getExtras();
    if ( extras != null ) {
      selectionGroup = extras.getInt("selection_group");
    }

    androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);  
      actionBar.setTitle(R.string.selectkbp_title);
    }
    
    pager = (ViewPager2) findViewById(R.id.viewpager);
    TabPagerAdapter adapter = new TabPagerAdapter(this);
    
    // One bundle is shared by all three fragments, so each sees the same selection_group.
    Bundle arguments = new Bundle();
    arguments.putInt( "selection_group", selectionGroup );

    browseFragment = new SelectKbpFragment();
    browseFragment.setArguments(arguments);
    recentFragment = new RecentKbpFragment();
    recentFragment.setArguments( arguments );
    
    searchFragment = new SearchKbpFragment();
    searchFragment.setArguments( arguments );
    
    // Keep the returned fragment: after a recreation the adapter hands back the instance the
    // fragment manager restored, and the fields must point at the one the pager shows.
    browseFragment = (SelectKbpFragment) adapter.addTab(browseFragment, getResources().getString(R.string.selectkbp_tab_browse_title));
    recentFragment = (RecentKbpFragment) adapter.addTab(recentFragment, getResources().getString(R.string.selectkbp_tab_recent_title));
    searchFragment = (SearchKbpFragment) adapter.addTab(searchFragment, getResources().getString(R.string.selectkbp_tab_search_title));
    pager.setAdapter(adapter );

    // With three pages, a limit of 3 keeps every tab's fragment alive while another tab is shown.
    pager.setOffscreenPageLimit(3);

    TabConfigurator configurator = new TabConfigurator(adapter);
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
    tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#ffffff"));
    (new com.google.android.material.tabs.TabLayoutMediator(tabLayout, pager, configurator)).attach();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    // Up in the action bar behaves exactly like Back, including the browse-tab step back.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

}
