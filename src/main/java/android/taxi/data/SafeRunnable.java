/*
 * A Runnable base class whose subclasses put their work in execute. run logs any Exception and
 * reports it to the server instead of letting it escape; Errors still propagate.
 */
package android.taxi.data;

import android.taxi.net.ConnectionManager;
import android.util.Log;

import java.io.IOException;

public abstract class SafeRunnable implements Runnable {

	public abstract void execute() throws IOException, InterruptedException;

	@Override
	public void run() {
		try {
			execute();
		} catch (Exception e) {
			Log.e(SafeRunnable.class.getSimpleName(), "runUnsafe() in SafeRunnable error:", e);
			ConnectionManager.reportExceptionWithMessage(e, "runUnsafe() in SafeRunnable error:\n");
		}
	}
}
