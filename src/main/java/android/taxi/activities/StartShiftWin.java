/*
 * Screen for requesting a shift opening. It lists the cars the driver may use, and after a
 * confirmation dialog it opens the camera screen with the chosen name. onCreate shows a
 * placeholder row, records the static instance and sends query packet 13. Replies come in through
 * postCars and postMessage, which hop onto the UI thread via that instance. instance is cleared in
 * onPause and set again in onResume, so posts that arrive while the screen is paused are dropped.
 */
package android.taxi.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.taxi.AppConfig;
import android.taxi.data.SafeRunnable;
import android.taxi.net.ConnectionManager;
import android.taxi.events.order.QueryPacket;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import ru.elite.client.R;

public class StartShiftWin extends WinManager implements View.OnClickListener, AdapterView.OnItemClickListener {
  
  /**
   * Static handle that lets the packet-handling side reach the visible screen. It is non-null only
   * between onCreate/onResume and onPause.
   */
  private static StartShiftWin instance;
  private String[] cars;
  
  /**
   * May be called from any thread. The message is marshalled to the UI thread, and nothing happens
   * when no screen is active.
   */
  public static void postMessage(final String message) {
    if (instance != null)
      instance.runOnUiThread(new SafeRunnable() {
        @Override
        public void execute() {
          instance.showMessage(message);
        }
      });
  }

  public static void postCars(final String[] cars) {
    if (instance != null)
      instance.runOnUiThread(new SafeRunnable() {
        @Override
        public void execute() {
          instance.updateCarList(cars);
        }
      });
  }
  
  /**
   * The array is kept so that onItemClick can map a list position back to a name. The adapter and
   * the cars field share the same indices.
   */
  private void fillCarList(String[] cars) {
    this.cars = cars;
    ListView listView = (ListView) findViewById(R.id.carList);
    listView.setAdapter(new ArrayAdapter<String> (this, 
       android.R.layout.simple_list_item_1, cars));
    listView.setOnItemClickListener(this);
  }
  
  public void showMessage(String text) {
    AlertDialog.Builder dialog = buildMessageDialog(text, StandartMessagesWin.class);  
    dialog.show();
  }

  /**
   * An empty reply shows a message naming the call sign instead of an empty list. That dialog's
   * Back button or cancel leads to StandartMessagesWin.
   */
  public void updateCarList(String[] cars) {
    if (cars.length == 0)
      showMessage("Список водителей, которые могут работать на данном позывном (" + AppConfig.callId + "), пуст.");
    else
      fillCarList(cars);
  }

  public void openCamera(String carName) {
    Bundle extras = new Bundle();
    extras.putString("driverName", carName);
    WinManager.showWindow(this, CameraPreviewWin.class, extras);
  }
  
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back:
        WinManager.showWindow(this, StandartMessagesWin.class);    
        break;
      case R.id.parkings:
        WinManager.showWindow(this, ParkingsWin.class);    
        break;
      default:
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.carlist);
    
    // Placeholder row shown until the server list arrives. onItemClick checks for this text so
    // that tapping it does nothing.
    fillCarList(new String[] {"Загрузка..."});
    
    // instance is assigned before the query is sent, so a fast reply can already find this screen.
    instance = this;
    ConnectionManager.getInstance().sendPacket(new QueryPacket((byte) 13));

    ((Button)findViewById(R.id.back)).setOnClickListener(this);
    ((Button)findViewById(R.id.back)).setText("Назад");
    ((Button)findViewById(R.id.parkings)).setOnClickListener(this);
    
    setTitle("Запрос открытия смены");
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // position indexes whichever array was last passed to fillCarList, either the placeholder or
    // the server list.
    final String car = cars[position];
    if (car == "Загрузка...") return;
    AlertDialog.Builder dialog = buildMessageDialog("Вы открываете смену на " + car + ". " +
        "Сфотографируйте свой автомобиль так, чтобы были видны гос. номер и горящая шашка.", 
        StandartMessagesWin.class);
    // Continue opens the camera for the chosen car. Back or cancel, set up by buildMessageDialog,
    // returns to StandartMessagesWin.
    dialog.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        openCamera(car);
      }
    }).show();
  }
  
  /**
   * Clearing instance stops background posts from touching a screen that is not in the foreground.
   */
  @Override
  public void onPause() { instance = null; super.onPause(); }
  
  @Override
  public void onResume() {
    super.onResume(); instance = this;
  }
}
