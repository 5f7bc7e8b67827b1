// Stand-in for the Google Maps client of Play services (it needs the Play services app and the map renderer of a
// phone, which no machine here has): only the members that this program calls.
// The fragment shows a plain view and hands its GoogleMap to the callbacks once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(0xffe8e4d8);
        map = new GoogleMap(view);
        deliver();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        deliver();
    }

    private void deliver() {
        if (map == null) return;
        for (OnMapReadyCallback callback : callbacks) new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        callbacks.clear();
    }
}
