/*
 * Shows the images listed in R.array.tutorial_screen_images as ViewPager pages, one ImageView per
 * page. Done sets the "tutorial_shown" preference. If the flag was unset when the screen opened,
 * Done also starts LaunchActivity before this screen finishes.
 */
package com.selbetia.passconnect.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbetia.passconnect.R;

/**
 * Pages through the tutorial_screen_images. Done marks the tutorial as shown; on the first run it
 * then goes on through LaunchActivity, which now routes to the app's home screen.
 */
public class TutorialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        setTitle(R.string.title_tutorial);

        // The resource ids are copied into a plain array so the TypedArray can be recycled at
        // once; an entry that is not a resource gives 0.
        TypedArray images = getResources().obtainTypedArray(R.array.tutorial_screen_images);
        final int[] imageIds = new int[images.length()];
        for (int i = 0; i < imageIds.length; i++) {
            imageIds[i] = images.getResourceId(i, 0);
        }
        // Recycling is safe here because the adapter reads only imageIds after this point.
        images.recycle();

        ((ViewPager) findViewById(R.id.view_pager)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageIds.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a new ImageView added to the container and returned as its own key,
                // which is why isViewFromObject compares by identity.
                ImageView page = new ImageView(container.getContext());
                page.setImageResource(imageIds[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Undoes instantiateItem so off-screen pages do not pile up in the pager.
                container.removeView((View) object);
            }
        });

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once at creation, before Done writes the flag, so it records whether this opening
        // was the first.
        final boolean firstRun = !prefs.getBoolean("tutorial_shown", false);
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory preferences at once, so LaunchActivity already sees
                // the tutorial as shown when it starts.
                prefs.edit().putBoolean("tutorial_shown", true).apply();
                // Later openings, for example from a menu, only close and return to the previous
                // screen.
                if (firstRun) {
                    startActivity(new Intent(TutorialActivity.this, LaunchActivity.class));
                }
                finish();
            }
        });
    }
}
