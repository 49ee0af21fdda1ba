package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the Google Maps Android API (no registry serves it): a fragment that shows a plain
 * land-coloured view, no tiles, and whose GoogleMap keeps the markers, camera and listeners.
 */
public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xFFE8E4D8);
        return view;
    }

    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap(this);
        return map;
    }
}
