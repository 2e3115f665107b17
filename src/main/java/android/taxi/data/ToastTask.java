package android.taxi.data;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast; to be posted to the main thread. Without a context nothing is shown.
 */
public class ToastTask extends SafeRunnable {

	private Context context;
	private String message;
	private int duration;

	public ToastTask(Context context, String message, int duration) {
		this.context = context;
		this.message = message;
		this.duration = duration;
	}

	@Override
	public void execute() {
		if (context == null) return;
		Toast.makeText(context, message, duration).show();
	}

}
