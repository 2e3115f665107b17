/*
 * Lists the most recent messages, held in a static history shared across the app, and shows a
 * message's text in a dialog when its row is tapped. addEntry can be called while no window is
 * open; onCreate renders a snapshot of the history once. An int "from" extra turns the back button
 * from opening the standard messages window into closing this one, and it also blocks the main
 * menu.
 */
package android.taxi.activities;

import android.os.Bundle;
import android.taxi.data.HistoryEntry;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.LinkedList;

import ru.elite.client.R;

public class MessagesHistoryWin extends WinManager implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * История сообщений
	 */
	private static LinkedList<HistoryEntry> history = new LinkedList<>();
	/**
	 * Backing array for the adapter; when the history is empty its single slot holds a blank
	 * entry.
	 */
	private HistoryEntry items[] = new HistoryEntry[1];
	/**
	 * Integer.MIN_VALUE means no "from" extra was given.
	 */
	private int from = Integer.MIN_VALUE;

	public static void addEntry(final HistoryEntry e) {
		// Keeps at most 20 entries by dropping the oldest from the head before appending, so the
		// 21st call removes the first entry.
		if (history.size() >= 20)
			history.remove();
		history.add(e);
	
	}

	private void showHistory() {
		if (history.size() == 0) {
			items[0] = new HistoryEntry();
		} else {
			// toArray reuses items only when the history fits in it (one entry); a longer history
			// gets a new array, and the click handler then indexes that array.
			items = history.toArray(items);
		}
		final ListView lv = (ListView) findViewById(R.id.carList);
		lv.setAdapter(new ArrayAdapter<HistoryEntry>(this, android.R.layout.simple_list_item_1, items));
		lv.setOnItemClickListener(this);
	}

	/**
	 * @see android.taxi.activities.WinManager#openMainMenu()
	 */
	@Override
	protected void openMainMenu() {
		// The main menu opens only when no from value was given.
		if (from == Integer.MIN_VALUE) {
			super.openMainMenu();
		}
	}

	/**
	 * @see android.taxi.activities.WinManager#openParkings()
	 */
	@Override
	protected void openParkings() {
		// With a from value, back closes this window; without one, it opens StandartMessagesWin.
		if (from != Integer.MIN_VALUE) {
			closeWindow();
		} else {
			showWindow(this, StandartMessagesWin.class);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// Only the back button reacts; clicks on the parkings button, whose text is cleared, fall
		// to the default branch.
		case R.id.back:
			openParkings();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carlist);
		((Button) findViewById(R.id.back)).setOnClickListener(this);
		((Button) findViewById(R.id.parkings)).setOnClickListener(this);
		((Button) findViewById(R.id.back)).setText("Назад");
		((Button) findViewById(R.id.parkings)).setText("");
		setTitle("История сообщений");
		showHistory();

		// A value of -1 is stored as 0, and any value that is supplied makes back close the
		// window.
		from = getIntent().getExtras().getInt("from", Integer.MIN_VALUE);
		if (from == -1) {
			from = 0;
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Rows whose entry has null text open nothing.
		final HistoryEntry m = items[position];
		if (m.text != null) {
			buildMessageDialog(m.text, null).setTitle(m.toString()).show();
		}
	}
}
