// Stand-in for the Maps GoogleMap: keeps camera, type, padding and markers and fills its placeholder view
// with a colour per map type (no tiles are drawn). A tap on the view reaches the click listener as the
// LatLng under it on a Web Mercator map of 256 dp tiles centred on the camera target inside the padding.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private int mapType = MAP_TYPE_NORMAL;
    private final int[] padding = new int[4];
    private OnMapClickListener clickListener;
    private View view;

    void attach(View mapView) {
        view = mapView;
        paint();
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed and only lifting a finger is a click, so a drag never
                // pans the camera and still reports a click where it ends, unlike a real map.
                if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
                    clickListener.onMapClick(latLngAt(event.getX(), event.getY()));
                }
                return true;
            }
        });
    }

    private void paint() {
        view.setBackgroundColor(mapType == MAP_TYPE_HYBRID ? Color.rgb(46, 84, 52) : Color.rgb(232, 226, 208));
    }

    private LatLng latLngAt(float x, float y) {
        float density = view.getResources().getDisplayMetrics().density;
        double world = 256 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double centreX = (camera.target.longitude + 180) / 360 * world;
        double centreY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double worldX = centreX + (x - (padding[0] + view.getWidth() - padding[2]) / 2.0) / density;
        double worldY = centreY + (y - (padding[1] + view.getHeight() - padding[3]) / 2.0) / density;
        double lng = worldX / world * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
        return new LatLng(lat, lng);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        if (view != null) paint();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    /** Animates the camera: here it moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options.position);
        markers.add(marker);
        return marker;
    }

    /** Hands a bitmap of the map's view to the callback. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The callback runs synchronously inside snapshot, unlike the Maps API, which delivers the
        // bitmap later.
        callback.onSnapshotReady(bitmap);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap bitmap);
    }
}
