/*
 * Shows orders as markers on a Google map and sends taps on them back to the order screens.
 * onCreate reads the single order, the order list, the type, the parking name and the mode from
 * the intent extras. initMap then asks the map fragment for the map asynchronously, and when it
 * arrives setupMap places one marker per order with coordinates and frames them together with the
 * last GPS fix. Framing runs again once tiles load and whenever the right button is pressed. A tap
 * on a marker's info window finds the order by its address title and opens it, while the left
 * button leads to the list or order screen that suits the mode.
 */
package android.taxi.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.taxi.TaxiAppController;
import android.taxi.activities.OrdersWin.OrderType;
import android.taxi.data.OrderPos;
import android.taxi.data.SafeRunnable;
import android.view.View;
import android.widget.Button;

import app.directions.GpsFix;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.LinkedList;

import ru.elite.client.R;

public class MapWin extends WinManager implements GoogleMap.OnInfoWindowClickListener {

	/**
	 * Camera target used when neither an order nor a GPS fix yields a point.
	 */
	public static final LatLng DEFAULT_POS = new LatLng(43.797279, 131.951753);
	Button leftButton;
	Button rightButton;
	/**
	 * Written from the map-ready callback and null until then, so setupMap and the camera helpers
	 * it calls run only after that delivery.
	 */
	private volatile GoogleMap map;
	/**
	 * Becomes GoToOrder only when the extras carry onOrder = true; that changes where openOrder
	 * and openParkings lead.
	 */
	private MapMode mode = MapMode.FreeOrders;
	/**
	 * Single order from the "order" extra; when set it takes precedence over orders for markers,
	 * framing and the left button.
	 */
	private OrderPos order = null;
	private OrderPos[] orders = null;
	private OrderType orderType = OrderType.freeOrder; // default
	private String parkingName = null; // default
	/**
	 * Set once the map reports its tiles loaded; the synchronized accessors guard it because the
	 * fitBounds retry polls it.
	 */
	private boolean mapLoaded = false;

	private enum MapMode {
		GoToOrder, FreeOrders
	};

