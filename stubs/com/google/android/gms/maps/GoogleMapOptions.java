/*
 * Stand-in for Google Maps' GoogleMapOptions. The plain map draws no tiles, so the options change
 * nothing.
 */
package com.google.android.gms.maps;

public class GoogleMapOptions {
    public GoogleMapOptions mapType(int mapType) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }
}
