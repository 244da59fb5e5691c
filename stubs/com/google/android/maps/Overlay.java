/*
 * Stand-in for Google Maps v1 (com.google.android.maps): a layer kept by MapView. Draws nothing.
 */
package com.google.android.maps;

public abstract class Overlay {
}
