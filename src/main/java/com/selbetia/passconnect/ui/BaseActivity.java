/*
 * Provides the shared base for the app's screens. It tints the status bar, keeps one headless
 * worker fragment per activity and, when the layout contains a drawer, fills a navigation list
 * whose entries depend on the build type and on resource flags. In onStart it requests favorites,
 * passes and messages for the current agency whenever the application-wide cache for that data is
 * null, and clears all three caches when the user is signed out. Listeners created in onPostCreate
 * turn loaded data into counts and a message preview on drawer items; they are attached in
 * onResume and detached in onPause. Taps on in-app drawer entries are parked in pendingItem and
 * started only after the drawer has finished closing.
 */
package com.selbetia.passconnect.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetFavoriteAccountIdsCallback;
import com.selbetia.passconnect.api.callbacks.GetMessagesCallback;
import com.selbetia.passconnect.api.callbacks.GetPassesCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.toolkit.utils.iM3VersionHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Drawer setup happens in onPostCreate and relies on findViewById, so it depends on the subclass
 * having set its content view during onCreate.
 */
public abstract class BaseActivity extends ActionBarActivity {
  /**
   * Stays null on screens without a drawer; onConfigurationChanged and onOptionsItemSelected check
   * for that before using it.
   */
  private ActionBarDrawerToggle drawerToggle;
  DrawerLayout drawerLayout;
  DrawerArrayAdapter drawerAdapter;
  /**
   * Entry to start once the drawer has closed. It is cleared when the drawer opens and when the
   * tapped entry targets the current activity.
   */
  DrawerItem pendingItem;
  /**
   * Last observed drawer visibility, flipped in onDrawerSlide and read by onPrepareOptionsMenu to
   * hide the action items.
   */
  boolean drawerOpen;
  protected WorkerFragment workerFragment;
  /**
   * Kept as fields because the listeners update their counts later. loyaltyItem and rewardItem
   * stay null when the build does not add them, so every use checks for null first.
   */
  DrawerItem loyaltyItem, rewardItem, favoritesItem, messagesItem;
  /**
   * Built once in the static block and shared by all instances; used to stamp the message preview
   * in the drawer.
   */
  private static final DateFormat dateFormat;
  private static final DateFormat timeFormat;

  private MainApplication.OnConsumerPassesLoadedListener passesListener;
  private MainApplication.OnFavoritesLoadedListener favoritesListener;
  private MainApplication.OnMessagesLoadedListener messagesListener;

