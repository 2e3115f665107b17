/*
 * Shows the numbers of the cars waiting at one parking. onCreate shows a loading placeholder and
 * sends a query for the parking id taken from the intent. The reply is passed to the static
 * setCarList, which hands it to the open window on the UI thread. The list is rebuilt on each
 * update, and tapping an entry toasts its call sign.
 */
package android.taxi.activities;

import android.os.Bundle;
import android.taxi.data.SafeRunnable;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.QueryPacket;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import ru.elite.client.R;

public class CarListWin extends WinManager implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private String[] cars;

	/**
	 * Lets the static setCarList reach the open window. It is set in onCreate and cleared in
	 * onDestroy unless a newer window has taken it.
	 */
	private static CarListWin instance;
	
	private void showCars(String[] cars) {
		this.cars = cars;
		ListView view = (ListView) findViewById(R.id.carList);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cars);
		view.setAdapter(adapter);
		view.setOnItemClickListener(this);
	}

	/**
	 * May be called from any thread; it does nothing when no window is open, so a reply arriving
	 * after the window closes is dropped.
	 */
	public static void setCarList(final short[] cars) {
		if (instance != null)
			instance.runOnUiThread(new SafeRunnable() {
				@Override
				public void execute() {
					instance.updateCars(cars);
				}
			});
	}

	/**
	 * Each short becomes its decimal string, so {12, 305} gives "12" and "305"; an empty array
	 * instead shows one placeholder line saying no cars are parked.
	 */
	public void updateCars(short[] cars) {
		String[] result = new String[cars.length];
		for (int i = 0; i < cars.length; i++)
			result[i] = String.valueOf(cars[i]);

		if (cars.length == 0)
			result = new String[] { "Машин на стоянке нет" };
		

		showCars(result);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.parkings:
			showWindow(this, ParkingsWin.class);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first so setCarList always targets the newest window, even while an older one is
		// still alive.
		instance = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.carlist);

		showCars(new String[] { "Загрузка..." });

		String parkingName = getIntent().getExtras().getString("parkingName");
		byte parkingId = getIntent().getExtras().getByte("parkingId");
		ConnectionManager.getInstance().sendPacket(
				new QueryPacket((byte) 9, parkingId));

		((Button) findViewById(R.id.back)).setOnClickListener(this);
		((Button) findViewById(R.id.parkings)).setOnClickListener(this);

		setTitle("Список машин: " + parkingName);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (instance == this)
			instance = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// cars holds exactly what the adapter shows, so position indexes it directly.
		String car = cars[position];
		Toast.makeText(getCurrentActivity(), "Позывной " + car,
				Toast.LENGTH_SHORT).show();
	}
}
