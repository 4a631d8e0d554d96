package org.norrilio.android.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

class TabPagerAdapter  extends FragmentStateAdapter {
  /**
   * These two lists are kept parallel, one entry per tab, and only addTab appends to them.
   */
  private final List<Fragment> fragments = new ArrayList<>();
  private final List<String> titles = new ArrayList<>();
  private final FragmentManager fragmentManager;
  
  public TabPagerAdapter(FragmentActivity activity) {
    super(activity);
    fragmentManager = activity.getSupportFragmentManager();
  }

  /**
   * Returns the tab's fragment: the given one, or after a recreation the one the fragment manager
   * restored under this adapter's tag "f" + position, which the pager shows instead.
   */
  public Fragment addTab(Fragment fragment, String tabTitle) {
    Fragment restored = fragmentManager.findFragmentByTag("f" + fragments.size());
    if (restored != null) fragment = restored;
    fragments.add(fragment);
    titles.add(tabTitle);
    return fragment;
  }

  public String getTabTitle( int position ) {
    String title = null;
    if (position >= 0 && position < titles.size()) title = titles.get(position);
    // A missing title falls back, e.g. position 4 gives "Tab 4".
    return (title!=null)?title:("Tab " + position);
  }

  @Override
  public Fragment createFragment(int position) {
    // Returns the stored instance, so the activity's fragment fields are the ones shown. Throws
    // for a position outside the list.
    return fragments.get(position);
  }


  @Override
  public int getItemCount() {
    return fragments.size();
  }
}
