// Stand-in for the Google Maps client of Play services (it needs the Play services app and the map renderer of a
// phone, which no machine here has): only the members that this program calls.
// The map keeps its markers, lines, tile layers, camera, target bounds and zoom limits, and calls its listeners:
// camera moves (from code, and from a drag on its view, a gesture), taps on a marker, a line or the map, and
// "loaded" once its view is laid out and after each camera move. It draws nothing but its plain background.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that keeps state and fires callbacks but draws no tiles, markers, lines or my-location
 * dot. Its markers, polylines, tileOverlays, mapType, mapStyle, contentDescription and
 * myLocationEnabled are public fields, which the real GoogleMap lacks. Gestures are only a
 * one-finger pan and a tap, with no pinch, double-tap zoom or rotation.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    public int mapType = MAP_TYPE_NORMAL;
    public MapStyleOptions mapStyle;
    public String contentDescription;
    public boolean myLocationEnabled;
    private final UiSettings uiSettings = new UiSettings();
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private LatLngBounds targetBounds;
    private float minZoom = 2, maxZoom = 21;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private float downX, downY;
    private boolean dragging;

    GoogleMap(View view) {
        this.view = view;
        view.setOnTouchListener((v, event) -> touch(event));
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> loaded());
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** False for a style that is not a JSON array, as the real map refuses it. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.json);
        } catch (JSONException e) {
            return false;
        }
        mapStyle = style;
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored in the field; the real map hands the description to its view for accessibility,
     * while this stub leaves the view untouched.
     */
    public void setContentDescription(String description) {
        contentDescription = description;
    }

    /**
     * Only stores the flag: the real map throws a SecurityException without location permission
     * and shows the my-location layer, and neither happens here.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Projection getProjection() {
        int w = view.getWidth(), h = view.getHeight();
        if (w == 0 || h == 0) {
            w = view.getResources().getDisplayMetrics().widthPixels;
            h = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, w, h, view.getResources().getDisplayMetrics().density);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update.change.apply(camera), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** The move is made at once: the stand-in draws no animation, then calls back as the map would at its end. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) handler.post(callback::onFinish);
    }

    private void move(CameraPosition to, int reason) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, to.zoom));
        LatLng target = to.target;
        if (targetBounds != null)
            target = new LatLng(Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, target.latitude)),
                    Math.max(targetBounds.southwest.longitude, Math.min(targetBounds.northeast.longitude, target.longitude)));
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
        camera = new CameraPosition(target, zoom, to.tilt, to.bearing);
        final CameraPosition moved = camera;
        handler.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(moved);
        });
        loaded();
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        if (bounds != null && !bounds.contains(camera.target)) move(camera, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(polylines, options);
        polylines.add(line);
        return line;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    /** Called once, when the map has next finished drawing. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    private final Runnable fireLoaded = () -> {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    };

    private void loaded() {
        handler.removeCallbacks(fireLoaded);
        handler.post(fireLoaded);
    }

    /** A drag pans the map (a gesture); a tap goes to the marker, then the clickable line, under the finger, else to the map. */
    private boolean touch(MotionEvent event) {
        float slop = 8 * view.getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) < slop) return true;
                Projection projection = getProjection();
                Point centre = projection.toScreenLocation(camera.target);
                LatLng target = projection.fromScreenLocation(new Point(Math.round(centre.x - event.getX() + downX), Math.round(centre.y - event.getY() + downY)));
                dragging = true;
                downX = event.getX();
                downY = event.getY();
                move(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), OnCameraMoveStartedListener.REASON_GESTURE);
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) tap(event.getX(), event.getY(), 3 * slop);
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y, float reach) {
        Projection projection = getProjection();
        Marker touched = null;
        for (Marker m : markers) {
            Point p = projection.toScreenLocation(m.getPosition());
            if (m.visible && Math.hypot(p.x - x, p.y - y) <= reach && (touched == null || m.zIndex >= touched.zIndex)) touched = m;
        }
        if (touched != null) {
            // When no listener consumes the click, the real map by default also moves the camera
            // onto the marker; this stub only opens the info window.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(touched)) touched.showInfoWindow();
            return;
        }
        for (Polyline line : polylines) {
            if (!line.clickable || polylineClickListener == null) continue;
            for (int i = 1; i < line.points.size(); i++) {
                Point a = projection.toScreenLocation(line.points.get(i - 1)), b = projection.toScreenLocation(line.points.get(i));
                double len2 = Math.max(1, (double) (b.x - a.x) * (b.x - a.x) + (double) (b.y - a.y) * (b.y - a.y));
                double t = Math.max(0, Math.min(1, ((x - a.x) * (b.x - a.x) + (y - a.y) * (b.y - a.y)) / len2));
                if (Math.hypot(a.x + t * (b.x - a.x) - x, a.y + t * (b.y - a.y) - y) <= reach / 2) {
                    polylineClickListener.onPolylineClick(line);
                    return;
                }
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }
}
