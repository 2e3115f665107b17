/*
 * A task that pushes parking data to the parkings window and then replays the last park status
 * packet, if there is one, through the controller's packet handler.
 */
package android.taxi.data;

import android.taxi.TaxiAppController;
import android.taxi.activities.ParkingsWin;

public class ShowParkingsTask extends SafeRunnable {

	private ParkingInfo[] parkings;

	public ShowParkingsTask(ParkingInfo[] parkings) {
		this.parkings = parkings;
	}

	@Override
	public void execute() {
		ParkingsWin.updateSlots(parkings);
		// The replay is skipped when no park status has been received yet.
		if (TaxiAppController.lastParkStatus != null) {
			TaxiAppController.handlePacket(TaxiAppController.lastParkStatus, false);
		}
	}

}
