/*
 * Shows measurements on a Google map. Creating the view makes sure a map fragment sits in
 * R.id.mapwhere, opens a progress dialog and starts GetAllMeasuresTask. Its resultCallback parses
 * the JSON, configures the map, draws one marker per usable measure and moves the camera, first to
 * all markers and then to the user and the nearest measure. The markers map links each drawn
 * Marker to its Measure: marker clicks use it to gather measures drawn near each other on screen,
 * and the options menu uses the cached json to redraw when the user switches between wind and
 * temperature.
 */
package ch.galmevel.windoo.activity.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.activity.shared.CaptureViewActivity;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.utils.GPSTracker;
import ch.galmevel.windoo.utils.net.CompleteListener;
import ch.galmevel.windoo.utils.net.GAnalytics;
import ch.galmevel.windoo.utils.net.GetAllMeasuresTask;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindMapFragment extends MapFragment implements GoogleMap.OnMarkerClickListener, CompleteListener {

    static final String TAG = "WindMapFragment";
    static final String STAT_TAG = "Map View";

    /**
     * Stays null until initializeMap finds a ready map. addMarkers returns early while it is null.
     */
    private GoogleMap googleMap;
    private com.google.android.gms.maps.MapFragment mSupportMapFragment;
    /**
     * Holds one entry per drawn marker and is replaced on each redraw. Insertion order follows the
     * JSON array, so the chooser dialog lists measures in that order.
     */
    private LinkedHashMap<Marker, Measure> markers = new LinkedHashMap<Marker, Measure>();
    /**
     * Reused by every click: cleared first, then filled with the measures close to the clicked
     * marker.
     */
    private ArrayList<Measure> nearest = new ArrayList<Measure>();
    /**
     * Collects marker positions during addMarkers for centerAndZoomToMaxExtent.
     */
    private LatLngBounds.Builder builder;
    private Dialog dialog;
    /**
     * Kept after the first successful parse so a map type switch can redraw without fetching
     * again. It is null until then.
     */
    private JSONObject json;

    private MapType currentMapType = MapType.WIND;

    private static enum MapType {
        WIND, TEMPERATURE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned is this fragment's own inflated layout, not the one super produced.
        super.onCreateView(inflater, container, savedInstanceState);

        View inflatedView = inflater.inflate(R.layout.map_fragment, null, false);

        initUIComponents(inflatedView);

        GAnalytics.getInstance().analyticsScreenView(getActivity().getApplication(),STAT_TAG);

        return inflatedView;
    }

    private void initUIComponents(View inflatedView) {
        // An existing map fragment is reused. Only when none is found is a new one created and
        // committed into the same container.
        mSupportMapFragment = (com.google.android.gms.maps.MapFragment)
                getFragmentManager().findFragmentById(R.id.mapwhere);

        if (mSupportMapFragment == null) {

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            GoogleMapOptions googleMapsOptions = new GoogleMapOptions();

            mSupportMapFragment = com.google.android.gms.maps.MapFragment.newInstance(googleMapsOptions);
            fragmentTransaction.replace(R.id.mapwhere, mSupportMapFragment).commit();
        }

        // Shown before the task starts. resultCallback and onDestroyView both dismiss it.
        dialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.loading_title), getActivity().getString(R.string.loading_message), true);
        dialog.show();

        // Runs asynchronously. Its outcome arrives in resultCallback, with null meaning the load
        // failed.
        new GetAllMeasuresTask(getActivity(), this).execute();
    }

    @Override
    public void resultCallback(String result) {
        // Dismissed before any other check, so the dialog goes away on the detached, failed and
        // malformed paths too.
        dialog.dismiss();
        // The user left the map while it loaded: this fragment is detached and has nothing to show
        // the result on.
        if (getActivity() == null) {
            return;
        }
        if (result == null) {
            Toast.makeText(getActivity(), getString(R.string.loading_error), Toast.LENGTH_LONG).show();
        } else {
            try {
                json = new JSONObject(result);
                // The order matters: addMarkers needs googleMap from initializeMap, and both
                // camera moves read the markers and bounds that addMarkers fills.
                initializeMap();
                addMarkers(json);
                centerAndZoomToMaxExtent();
                centerAndZoomOnMe();
            } catch (JSONException e) {
                Log.e(TAG,e.getMessage().toString());
                Toast.makeText(getActivity(), getString(R.string.loading_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the map from the existing map fragment and configures it.
     * */
    private void initializeMap() {

        // Looked up again rather than taken from the field, so the map comes from whatever
        // fragment the manager now holds in R.id.mapwhere.
        mSupportMapFragment = (com.google.android.gms.maps.MapFragment)
                getFragmentManager().findFragmentById(R.id.mapwhere);

        if (mSupportMapFragment != null) {
            // getMap can return null when the map is not available, and the later steps then skip
            // their work.
            googleMap = mSupportMapFragment.getMap();
            // check if map is created successfully or not
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
                googleMap.setOnMarkerClickListener(this);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
            }
        }
    }

    private void addMarkers(JSONObject json) {
        // No map to draw on: the map fragment was not found or its map was not ready.
        if (googleMap == null) {
            return;
        }

        // Removes every earlier marker. The map and bounds builder are rebuilt right after, so no
        // stale Marker keys survive a redraw.
        googleMap.clear();

        markers = new LinkedHashMap<Marker, Measure>();
        builder = new LatLngBounds.Builder();

        try {
            // A missing "measurements" key throws JSONException. An exception partway through the
            // loop leaves the markers drawn so far in place.
            JSONArray measures = (JSONArray) json.get("measurements");
            for (int i = 0; i<measures.length();i++) {
                Measure measure = new Measure((JSONObject) measures.get(i));
                // A measure without a place has nowhere to go. One whose reading stopped on a bad
                // field (a missing key, a null date) lacks its wind and temperature.
                if (!measure.hasLocation() || !measure.hasWindSpeed() || !measure.hasTemperature()) {
                    continue;
                }
                BitmapDescriptor picto;
                Marker marker;
                switch (currentMapType) {
                    case WIND:
                        // Strict comparisons pick the band. For example, a wind of 75.0 fails "<
                        // WIND2", passes "< WIND3" and gets wind3.
                        if (measure.getWind() < ScaleActivity.WIND1) {
                            picto = BitmapDescriptorFactory.fromResource(R.drawable.wind1);
                        } else if (measure.getWind() <  ScaleActivity.WIND2) {
                            picto = BitmapDescriptorFactory.fromResource(R.drawable.wind2);
                        } else if (measure.getWind() <  ScaleActivity.WIND3) {
                            picto = BitmapDescriptorFactory.fromResource(R.drawable.wind3);
                        } else {
                            picto = BitmapDescriptorFactory.fromResource(R.drawable.wind4);
                        }

                        // The centre anchor makes the icon turn about the measure's point. Its
                        // rotation is the measure's orientation plus a half turn.
                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(measure.getLatitude(), measure.getLongitude()))
                                .anchor(0.5f,0.5f)
                                .icon(picto)
                                .rotation(measure.getOrientation() + 180));

                        markers.put(marker, measure);
                        builder.include(marker.getPosition());
                        break;
                    case TEMPERATURE:
                        // A temperature of 17.5 fails "< TEMP2", passes "< TEMP3" (38.75) and gets
                        // temp3. Temperature markers are not rotated.
                        if (measure.getTemperature() <  ScaleActivity.TEMP1) {
                            picto = BitmapDescriptorFactory.fromResource(R.drawable.temp1);
                        } else if (measure.getTemperature() <  ScaleActivity.TEMP2) {
                            picto = BitmapDescriptorFactory.fromResource(R.drawable.temp2);
                        } else if (measure.getTemperature() <  ScaleActivity.TEMP3) {
                            picto = BitmapDescriptorFactory.fromResource(R.drawable.temp3);
                        } else {
                            picto = BitmapDescriptorFactory.fromResource(R.drawable.temp4);
                        }

                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(measure.getLatitude(), measure.getLongitude()))
                                .anchor(0.5f,0.5f)
                                .icon(picto));

                        markers.put(marker, measure);
                        builder.include(marker.getPosition());
                        break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG,e.toString());
        }
    }

    private void centerAndZoomToMaxExtent() {
        // bounds cannot be built without any included point
        if (markers.isEmpty()) {
            return;
        }
        int offsetFromEdges = 50; //offset from edges of the map in pixels

        LatLngBounds bounds = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, offsetFromEdges);
        googleMap.moveCamera(cu);

        // The same update is applied twice: first as an instant move, then as an animation.
        googleMap.animateCamera(cu);
    }

    private void centerAndZoomOnMe() {
        // getInstance is called for its effect before the static getBestLocation. Its return value
        // is not used.
        GPSTracker.getInstance(getActivity());
        Location actualLoc = GPSTracker.getBestLocation();

        if (markers.size() > 0 && actualLoc != null) {
            int offsetFromEdges = 200; //offset from edges of the map in pixels
            double minDistance = Double.MAX_VALUE;
            Location locationNearMe = new Location("GPSTracker");
            Location tmpLoc = new Location("GPSTracker");

            for (Measure measure : markers.values()) {
                tmpLoc.setLatitude(measure.getLatitude());
                tmpLoc.setLongitude(measure.getLongitude());

                double distanceTmp = actualLoc.distanceTo(tmpLoc);
                if (distanceTmp < minDistance) {
                    minDistance = distanceTmp;
                    // The winning Location object is kept and a fresh one is allocated. Without
                    // this, later setLatitude calls would overwrite the saved nearest point.
                    locationNearMe = tmpLoc;
                    tmpLoc = new Location("GPSTracker");
                }
            }

            // A local builder that shadows the field, so the all-markers bounds stay untouched.
            // The two points frame the user and the nearest measure.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(locationNearMe.getLatitude(),locationNearMe.getLongitude()));
            builder.include(new LatLng(actualLoc.getLatitude(),actualLoc.getLongitude()));
            LatLngBounds bounds = builder.build();

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, offsetFromEdges);

            // Animates over 3000 ms with no callback.
            googleMap.animateCamera(cu, 3000, null);
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {

        nearest.clear();
        // Distances are measured in screen pixels, so what counts as "near" changes with zoom. The
        // clicked marker itself is at distance 0 and is always counted.
        Point selectedPoint = googleMap.getProjection().toScreenLocation(marker.getPosition());
        for (Marker mMarker : markers.keySet()) {
            Point currentPoint = googleMap.getProjection().toScreenLocation(mMarker.getPosition());
            double dist = Math.sqrt(Math.pow((selectedPoint.x-currentPoint.x),2)+Math.pow((selectedPoint.y-currentPoint.y),2));
            // For example, two markers drawn 30 px apart both land in nearest, while one 60 px
            // away does not.
            if (dist>=0 && dist < 50) {
                nearest.add(markers.get(mMarker));
            }
        }

        // With a single hit, the clicked marker's own measure opens directly.
        if (nearest.size() == 1) {
            Measure measure = markers.get(marker);
            Intent intent = new Intent(getActivity(), CaptureViewActivity.class);
            intent.putExtra("measure", measure);
            getActivity().startActivity(intent);
        } else if (nearest.size() > 1) {
            // simple_list_item_1 rows show each Measure through its toString.
            final ArrayAdapter<Measure> adapter = new ArrayAdapter<Measure>(getActivity(), android.R.layout.simple_list_item_1, nearest);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.map_select_point, null);
            alertDialog.setView(convertView);
            alertDialog.setTitle(getString(R.string.map_select_measure));
            ListView lv = (ListView) convertView.findViewById(R.id.list);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Intent intent = new Intent(getActivity(), CaptureViewActivity.class);
                    intent.putExtra("measure",(Parcelable)adapter.getItem(position));
                    startActivity(intent);
                }

            });
            alertDialog.show();
        }
        // Returning true consumes the click, so the map's default marker behaviour does not run.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Dismissing here closes a dialog still showing if the view goes away before loading ends.
        dialog.dismiss();
        Fragment fragment = (getFragmentManager().findFragmentById(R.id.mapwhere));
        // The map fragment is removed only while it is resumed.
        if (fragment.isResumed()){
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        super.onDestroyView();
    }


    // OPTIONS MENU
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the menu items never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.scale) {
            Intent intent = new Intent(getActivity(), ScaleActivity.class);
            startActivity(intent);
            handled = true;
        } else if (item.getItemId() == R.id.type) {
            // The icon and title switch to the other mode, the one the next tap will select.
            if (currentMapType == MapType.WIND) {
                currentMapType = MapType.TEMPERATURE;
                item.setIcon(R.drawable.wind);
                item.setTitle(getString(R.string.wind));
            } else {
                currentMapType = MapType.WIND;
                item.setIcon(R.drawable.thermometer);
                item.setTitle(getString(R.string.temperature));
            }

            // Before the first successful load, only the mode flips and the next redraw uses it.
            // The camera is not refitted.
            if (json != null) {
                addMarkers(json);
            }
        }

        // A type toggle leaves handled false, so super also receives that item.
        return handled || super.onOptionsItemSelected(item);
    }
}
