// Stand-in for Google Play services' Maps SupportMapFragment: a support-library fragment that shows
// a plain view in place of map tiles and hands its GoogleMap (one per fragment) to
// getMapAsync's callback on the main looper, followed by the map's first frame.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Callable from any thread here; the library's getMapAsync throws IllegalStateException
        // when not called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) map = new GoogleMap(SupportMapFragment.this);
                callback.onMapReady(map);
                map.firstFrame();
            }
        });
    }
}
