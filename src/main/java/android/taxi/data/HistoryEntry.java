/*
 * A message history record holding the text, the sender and recipient ids, and a server timestamp
 * taken when it is created. toString shows the direction and the time of day.
 */
package android.taxi.data;

import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.util.NumberText;

import java.util.Calendar;

public class HistoryEntry {
	public String text;
	public int sourceId;
	public int targetId;
	public long timeMillis;

	public HistoryEntry() {
	}

	public HistoryEntry(String text, int sourceId, int targetId) {
		this.text = text;
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.timeMillis = TaxiAppController.getServerTime();
	}

	public String toString() {
		// A null text stands for an empty history and yields a fixed placeholder message.
		if (text == null) return "Сообщений в истории нет";
		StringBuilder builder = new StringBuilder();
		// A target equal to this device's callId marks the message as incoming and shows the
		// sender; any other target marks it as outgoing and shows the recipient.
		if (targetId == AppConfig.callId) builder.append("Входящее с ").append(sourceId);
		else builder.append("Исходящее на ").append(targetId);
		builder.append("\n");
		// The clock time is shown as HH:mm:ss in the device's default time zone, not the server's.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMillis);
		builder.append(NumberText.padTwo(cal.get(Calendar.HOUR_OF_DAY))).append(":");
		builder.append(NumberText.padTwo(cal.get(Calendar.MINUTE))).append(":");
		builder.append(NumberText.padTwo(cal.get(Calendar.SECOND)));
		return builder.toString();
	}
}
