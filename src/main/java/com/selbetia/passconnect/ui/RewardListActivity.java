/*
 * Supplies the REWARD pass type, title and rewards footer to the shared pass list screen through
 * overrides of the base list activity.
 */
package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.constants.PMTypes;

/**
 * Pass list for rewards: sets the rewards title, a rewards footer and REWARD for getPassType.
 */
public class RewardListActivity extends BasePassListActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.title_rewards);
  }

  @Override
  protected PMTypes.PassType getPassType() {
    return PMTypes.PassType.REWARD;
  }

  @Override
  protected View createFooterView(ListView list) {
    // Inflated with the list as parent but not attached, so the footer gets the list's layout
    // parameters while attaching stays with the caller.
    TextView view = (TextView)LayoutInflater.from(this).inflate(R.layout.common_list_footer, list, false);
    view.setText(R.string.reward_list_footer);
    view.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_rewards, 0, 0);
    return view;
  }
}
