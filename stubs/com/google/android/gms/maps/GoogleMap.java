/*
 * Stand-in for Google Maps' GoogleMap: a plain map that draws no tiles. It keeps its camera target
 * and markers; the info window that is open shows as the text of SupportMapFragment's view, and a
 * tap on it calls the OnInfoWindowClickListener.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.InfoWindowHost {

    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private LatLng cameraTarget;
    private final List<Marker> markers = new ArrayList<Marker>();
    private Marker infoWindowMarker;
    private OnInfoWindowClickListener infoWindowClickListener;
    private TextView view;

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public void moveCamera(CameraUpdate update) {
        // Only the target is kept and the zoom is dropped, unlike Google Maps, which applies both.
        cameraTarget = update.target;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once in this stub, unlike Google Maps, which animates the move.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        render();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Override
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        render();
    }

    void attach(TextView view) {
        this.view = view;
        render();
    }

    void clickInfoWindow() {
        if (infoWindowMarker != null && infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }

    private void render() {
        if (view != null) {
            view.setText(infoWindowMarker == null ? "" : infoWindowMarker.getTitle() + "\n" + infoWindowMarker.getSnippet());
        }
    }
}
