/*
 * Shows one menu page as a list whose adapter is set by the caller. When the "attribution_url"
 * argument is not empty, a padded image loaded from that URL is added as a list footer.
 */
package com.selbetia.passconnect.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuListFragment extends ListFragment {

    /**
     * The URL is stored in the arguments rather than a field, so it survives the fragment being
     * re-created.
     */
    public static MenuListFragment newInstance(String attributionUrl) {
        final MenuListFragment instance = new MenuListFragment();
        final Bundle args = new Bundle();
        args.putString("attribution_url", attributionUrl);
        instance.setArguments(args);
        return instance;
    }

    private String attributionUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            attributionUrl = getArguments().getString("attribution_url");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A transparent selector keeps rows from being highlighted when touched.
        getListView().setSelector(android.R.color.transparent);

        if (!TextUtils.isEmpty(attributionUrl)) {
            final ImageView image = new ImageView(getActivity());
            // Ten density-independent pixels, for example 20 pixels at a density of 2.
            int padding = (int)(getResources().getDisplayMetrics().density * 10f);
            image.setPadding(padding, padding, padding, padding);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);

            getListView().addFooterView(image, null, true);

            ImageLoader.getInstance().displayImage(attributionUrl, image);
        }
    }

}
