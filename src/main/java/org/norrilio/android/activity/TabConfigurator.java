/*
 * Labels each tab for a TabLayoutMediator with the adapter's title at that position, which falls
 * back to "Tab N" for unknown positions.
 */
package org.norrilio.android.activity;

import com.google.android.material.tabs.TabLayout;

class TabConfigurator implements com.google.android.material.tabs.TabLayoutMediator.TabConfigurationStrategy {
  TabPagerAdapter adapter;
 
  TabConfigurator(TabPagerAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onConfigureTab(TabLayout.Tab tab, int position) {
    tab.setText(adapter.getTabTitle(position));
  }
}
