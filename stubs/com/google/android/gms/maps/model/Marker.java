/*
 * Stand-in for Google Maps' Marker. showInfoWindow() hands the marker to the map, whose view shows
 * its title and snippet.
 */
package com.google.android.gms.maps.model;

public class Marker {

    /** What the map does when a marker's info window opens. */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);
    }

    private final MarkerOptions options;
    private final InfoWindowHost host;

    public Marker(MarkerOptions options, InfoWindowHost host) {
        this.options = options;
        this.host = host;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
