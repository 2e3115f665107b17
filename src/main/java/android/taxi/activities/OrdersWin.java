/*
 * Shows a list of orders of one type (new, free at a parking, pre-booked or current) and opens the
 * chosen order in OrderWin. onCreate first shows a loading row, then uses any orders passed in the
 * extras, or else sends a query packet picked by type. The static openOrders reaches the open
 * window through instance and fills it on the UI thread. OrderAdapter renders each order as themed
 * HTML with its address, comment, phone, destinations and amount, and forwards taps on the text to
 * onItemClick. The window also keeps NewOrderService's screen flag in step with its lifecycle and
 * can pass the list on to MapWin.
 */
package android.taxi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.taxi.AppConfig;
import android.taxi.data.Order;
import android.taxi.data.OrderPos;
import android.taxi.data.SafeRunnable;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.QueryPacket;
import android.taxi.services.NewOrderService;
import android.taxi.util.Utils;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.json.JsonPath;

import java.util.List;

import ru.elite.client.R;

public class OrdersWin extends WinManager implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy unless a newer window has taken it; this lets
	 * openOrders reach the open window.
	 */
	private static OrdersWin instance;

	/**
	 * Returns the raw data of a theme attribute without resolving references; colorHex and the
	 * group background both use the result as a resource id.
	 */
	public static int resolveAttr(final Context context, final int attr) {
		final TypedValue a = new TypedValue();
		context.getTheme().resolveAttribute(attr, a, false);
		return a.data;
	}

	public static void openOrders(final OrderPos[] orders, final OrderType type) {
		// Only a window still waiting for orders is filled; once orders is set, later calls are
		// ignored.
		if ((instance != null) && (instance.orders == null)) {
			instance.runOnUiThread(new SafeRunnable() {

				@Override
				public void execute() {
					instance.setOrders(orders);
				}
			});
		}
	}

	public static String colorHex(final Context context, final int attr) {

		final int color = resolveAttr(context, attr);
		// The alpha byte is masked off and the rest is printed as six hex digits, so 0xFF336699
		// becomes "#336699".
		return String.format("#%06X", 0xFFFFFF & context.getResources().getColor(color));
	}

	private OrderType orderType = OrderType.freeOrder;
	/**
	 * An empty string stands for no parking name given.
	 */
	private String parkingName = "";
	/**
	 * Null while only a placeholder row is shown; both row taps and openOrders check it.
	 */
	private OrderPos[] orders = null;

	private void showOrders(final OrderPos[] ord) {
		final ListView lv = (ListView) findViewById(R.id.carList);
		lv.setAdapter(new OrderAdapter(this, android.R.layout.simple_list_item_1, ord, this));
	}

	/**
	 * An empty array shows a placeholder row but leaves orders null. Row taps are then ignored,
	 * and a later openOrders is still accepted.
	 */
	public void setOrders(OrderPos[] ord) {
		if (ord.length == 0) {
			ord = new OrderPos[1];
			final OrderPos item = new OrderPos();
			item.order.fromAddress = "Заказов нет";
			ord[0] = item;
		} else {
			this.orders = ord;
		}
		showOrders(ord);
	}

	@Override
	protected void openParkings() {
		// A new-order list cannot be left by back or by the parkings route.
		if (orderType == OrderType.newOrder) {
			return;
		}
		super.openParkings();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.parkings:
			// The map button hands the current list, type and parking name to MapWin.
			final Bundle b = new Bundle();
			b.putParcelableArray("orders", orders);
			b.putSerializable("type", orderType);
			if (parkingName != "") {
				b.putString("parkingName", parkingName);
			}
			showWindow(getCurrentActivity(), MapWin.class, b);
			break;
		case R.id.back:
			final ListView listView = (ListView) findViewById(R.id.carList);
			listView.post(new SafeRunnable() {

				@Override
				public void execute() {
					final int itemCount = listView.getCount();
					final int lastItem = listView.getLastVisiblePosition();
					// Pages the list: the last visible row moves to the top, and at the end the
					// list wraps to row 0. Example: with 10 rows and rows 0–4 visible it selects
					// 4; when row 9 is visible it selects 0.
					final int newItem = lastItem >= itemCount - 1 ? 0 : lastItem;
					listView.setSelection(newItem);
				}
			});
			break;
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// The service flags are set and instance is taken before super.onCreate runs.
		NewOrderService.orderScreenShown = true;
		NewOrderService.singleOrder = false;
		instance = this;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.carlist);

		((Button) findViewById(R.id.parkings)).setText("На карте");
		// A placeholder row shows until real orders arrive; orders stays null, so taps on it are
		// ignored.
		OrderPos[] o = new OrderPos[1];
		OrderPos items = new OrderPos();
		items.order.fromAddress = "Загрузка...";
		o[0] = items;

		showOrders(o);
		((Button) findViewById(R.id.back)).setOnClickListener(this);
		((Button) findViewById(R.id.back)).setEnabled(true);
		((Button) findViewById(R.id.back)).setText("Следующий");
		((Button) findViewById(R.id.parkings)).setOnClickListener(this);
		parkingName = getIntent().getExtras().getString("parkingName");
		if (parkingName == null)
			parkingName = "";
		orderType = (OrderType) getIntent().getExtras().getSerializable("type");
		final byte parkingId = getIntent().getExtras().getByte("parkingId");

		// Orders passed in the extras are shown at once and suppress the query below.
		final Parcelable[] arr = getIntent().getExtras().getParcelableArray("orderspos");
		if (arr != null) {
			o = new OrderPos[arr.length];
			for (int i = 0; i < arr.length; i++) {
				o[i] = (OrderPos) arr[i];
			}
			orders = o;
			showOrders(o);
		}
		// Each type sends its own query only when no orders came with the intent; newOrder sends
		// none and disables the map button.
		if (orderType == OrderType.preOrder) {
			if (orders == null)
				ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 17));
			setTitle("Список предварительных заказов");
		} else if (orderType == OrderType.freeOrder) {
			if (orders == null)
				ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 16, parkingId));
			setTitle("Свободные заказы стоянки " + parkingName);
		} else if (orderType == OrderType.newOrder) {
			((Button) findViewById(R.id.parkings)).setText("");
			((Button) findViewById(R.id.parkings)).setEnabled(false);
			setTitle("Список новых заказов");
		} else if (orderType == OrderType.curOrder) {
			if (orders == null)
				ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 6));
			setTitle("Последний заказ");
		}
		// The position extra, which onItemClick records for OrderWin, selects the row to show
		// first and defaults to 0.
		final int position = getIntent().getExtras().getInt("position", 0);
		((ListView) findViewById(R.id.carList)).setSelection(position);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static reference is cleared only if no newer OrdersWin has replaced it.
		if (instance == this)
			instance = null;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (orders != null) {
			// The position indexes orders directly; this matches the rows because the adapter was
			// given the same array.
			final OrderPos order = orders[position];
			NewOrderService.orderIndex = position;
			final Bundle param = new Bundle();
			// The first visible row is sent along so the list position can be restored.
			int firstVisible = ((ListView) findViewById(R.id.carList)).getFirstVisiblePosition();
			param.putInt("position", firstVisible);
			param.putParcelable("orderpos", order);
			param.putParcelableArray("orderspos", orders);
			param.putSerializable("type", this.orderType);
			if (parkingName != "") {
				param.putString("parkingName", parkingName);
			}
			showWindow(this, OrderWin.class, param);
		}
	}

	public class OrderAdapter extends ArrayAdapter<OrderPos> {

		private OrderPos[] orderArray;
		private android.content.Context context;
		private AdapterView.OnItemClickListener clickListener;

		public OrderAdapter(final android.content.Context context, final int textViewResourceId, final OrderPos[] objects,
				final AdapterView.OnItemClickListener listener) {
			super(context, textViewResourceId, objects);
			this.orderArray = objects;
			this.context = context;
			this.clickListener = listener;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Views are recycled, so every notes branch below sets the background again to replace
			// the previous row's.
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem, null);
			}
			Order item = null;
			// An out-of-range position leaves item null, and the view is then returned unchanged.
			try {
				item = orderArray[position].order;
			} catch (final IndexOutOfBoundsException e) {
			}
			if (item != null) {
				final TextView textView = (TextView) convertView.findViewById(R.id.itemText);
				if (textView != null) {
					final StringBuilder text = new StringBuilder();
					text.append(String.format("<font color=\"%s\">%s</font>", colorHex(context, R.attr.taxiOrderColorAddress),
							item.fromAddress));

					// Comments appear only when AppConfig enables them and the comment is not
					// blank.
					if (AppConfig.ordListShowComment && (item.comment != null) && !item.comment.trim().isEmpty()) {

						final String comment = item.comment;
						if ((comment != null) && !comment.trim().isEmpty()) {
							String commentFinal = Utils.stripCode(comment);
							// Removes a trailing dd.dd.dd digit group and spaces out pipe
							// separators, so "a|b 12.34.56" becomes "a | b ".
							commentFinal = commentFinal.replaceAll("[0-9]{2}\\.[0-9]{2}\\.[0-9]{2}$", "");
							commentFinal = commentFinal.replaceAll("\\|", " | ");

							colorHex(context, R.attr.taxiOrderColorAddress);
							final String colorHex = colorHex(context, R.attr.taxiOrderColorCommentElite);
							text.append("<font color=\"" + colorHex + "\"> | " + commentFinal + "</font>");
						}
					}
					if (item.paid) {
						text.append("<br>(по договору)");
					}
					String notes = item.notes;
					if (notes == null) {
						notes = "";
					}
					int rid = 0;
					// Notes pick the row background: two fixed codes and two text tags each have
					// their own drawable, any other non-empty value gets the theme's group
					// background, and empty gets the theme's default button.
					if (notes.equals("@1")) {
						rid = AppConfig.getSelectedTheme().buttonResId;
						convertView.setBackgroundResource(rid);
					} else if (notes.equals("@2")) {
						rid = R.drawable.registred_btn;
						convertView.setBackgroundResource(rid);
					} else if (notes.equals("пр")) {
						rid = R.drawable.button_light_pred;
						convertView.setBackgroundResource(rid);
						// The phone is added here except in pre-order lists, where the check below
						// adds it, so it appears at most once.
						if ((item.phone != null) && (orderType != OrderType.preOrder))
							text.append("<br>").append(item.phone);
					} else if (notes.equals("дг")) {
						rid = R.drawable.button_light_contract;
						convertView.setBackgroundResource(rid);
					} else if (notes.length() > 0) {
						rid = resolveAttr(context, R.attr.taxiButtonGroup);
						
						convertView.setBackgroundResource(rid);
					} else {
						rid = AppConfig.getSelectedTheme().buttonResId;
						convertView.setBackgroundResource(rid);
					}

					if ((item.phone != null) && (orderType == OrderType.preOrder)) {
						text.append("<br>").append(item.phone);
					}

					// Добавляем конечные адреса заказа
					final org.json.simple.JSONObject path = JsonPath.parseObject(item.extra);
					// A "v" value of "hide" suppresses both the destinations and the amount.
					final String visibility = JsonPath.getString(path, "v");

					if (item.extra != null) {
						final List<String> destinations = OrderWin.parseAddresses(new JsonPath(item.extra));
						if (!destinations.isEmpty()) {
							if ((visibility == null) || !visibility.equals("hide")) {
								final String destinationColor = colorHex(context, R.attr.taxiOrderColorDestination);
								for (final String addr : destinations) {
									text.append(" ==> ").append("<font color=\"" + destinationColor + "\">" + addr + "</font>");
								}
							}
						}
					}

					// Выясняем сумму заказа
					final Float amount = JsonPath.getFloat(JsonPath.parseObject(item.extra), "amount");
					// The amount is printed with no decimals, so 350.6 shows as 351 р.
					if ((amount != null) && (amount > 0)) {
						if ((visibility == null) || !visibility.equals("hide")) {
							text.append(String.format(" | <font color=\"%s\">%1.0f р.</font>",
									colorHex(context, R.attr.taxiTaxometerColor2), amount));
						}
					}
					textView.setText(Html.fromHtml(text.toString()));
					textView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							// Taps on the text are forwarded as item clicks with a null parent, so
							// they reach onItemClick with the row position.
							clickListener.onItemClick(null, v, position, 0L);
						}

					});
				}
			}
			return convertView;
		}
	}

	public enum OrderType {
		newOrder, freeOrder, preOrder, curOrder;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Menu opens the main menu except on new-order lists, and the key is consumed either
			// way.
			if (orderType != OrderType.newOrder) {
				showWindow(this, MainMenuWin.class);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back goes through openParkings, which does nothing for new-order lists, so back is
			// consumed there.
			openParkings();
			return true;
		default:
			// Other keys pass through, except that new-order lists let OrderWin decide whether
			// they are handled.
			return orderType != OrderType.newOrder ? false : OrderWin.isHandledKey(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The service flag follows whether this list is in the foreground.
		NewOrderService.orderScreenShown = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		NewOrderService.orderScreenShown = true;
	}
}