  static {
    // Takes the locale's short date pattern and strips the year together with at most one
    // separator on each side, so a pattern such as "M/d/yy" becomes "M/d" (the regex consumes
    // "/yy").
    final String pattern = ((SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT)).toLocalizedPattern().replaceAll("\\W?[Yy]+\\W?", "");
    dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
    timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tintStatusBar();

    // obtain a reference for the worker fragment and add it to the activity if needed
    workerFragment = (WorkerFragment)getFragmentManager().findFragmentByTag("worker_fragment");
    if(workerFragment == null) {
      workerFragment = WorkerFragment.newInstance();
      getFragmentManager()
          .beginTransaction()
          .add(
            workerFragment,
            "worker_fragment"
          )
          .commit();
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void tintStatusBar() {
    // setStatusBarColor exists only from Lollipop on; on older releases the status bar keeps its
    // default colour.
    if(iM3VersionHelper.isAtLeastApiLevel(Build.VERSION_CODES.LOLLIPOP)) {
      final float[] hsv = new float[3];
      Color.colorToHSV(getResources().getColor(R.color.brand), hsv);
      // Keeps hue and saturation and scales the brightness to 65%, so a brand colour with value
      // 1.0 gives a status bar at 0.65.
      hsv[2] = hsv[2] * 0.65f;
      final int color = Color.HSVToColor(hsv);
      // The window has to draw its system bar backgrounds for the status bar colour to take
      // effect.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      getWindow().setStatusBarColor(color);
    }
  }

  @Override
  protected void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // retrieve handles to the drawer layout and action bar
    drawerLayout = (DrawerLayout) findViewById(R.id.layout_drawer);
    final ActionBar supportActionBar = getSupportActionBar();
    supportActionBar.setDisplayShowTitleEnabled(true);
    supportActionBar.setDisplayUseLogoEnabled(false);

    // do we have a left drawer on this screen?
    if(drawerLayout == null) {

      // no, hide the drawer toggle button
      supportActionBar.setDisplayShowHomeEnabled(false);

    } else {

      // yes, show the drawer toggle button and initialize the drawer toggle
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_closed) {

        @Override
        public void onDrawerOpened(final View drawerView) {
          super.onDrawerOpened(drawerView);
          // onDrawerClosed does not clear pendingItem. Resetting it here stops a later
          // open-and-close without a tap from launching the previous selection again.
          pendingItem = null;
        }

        @Override
        public void onDrawerClosed(final View drawerView) {
          super.onDrawerClosed(drawerView);
          if(pendingItem != null) {
            // The intents of activity entries carry REORDER_TO_FRONT, so an existing instance of
            // the target is brought forward instead of stacking a new one.
            startActivity(pendingItem.intent);
          }
        }

        @Override
        public void onDrawerSlide(final View drawerView, final float slideOffset) {
          super.onDrawerSlide(drawerView, slideOffset);
          // Slide callbacks fire many times per gesture; the flag flips and the menu is
          // invalidated only when visibility actually changes.
          if(drawerOpen != drawerLayout.isDrawerVisible(drawerView)) {
            drawerOpen = !drawerOpen;
            invalidateOptionsMenu();
          }
        }

      };
      drawerLayout.setDrawerListener(drawerToggle);
      drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
      // A transparent scrim leaves the content beside an open drawer undimmed.
      drawerLayout.setScrimColor(Color.TRANSPARENT);

      // initialize the drawer menu items
      drawerAdapter = new DrawerArrayAdapter(this);
      // Always created, even when signed out, so that messagesListener can insert it at the top
      // later. It is the only entry built with the highlighted flag.
      messagesItem = new DrawerItem(this, R.drawable.menu_messages, getString(R.string.title_messages), MessagesActivity.class, true);
      if(PassMarketConsumerAPI.isAuthenticated()) {
        drawerAdapter.add(messagesItem);
      }
      drawerAdapter.add(new DrawerItem(this, R.drawable.menu_find, getString(R.string.title_find), SearchActivity.class));
      // Entry order follows the order of these add calls; the checks below pick entries by build
      // type and boolean resources.
      if(BuildConfig.APP_TYPE == AppType.WALLET)
        drawerAdapter.add(new DrawerItem(this, R.drawable.menu_wallet, getString(R.string.title_wallet), WalletListActivity.class));
      // Loyalty builds open LoyaltyActivity. Wallet builds, and other types with loyalty_enabled,
      // get the list screen held in loyaltyItem, which receives a count.
      if(BuildConfig.APP_TYPE == AppType.LOYALTY)
        drawerAdapter.add(new DrawerItem(this, R.drawable.menu_loyalty, getString(R.string.title_loyalty), LoyaltyActivity.class));
      else if(BuildConfig.APP_TYPE == AppType.WALLET || getResources().getBoolean(R.bool.loyalty_enabled)) {
        loyaltyItem = new DrawerItem(this, R.drawable.menu_loyalty, getString(R.string.title_loyalty), LoyaltyListActivity.class);
        drawerAdapter.add(loyaltyItem);
      }
      // Rewards show for every non-coupon build; coupon builds show them only when loyalty_enabled
      // is true.
      if(BuildConfig.APP_TYPE != AppType.COUPON || getResources().getBoolean(R.bool.loyalty_enabled)) {
        rewardItem = new DrawerItem(this, R.drawable.menu_rewards, getString(R.string.title_rewards), RewardListActivity.class);
        drawerAdapter.add(rewardItem);
      }
      if(getResources().getBoolean(R.bool.gift_enabled)) {
        drawerAdapter.add(new DrawerItem(this, R.drawable.menu_gift, getString(R.string.title_gift_cards), GiftListActivity.class));
      }
      favoritesItem = new DrawerItem(this, R.drawable.menu_favorites, getString(R.string.title_favorites), FavoritesActivity.class);
      drawerAdapter.add(favoritesItem);
      drawerAdapter.add(new DrawerItem(this, R.drawable.menu_profile, getString(R.string.title_profile), ProfileEditActivity.class));
      if(BuildConfig.APP_TYPE == AppType.LOYALTY && getResources().getBoolean(R.bool.refer_enabled)) {
        drawerAdapter.add(new DrawerItem(this, R.drawable.menu_refer, getString(R.string.title_refer), ReferActivity.class));
      }
      // The markets entry appears only if at least one market area name is configured.
      final String[] regions = getResources().getStringArray(R.array.market_area_names);
      if (regions.length > 0) {
        final Intent marketsIntent = new Intent(this, SearchActivity.class);
        marketsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        marketsIntent.putExtra("center_of_market", true);
        // The plural form of the title follows the number of regions, e.g. one region selects the
        // singular string.
        drawerAdapter.add(new DrawerItem(R.drawable.menu_markets, getResources().getQuantityString(R.plurals.drawer_markets, regions.length), marketsIntent));
      }

      // The title, URL and icon arrays are read by the same index. The loop runs over the titles,
      // so the URL array must be at least as long.
      final String[] navTitles = getResources().getStringArray(R.array.nav_link_titles);
      final String[] navUrls = getResources().getStringArray(R.array.nav_link_urls);
      final TypedArray navIcons = getResources().obtainTypedArray(R.array.nav_link_icons);

      for(int i = 0; i < navTitles.length; i++) {
        // A missing icon resolves to 0, which getView treats as "no icon" and hides.
        drawerAdapter.add(new DrawerItem(navIcons.getResourceId(i, 0), navTitles[i], navUrls[i]));
      }
      // Releases the TypedArray once all resource ids have been read.
      navIcons.recycle();

      if(BuildConfig.APP_TYPE != AppType.WALLET) {
        drawerAdapter.add(new DrawerItem(this, R.drawable.menu_about, getString(R.string.title_about), AboutActivity.class));
      }

      drawerAdapter.add(new DrawerItem(this, R.drawable.menu_tutorial, getString(R.string.title_tutorial), TutorialActivity.class));
      final ImageView drawerFooter = (ImageView)findViewById(R.id.img_drawer_footer);
      drawerFooter.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if(event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView)v).setImageResource(R.drawable.drawer_footer_background_pressed);
          } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView)v).setImageResource(R.drawable.drawer_footer_background);
          }
          // The footer is not clickable: the touch is consumed, so that its release or cancel
          // comes here too. This listener only swaps the pressed artwork.
          return true;
        }
      });

      final ListView drawerList = (ListView)findViewById(R.id.list_drawer);
      drawerList.setAdapter(drawerAdapter);
      drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
          // getItemAtPosition goes through the adapter's getItem, so the position is mapped
          // through getVisibleItem.
          final DrawerItem item = (DrawerItem)parent.getItemAtPosition(position);
          if(item.external) {

            // the item defines an external intent, launch it right away
            startActivity(item.intent);

            // close the drawer
            drawerLayout.closeDrawer(Gravity.START);

          } else {

            // is the target activity the same as this activity?
            if(BaseActivity.this.getClass().equals(item.activityClass)) {

              // yes, don't enqueue the drawer item
              pendingItem = null;

            } else {

              // no, enqueue the drawer item
              pendingItem = item;

            }

            // close the drawer; the enqueued item is opened once the drawer has closed
            drawerLayout.closeDrawer(Gravity.START);
          }
        }
      });
      // Aligns the toggle icon with the drawer's current state, which matters when the activity is
      // restored with the drawer open.
      drawerToggle.syncState();
    }

    // initialize the listener to update the loyalty/reward counts in the drawer after an API request
    passesListener = new MainApplication.OnConsumerPassesLoadedListener() {
      @Override
      public void onConsumerPassesLoaded(PMConsumerPass[] passes) {
        // drawerAdapter is null on screens without a drawer; the counts are then ignored.
        if(drawerAdapter != null) {
          int loyaltyCount = 0, rewardCount = 0;
          for(final PMConsumerPass pass : passes) {
            // Only loyalty and reward templates are counted. For example, 3 loyalty, 1 reward and
            // 2 passes of other types give counts of 3 and 1.
            if(pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
              loyaltyCount++;
            } else if(pass.getPassTemplateType() == PMTypes.PassType.REWARD) {
              rewardCount++;
            }
          }
          if(loyaltyItem != null) loyaltyItem.setCount(loyaltyCount);
          if(rewardItem != null) rewardItem.setCount(rewardCount);
          drawerAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onNoConsumerPasses() {
        // No passes is treated as an empty result, so both counts drop to 0 and their badges
        // disappear.
        onConsumerPassesLoaded(new PMConsumerPass[0]);
      }
    };

    // initialize the listener to update the favorites count in the drawer after an API request
    favoritesListener = new MainApplication.OnFavoritesLoadedListener() {
      @Override
      public void onFavoritesLoaded(final String[] accountIds) {
        if(favoritesItem != null) {
          // The badge shows the number of favourite account ids; an empty array hides it.
          favoritesItem.setCount(accountIds.length);
          drawerAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onNoFavorites() {
        onFavoritesLoaded(new String[0]);
      }
    };

    // initialize the listener to update the messages in the drawer after an API request
    messagesListener = new MainApplication.OnMessagesLoadedListener() {
      @Override
      public void onMessagesLoaded(final PMConsumerMessage[] messages) {
        if(messagesItem != null) {
          // The entry is missing when the user was signed out at drawer creation, so it is put
          // back as the first row once messages arrive.
          if(drawerAdapter.getPosition(messagesItem) == -1) {
            drawerAdapter.insert(messagesItem, 0);
          }
          int numUnreadMessages = 0;
          for(final PMConsumerMessage message : messages) {
            // A message with no read timestamp counts as unread; 5 messages with 2 read give a
            // badge of 3.
            if(message.getReadDateTime() == null) {
              numUnreadMessages++;
            }
          }
          messagesItem.setCount(numUnreadMessages);
          if(messages.length > 0) {

            // get the most recent message and display it in the drawer
            messagesItem.setMessage(messages[0]);

          } else {

            // hide the message section
            messagesItem.setMessage(null);

          }
          drawerAdapter.notifyDataSetChanged();
        }
      }

      @Override
      public void onNoMessages() {
        if(messagesItem != null) {
          // Signed-out users lose the messages entry. Signed-in users keep it with a zero count
          // and no preview.
          if(!PassMarketConsumerAPI.isAuthenticated()) {

            // hide the messages entry
            if(drawerAdapter.getPosition(messagesItem) != -1) {
              drawerAdapter.hideItem(messagesItem);
            }

          }
          messagesItem.setCount(0);
          messagesItem.setMessage(null);
          drawerAdapter.notifyDataSetChanged();
        }
      }
    };
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Lets the toggle refresh its drawable after a configuration change; skipped on screens
    // without a drawer.
    if(drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // While the drawer is open every action item is hidden. On screens without a drawer the menu
    // is left unchanged.
    if(drawerLayout != null) {
      for(int i = 0; i < menu.size(); i++) {
        menu.getItem(i).setVisible(!drawerOpen);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // When a drawer exists, the toggle consumes the home tap to open or close it; otherwise home
    // falls through to up navigation below.
    if(drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
      switch(item.getItemId()) {
        case android.R.id.home:
          // The parent comes from the activity's declared parent. REORDER_TO_FRONT brings an
          // existing parent instance forward.
          final Intent upIntent = NavUtils.getParentActivityIntent(this);
          if (upIntent != null) {
            upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(upIntent);
          }
          // The activity finishes even when no parent is declared, so home then acts like going
          // back.
          finish();
          return true;
        default:
          return super.onOptionsItemSelected(item);
      }
    }
    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // is the user authenticated?
    if(PassMarketConsumerAPI.isAuthenticated()) {

      // yes, fetch the user's favorites if needed
      String agencyId;
      // The agency id used for all three requests depends on which server the API is pointed at.
      if(PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION) {
        agencyId = getString(R.string.agency_id_production);
      } else {
        agencyId = getString(R.string.agency_id_stage);
      }
      // Each request is sent only while its cache is null, so screens started later reuse data
      // already loaded.
      if(MainApplication.getInstance().getFavorites() == null) {
        PassMarketConsumerAPI.getFavoriteAccountIds(agencyId, new GetFavoriteAccountIdsCallback() {
          @Override
          public void onCompleted(final String[] accountIds, final HttpStatusCode statusCode) {
            // Success stores the result; 401 or 403 resets the cache to null. Any other status
            // leaves the cache as it was.
            if(statusCode == HttpStatusCode.OK && accountIds != null) {
              MainApplication.getInstance().setFavorites(accountIds);
            } else if(statusCode == HttpStatusCode.UNAUTHORIZED || statusCode == HttpStatusCode.FORBIDDEN) {
              MainApplication.getInstance().setFavorites(null);
            }
            // The adapter may be null on screens without a drawer. This only redraws the rows with
            // the counts the items already hold.
            if (drawerAdapter != null) {
              drawerAdapter.notifyDataSetChanged();
            }
          }
        });
      }

      // fetch the user's passes if needed
      if(MainApplication.getInstance().getConsumerPasses() == null) {
        PassMarketConsumerAPI.getPasses(agencyId, new GetPassesCallback() {
          @Override
          public void onCompleted(final PMConsumerPass[] passes, final HttpStatusCode statusCode) {
            if(statusCode == HttpStatusCode.OK && passes != null) {
              MainApplication.getInstance().setConsumerPasses(passes);
            } else if(statusCode == HttpStatusCode.UNAUTHORIZED || statusCode == HttpStatusCode.FORBIDDEN) {
              MainApplication.getInstance().setConsumerPasses(null);
            }
            if (drawerAdapter != null) {
              drawerAdapter.notifyDataSetChanged();
            }
          }
        });
      }

      // fetch the user's messages if needed
      if(MainApplication.getInstance().getMessages() == null) {
        PassMarketConsumerAPI.getMessages(agencyId, new GetMessagesCallback() {
          @Override
          public void onCompleted(final PMConsumerMessage[] messages, final HttpStatusCode statusCode) {
            if(statusCode == HttpStatusCode.OK && messages != null) {
              MainApplication.getInstance().setMessages(messages);
            } else if(statusCode == HttpStatusCode.UNAUTHORIZED || statusCode == HttpStatusCode.FORBIDDEN) {
              MainApplication.getInstance().setMessages(null);
            }
            if (drawerAdapter != null) {
              drawerAdapter.notifyDataSetChanged();
            }
          }
        });
      }

    } else {

      // no, reset the user's favorites, passes, and messages
      MainApplication.getInstance().setFavorites(null);
      MainApplication.getInstance().setConsumerPasses(null);
      MainApplication.getInstance().setMessages(null);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // add the passes, favorites, and messages listeners
    MainApplication.getInstance().addConsumerPassesListener(passesListener);
    MainApplication.getInstance().addFavoritesListener(favoritesListener);
    MainApplication.getInstance().addMessagesListener(messagesListener);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // remove the passes, favorites, and messages listeners
    MainApplication.getInstance().removeConsumerPassesListener(passesListener);
    MainApplication.getInstance().removeFavoritesListener(favoritesListener);
    MainApplication.getInstance().removeMessagesListener(messagesListener);
  }

  @Override
  public void onBackPressed() {
    // With the drawer open, back closes the drawer instead of leaving the screen.
    if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
    } else {
      super.onBackPressed();
    }
  }

  public DrawerLayout getDrawerLayout() {
    return drawerLayout;
  }

  /**
   * One drawer row. Entries that target an activity record its class, which getView and the click
   * handler compare with the current activity. URL entries are external and start immediately on
   * tap.
   */
  private static class DrawerItem {

    private PMConsumerMessage message;
    private int count;

    public final int iconRes;
    public final String title;
    public final Intent intent;
    public final Class<? extends Activity> activityClass;
    public final boolean external;
    public final boolean highlighted;

    /**
     * Activity entry without highlighting.
     */
    public DrawerItem(final Context context, final int resId, final String title, final Class<? extends Activity> activityClass) {
      this(context, resId, title, activityClass, false);
    }

    /**
     * Builds an explicit intent to activityClass with REORDER_TO_FRONT; highlighted rows get a
     * light grey background in getView.
     */
    public DrawerItem(final Context context, final int resId, final String title, final Class<? extends Activity> activityClass, final boolean highlighted) {
      this.iconRes = resId;
      this.title = title;
      this.intent = new Intent(context, activityClass);
      this.intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      this.activityClass = activityClass;
      this.external = false;
      this.highlighted = highlighted;
    }

    /**
     * External link entry: the URL is opened with ACTION_VIEW and the intent is started on tap
     * without waiting for the drawer to close.
     */
    public DrawerItem(final int resId, final String title, final String url) {
      this.iconRes = resId;
      this.title = title;
      this.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      this.activityClass = null;
      this.external = true;
      this.highlighted = false;
    }

    /**
     * Uses the given intent as is. activityClass is null, so such an entry is never drawn as the
     * current screen.
     */
    public DrawerItem(final int resId, final String title, final Intent intent) {
      this.iconRes = resId;
      this.title = title;
      this.intent = intent;
      this.activityClass = null;
      this.external = false;
      this.highlighted = false;
    }

    public int getCount() {
      return count;
    }

    public void setCount(final int count) {
      this.count = count;
    }

    public PMConsumerMessage getMessage() {
      return message;
    }

    public void setMessage(final PMConsumerMessage message) {
      this.message = message;
    }

  }

  /**
   * Backs the drawer list. Positions pass through getVisibleItem, and getCount subtracts the size
   * of hiddenItems from the stored item count.
   */
  private class DrawerArrayAdapter extends ArrayAdapter {

    /**
     * Items listed here are skipped by getVisibleItem and subtracted by getCount.
     */
    private List<DrawerItem> hiddenItems = new ArrayList<>();

    public DrawerArrayAdapter(final Context context) {
      super(context, 0);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      ViewHolder holder;
      // New rows inflate the layout and cache their child views in a ViewHolder tag; recycled rows
      // reuse the tag instead of searching again.
      if(convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.common_drawer_list_item, parent, false);
        holder = new ViewHolder(
          convertView.findViewById(R.id.drawer_image_icon),
          convertView.findViewById(R.id.drawer_text_name),
          convertView.findViewById(R.id.drawer_text_count),
          convertView.findViewById(R.id.drawer_layout_message),
          convertView.findViewById(R.id.drawer_text_message),
          convertView.findViewById(R.id.drawer_text_message_date)
        );
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }

      // Every visual property is set on each call, because a recycled row still shows whatever its
      // previous item had.
      final DrawerItem item = getVisibleItem(position);
      if(item.highlighted) {
        convertView.setBackgroundColor(Color.rgb(238, 238, 238));
      } else {
        convertView.setBackgroundColor(Color.WHITE);
      }
      // Resource id 0 means no icon, as produced for nav links without one.
      if(item.iconRes == 0) {
        holder.icon.setVisibility(View.GONE);
      } else {
        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setImageResource(item.iconRes);
      }
      holder.title.setText(item.title);
      // Zero or negative counts hide the badge.
      if(item.getCount() > 0) {
        holder.count.setText(String.valueOf(item.getCount()));
        holder.count.setVisibility(View.VISIBLE);
      } else {
        holder.count.setVisibility(View.GONE);
      }
      final int color;
      // The row for the screen currently shown is drawn bold in the selected colour, and its icon
      // is tinted the same way.
      if(BaseActivity.this.getClass().equals(item.activityClass)) {
        color = BaseActivity.this.getResources().getColor(R.color.brand_menu_selected_item);
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
      } else {
        color = BaseActivity.this.getResources().getColor(R.color.text_dark);
        holder.title.setTypeface(holder.title.getTypeface(), Typeface.NORMAL);
      }
      holder.icon.setColorFilter(color);
      holder.title.setTextColor(color);
      if(item.getMessage() != null) {
        holder.messageLayout.setVisibility(View.VISIBLE);
        holder.messageBody.setText(item.getMessage().getMessageBody());
        final Calendar today = Calendar.getInstance();
        // Sets the calendar to midnight at the start of today, local time.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        // A message created after that midnight shows only its time. For example, one sent at
        // 09:15 today shows "9:15 AM", while one from yesterday shows its day and month.
        if(item.getMessage().getCreationDateTime().after(today.getTime())) {

          // the message was sent today, display the time in the drawer
          holder.messageDate.setText(timeFormat.format(item.getMessage().getCreationDateTime()));

        } else {

          // the message was not sent today, display the date in the drawer
          holder.messageDate.setText(dateFormat.format(item.getMessage().getCreationDateTime()));
        }

      } else {
        holder.messageLayout.setVisibility(View.GONE);
      }
      return convertView;
    }

    @Override
    public int getCount() {
      // The count reported to the list is the number of stored items minus the hidden ones.
      return super.getCount() - hiddenItems.size();
    }

    @Override
    public Object getItem(final int position) {
      // The list view asks for items by visible position, so lookups go through the same mapping
      // as getView.
      return getVisibleItem(position);
    }

    @Override
    public void remove(final Object object) {
      // remove is routed to hideItem, which takes the entry out of the underlying list.
      hideItem((DrawerItem)object);
    }

    // maps a visible position to the underlying item, skipping hidden items
    public DrawerItem getVisibleItem(final int position) {
      int hidden = 0;
      // Walks the underlying items, counting hidden ones until position + 1 visible ones have been
      // passed. With item 1 hidden and position 1, indices 0 and 2 are visible, so hidden is 1 and
      // index 2 is returned.
      for(int i = 0, v = 0; v <= position; i++) {
        if(hiddenItems.contains(super.getItem(i))) {
          hidden++;
        } else {
          v++;
        }
      }
      return (DrawerItem)super.getItem(hidden + position);
    }

    /**
     * Removes the entry from the adapter's backing list and from the hidden list, so it is no
     * longer counted or shown.
     */
    public void hideItem(final DrawerItem object) {
      super.remove(object);
      hiddenItems.remove(object);
    }

    /**
     * Holds the child views of one row so that getView does not look them up again on recycling.
     */
    private class ViewHolder {
      public final ImageView icon;
      public final TextView title;
      public final TextView count;
      public final ViewGroup messageLayout;
      public final TextView messageBody;
      public final TextView messageDate;
      public ViewHolder(final ImageView icon, final TextView title, final TextView count,
                        final ViewGroup messageLayout, final TextView messageBody, final TextView messageDate) {
        this.icon = icon;
        this.title = title;
        this.count = count;
        this.messageLayout = messageLayout;
        this.messageBody = messageBody;
        this.messageDate = messageDate;
      }
    }

  }

}