	/**
	 * @return возвразается в км
	 */
	public static double distanceKm(final LatLng from, final LatLng to) {
		// Haversine distance on a sphere of mean radius 6371 km: degrees become radians, and the
		// result is 2R times the arcsine of the root of the half-chord term. Example: two points
		// 0.001° of latitude apart give about 0.111 km.
		final double R = 6371; // km
		final double lat1 = from.latitude * (Math.PI / 180);
		final double lat2 = to.latitude * (Math.PI / 180);
		final double lon1 = from.longitude * (Math.PI / 180);
		final double lon2 = to.longitude * (Math.PI / 180);
		final double dLat = lat1 - lat2;
		final double dLon = lon1 - lon2;
		return R
				* 2
				* Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
						* Math.pow(Math.sin(dLon / 2), 2)));
	}

	/**
	 * Переводит dp в пиксели по плотности экрана
	 */
	private int dpToPx(final int padding) {
		// Example: 40 dp at density 2.0 gives 80 px; at density 0.75, 15 dp gives 11.25, which
		// rounds to 11.
		final float density = getResources().getDisplayMetrics().density;
		return Math.round(padding * density);
	}

	private LatLng toLatLng(final GpsFix fix) {
		return new LatLng(fix.lat, fix.lon);
	}

	private LatLngBounds boundsOf(final LinkedList<LatLng> list) {
		double minlat, minlon, maxlat, maxlon;
		// Min and max are seeded from the first point, so the list must not be empty
		// (collectPoints guarantees this); the box is a plain per-axis min/max of all points.
		final LatLng first = list.get(0);
		minlat = first.latitude;
		minlon = first.longitude;
		maxlat = first.latitude;
		maxlon = first.longitude;
		for (final LatLng item : list) {
			if (item.latitude < minlat)
				minlat = item.latitude;
			if (item.longitude < minlon)
				minlon = item.longitude;
			if (item.latitude > maxlat)
				maxlat = item.latitude;
			if (item.longitude > maxlon)
				maxlon = item.longitude;
		}
		final LatLng sw = new LatLng(minlat, minlon);
		final LatLng ne = new LatLng(maxlat, maxlon);
		return new LatLngBounds(sw, ne);
	}

	/**
	 * @param mode the mode to set
	 */
	private void setMode(final MapMode mode) {
		this.mode = mode;
	}

	private void addMarker(final OrderPos pos, final boolean info) {
		// Orders with no usable coordinates get no marker.
		if (!hasCoords(pos)) {
			return;
		}
		// The title is the pickup address, and onInfoWindowClick matches on it to find the order
		// again.
		final Marker p = map.addMarker(new MarkerOptions().position(orderLatLng(pos))
				.title(pos.order.fromAddress));
		if (info)
			p.showInfoWindow();
	}

	private void moveCameraTo(final LatLng latlng) {
		// Fixed zoom 17 serves a single point or a cluster too small to frame.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17.0F));
	}

	private void fitBounds(final LatLngBounds bounds, final LinkedList<LatLng> list) {
		try {
			// The 40 dp padding keeps markers at the edge away from the map border.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, dpToPx(40)));
		} catch (final Exception e) {
			// карта ещё не готова: центрируемся на первой точке и повторяем, пока карта не загрузится
			moveCameraTo(list.get(0));
			// The retry runs on this thread's looper every 100 ms and stops once mapLoaded is set,
			// because onMapLoaded then reframes through zoomToOrders itself.
			new Handler().postDelayed(new SafeRunnable() {

				@Override
				public void execute() {
					if (!isMapLoaded()) {
						fitBounds(bounds, list);
					}
				}
			}, 100);
		}
	}

	private LatLng orderLatLng(final OrderPos pos) {
		return new LatLng(pos.latitude, pos.longitude);
	}

	private LinkedList<LatLng> collectPoints() {
		// строим совокупность точек
		final LinkedList<LatLng> list = new LinkedList<LatLng>();

		// A single order wins over the list, and only points with both coordinates non-zero are
		// kept.
		if (order != null) {
			if (hasCoords(order)) {
				list.add(orderLatLng(order));
			}
		} else if (orders != null) {
			for (final OrderPos pos : orders) {
				if (hasCoords(pos)) {
					list.add(orderLatLng(pos));
				}
			}
		}
		// The current GPS fix is added so the device's own position stays in frame.
		if (TaxiAppController.gpsCoord != null) {
			list.add(toLatLng(TaxiAppController.gpsCoord));
		}
		// Falling back to DEFAULT_POS keeps the list non-empty, which boundsOf needs.
		if (list.isEmpty()) {
			list.add(DEFAULT_POS);
		}

		return list;
	}

	private boolean hasCoords(final OrderPos pos) {
		// A zero in either coordinate counts as no position.
		return pos != null && pos.latitude != 0 && pos.longitude != 0;
	}

	private void zoomToOrders() {
		final LinkedList<LatLng> list = collectPoints();
		if (list.isEmpty()) {
			return;
		}
		final LatLngBounds bounds = boundsOf(list);
		// Example: one order 50 m from the GPS fix gives a 0.05 km diagonal, which is below the
		// 0.1 km cutoff, so the camera centres on the first point at zoom 17 instead of fitting a
		// box.
		if (list.size() == 1 || distanceKm(bounds.southwest, bounds.northeast) < 0.1) {
			moveCameraTo(list.get(0));
			return;
		}
		fitBounds(bounds, list);
	}

	private void addMarkers() {
		// Uses the same precedence as collectPoints, so the markers match the framed points.
		if (order != null) {
			addMarker(order, false);
		} else if (orders != null) {
			for (final OrderPos info : orders) {
				addMarker(info, false);
			}
		}
	}

	/**
	 * Runs from both onCreate and onResume; the map is requested only while none has been
	 * delivered, and only the first delivery sets it up.
	 */
	private void initMap() {
		if (map == null) {
			// Try to obtain the map from the SupportMapFragment.
			((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
						
						@Override
						public void onMapReady(GoogleMap googleMap) {
							// A second delivery is ignored so the markers are not added twice.
							if (map != null)
								return;
							map = googleMap;
							if (map != null) {
								setupMap();
							}
						}
					});
		}
	}

	private void setupMap() {
		// The Map is verified. It is now safe to manipulate the map.
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setCompassEnabled(true);
		map.setMyLocationEnabled(true);
		map.setOnInfoWindowClickListener(this);

		// Markers and the first framing go in at once; if the view has no size yet, framing falls
		// back to the fitBounds retry.
		addMarkers();
		zoomToOrders();

		// Once tiles load, the flag ends the fitBounds retries and framing runs again with the
		// final view size.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				setMapLoaded(true);
				zoomToOrders();
			}
		});
	}

	public void openOrder(final OrderPos pos) {
		// In GoToOrder mode any tap goes through openParkings to the current order, not to the
		// tapped pos.
		if (this.mode == MapMode.GoToOrder) {
			openParkings();
			return;
		}
		final Bundle bundle = new Bundle();
		bundle.putParcelable("orderpos", pos);
		bundle.putParcelableArray("orderspos", orders);
		bundle.putSerializable("type", orderType);
		if (this.parkingName != null) {
			bundle.putString("parkingName", parkingName);
		}
		// A null pos opens OrderWin with the navigator flag set.
		if (pos == null) {
			bundle.putBoolean("navigator", true);
		}
		showWindow(this, OrderWin.class, bundle);
	}

	public synchronized void setMapLoaded(final boolean mapLoaded) {
		this.mapLoaded = mapLoaded;
	}

	public synchronized boolean isMapLoaded() {
		return mapLoaded;
	}

	@Override
	protected void openParkings() {
		final Bundle bundle = new Bundle();
		// GoToOrder opens orders[0] as the current order and returns, so it needs a non-empty
		// orders array.
		switch (mode) {
		case GoToOrder:
			bundle.putParcelable("orderpos", orders[0]);
			bundle.putSerializable("type", OrderType.curOrder);
			showWindow(getCurrentActivity(), OrderWin.class, bundle);
			break;
		default:
			break;
		}

		if (mode == MapMode.GoToOrder) {
			return;
		}

		Class<?> winClass = null;
		// With no single order the whole list goes to OrdersWin; with one, OrderWin opens that
		// order and gets the list alongside.
		if (order == null) {
			bundle.putParcelableArray("orderspos", orders);
			bundle.putSerializable("type", orderType);
			if (parkingName != null) {
				bundle.putString("parkingName", parkingName);
			}
			winClass = OrdersWin.class;
		} else {
			bundle.putParcelable("orderpos", order);
			bundle.putParcelableArray("orderspos", orders);
			bundle.putSerializable("type", orderType);
			winClass = OrderWin.class;
		}
		showWindow(MapWin.this, winClass, bundle);
	}

	public void btLeftClick(final View v) {
		openParkings();
	}

	public void btRightClick(final View v) {
		// Reframes on demand from the current order points and GPS fix.
		zoomToOrders();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		setContentView(R.layout.map);
		leftButton = (Button) findViewById(R.id.left);
		rightButton = (Button) findViewById(R.id.right);

		// Runs synchronously before initMap, so the fields are filled before the map callback can
		// place markers.
		new SafeRunnable() {

			@Override
			public void execute() {
				if (extras == null)
					return;
				orderType = (OrderType) extras.getSerializable("type");
				order = extras.getParcelable("order");
				parkingName = extras.getString("parkingName");

				if (extras.getBoolean("onOrder", false)) {
					setMode(MapMode.GoToOrder);
				}

				final Parcelable[] copy = extras.getParcelableArray("orders");
				if (copy == null) {
					return;
				}

				// The Parcelable[] from the bundle is copied into a typed OrderPos[]; every
				// element must be an OrderPos.
				orders = Arrays.copyOf(copy, copy.length, OrderPos[].class);
			}
		}.run();
		initMap();
	}

	@Override
	public void onInfoWindowClick(final Marker marker) {
		final String adr = marker.getTitle();
		if (adr == null) {
			return;
		}
		OrderPos pos = null;
		// The first order whose pickup address equals the marker title is taken, so orders that
		// share an address resolve to the earliest one.
		if (order != null && adr.equals(order.order.fromAddress)) {
			pos = order;
		} else if (orders != null) {
			for (final OrderPos item : orders) {
				if (adr.equals(item.order.fromAddress)) {
					pos = item;
					break;
				}
			}
		}
		if (pos == null) {
			return;
		}
		openOrder(pos);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests the map again only if it has not arrived yet.
		initMap();
	}
}
