/*
 * Shows the menus passed in the "menus" intent extra as swipeable pages, one per PMMenu, with tab
 * titles taken from the menu names. For each page MenuPagerAdapter flattens every section and
 * subsection into a single list of header strings followed by their PMMenuItem rows, and
 * MenuArrayAdapter draws those two kinds of rows from separate layouts. Each page is a
 * MenuListFragment that also receives the optional "attribution_url" extra. Without a "menus"
 * extra the screen closes at once.
 */
package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.domainobjects.PMMenu;
import com.selbetia.passconnect.api.domainobjects.PMMenuItem;
import com.selbetia.passconnect.api.domainobjects.PMMenuSection;
import com.selbetia.passconnect.api.domainobjects.PMMenuSubsection;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

public class MenuActivity extends BaseActivity {

    /**
     * Holds a mixed list where PMMenuItem objects become item rows and anything else is drawn as a
     * String header.
     */
    private static class MenuArrayAdapter extends ArrayAdapter<Object> {

        /**
         * Shared by all adapters and built once in the device's locale at class load.
         */
        private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());

        /**
         * Kept as the row view's tag, so a recycled item row reuses its three text views without
         * looking them up again.
         */
        private static class ViewHolder {
            public final TextView titleView;
            public final TextView priceView;
            public final TextView descriptionView;
            public ViewHolder(TextView titleView, TextView priceView, TextView descriptionView) {
                this.titleView = titleView;
                this.priceView = priceView;
                this.descriptionView = descriptionView;
            }
        }

        public MenuArrayAdapter(Context context) {
            // The resource id is 0 because getView always inflates its own layouts.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            Object object = getItem(position);

            // A recycled convertView always matches the row's view type, which is why each case
            // can reuse it as its own layout.
            switch (getItemViewType(position)) {
            case 0:
                // Header
                if (result == null)
                    result = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_header, parent, false);

                TextView headerText = (TextView)result;
                // Every entry that is not a PMMenuItem must be a String, or this cast fails.
                headerText.setText((String)object);
                break;
            case 1:
                // Menu item
                ViewHolder holder = null;
                if (result == null) {
                    result = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false);
                    holder = new ViewHolder(
                            result.findViewById(R.id.text_title),
                            result.findViewById(R.id.text_price),
                            result.findViewById(R.id.text_description));
                    result.setTag(holder);
                } else {
                    holder = (ViewHolder)result.getTag();
                }

                PMMenuItem menuItem = (PMMenuItem)object;
                if (!TextUtils.isEmpty(menuItem.getName())) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(menuItem.getName());
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

                // A missing or zero price leaves the price blank; 4.5 shows as "$4.50" in a US
                // locale.
                if (menuItem.getPrice() != null && menuItem.getPrice().signum() != 0) {
                    holder.priceView.setText(currencyFormat.format(menuItem.getPrice()));
                } else {
                    holder.priceView.setText(null);
                }

                String description;
                // Both branches set the typeface, so a recycled row never keeps the style of its
                // previous item.
                if (menuItem.isItem()) {
                    description = menuItem.getDescription();
                    holder.descriptionView.setTypeface(null, Typeface.ITALIC);
                } else {
                    description = menuItem.getText();
                    holder.descriptionView.setTypeface(null, Typeface.NORMAL);
                }

                if (!TextUtils.isEmpty(description)) {
                    holder.descriptionView.setVisibility(View.VISIBLE);
                    holder.descriptionView.setText(description);
                } else {
                    holder.descriptionView.setVisibility(View.GONE);
                }

                break;
            }

            return result;
        }

        @Override
        public int getItemViewType(int position) {
            Object object = getItem(position);
            // Must stay in step with getView: 1 is an item row, 0 a header.
            return (object instanceof PMMenuItem) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType returns, which ListView needs to keep a
            // separate recycle pool for each.
            return 2;
        }

    }

    /**
     * One page per PMMenu. Each page's list is rebuilt from the menu when its fragment is created
     * or restored.
     */
    private static class MenuPagerAdapter extends FragmentPagerAdapter {

        private Context context;

        private String attributionUrl;
        private PMMenu[] menus;

        public MenuPagerAdapter(Activity activity, PMMenu[] menus, String attributionUrl) {
            super(activity.getFragmentManager());
            this.context = activity;
            this.menus = menus;
            this.attributionUrl = attributionUrl;
        }

        /**
         * For example, section "Dinner" with subsections "Starters" and an unnamed one yields the
         * headers "Dinner - Starters" and "Dinner", each followed by its items in order.
         */
        @Override
        public Fragment getItem(int position) {
            PMMenu menu = menus[position];

            MenuArrayAdapter adapter = new MenuArrayAdapter(context);
            for (PMMenuSection section : menu.getSections()) {
                for (PMMenuSubsection subsection : section.getSubsections()) {
                    String headerTitle = section.getName();
                    if (!TextUtils.isEmpty(subsection.getName()))
                        headerTitle += " - " + subsection.getName();

                    adapter.add(headerTitle);
                    for (PMMenuItem item : subsection.getContents())
                        adapter.add(item);
                }
            }

            // The attribution URL travels in the fragment's arguments, so a restored fragment
            // still has it.
            MenuListFragment fragment = MenuListFragment.newInstance(attributionUrl);
            fragment.setListAdapter(adapter);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When the fragment manager already holds this page, getItem is not called and a
            // restored fragment comes back without an adapter; a fresh fragment is then built
            // through getItem only to take its adapter.
            ListFragment fragment = (ListFragment) super.instantiateItem(container, position);
            // A page that the system restored with a re-created screen has lost its list
            if (fragment.getListAdapter() == null)
                fragment.setListAdapter(((ListFragment) getItem(position)).getListAdapter());
            return fragment;
        }

        @Override
        public int getCount() {
            // One page for each menu in the intent.
            return menus.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return menus[position].getName();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menus arrive as a Parcelable array; without them there is nothing to show.
        Parcelable[] parcelableMenus = getIntent().getParcelableArrayExtra("menus");
        if (parcelableMenus == null) {
            finish();
            return;
        }

        // A Parcelable[] cannot be cast to PMMenu[], so the elements are copied into a new array;
        // any element that is not a PMMenu throws ArrayStoreException.
        PMMenu[] menus = Arrays.copyOf(parcelableMenus, parcelableMenus.length, PMMenu[].class);
        // May be null, in which case no page shows an attribution image.
        String attributionUrl = getIntent().getStringExtra("attribution_url");

        setContentView(R.layout.menu_activity);
        setTitle(R.string.title_menu);

        ((PagerTabStrip)findViewById(R.id.pager_tab_strip)).setTabIndicatorColorResource(R.color.brand);

        // The pager adapter uses the activity's fragment manager, so pages live as fragments of
        // this screen.
        PagerAdapter pagerAdapter = new MenuPagerAdapter(this, menus, attributionUrl);
        ((ViewPager)findViewById(R.id.view_pager)).setAdapter(pagerAdapter);
    }

}
