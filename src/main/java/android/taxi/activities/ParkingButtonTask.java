/*
 * A task run on the UI thread that either wires a button to pick a parking in ParkingsWin or
 * changes the button's text and/or background. execute chooses the mode from parkingId: any value
 * other than -1 makes this object the button's click listener, and a click passes that id to
 * parkingsWin.selectParking.
 */
package android.taxi.activities;

import android.taxi.data.SafeRunnable;
import android.view.View;
import android.widget.Button;

class ParkingButtonTask extends SafeRunnable implements View.OnClickListener {
  /**
   * These are sentinels: -1 means no parking to select, 0 means leave the background alone, and a
   * null text leaves the label unchanged.
   */
  Button button; String text; int backgroundRes = 0; int parkingId = -1;
  
  ParkingsWin parkingsWin;
  

  public ParkingButtonTask(Button button, int parkingId, ParkingsWin parkingsWin) {
    this.button = button;
    this.parkingId = parkingId; 
    this.parkingsWin = parkingsWin;
  }


  public ParkingButtonTask(Button button, String text) {
    this.button = button;
    this.text = text;
  }

  public ParkingButtonTask(Button button, String text, int backgroundRes) {
    this.button = button;
    this.text = text;
    this.backgroundRes = backgroundRes;
  }
  
  public ParkingButtonTask(Button button, int backgroundRes) {
    this.button = button;
    this.backgroundRes = backgroundRes;
  }


  @Override
  public void execute() {
    // Only the first constructor sets parkingId, so only those tasks attach a listener. Every
    // other constructor falls through to the appearance update.
    if (parkingId != -1)
      button.setOnClickListener(this);
    else {
      if (text != null) button.setText(text);
      if (backgroundRes != 0) button.setBackgroundResource(backgroundRes);
      button.refreshDrawableState();
    }
  }


  @Override
  public void onClick(View v) {
    parkingsWin.selectParking(parkingId);
  }
}
