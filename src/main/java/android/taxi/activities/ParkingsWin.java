/*
 * Shows a grid of parking buttons and keeps it in step with packets that arrive from outside the
 * activity. updateSlots stores the parking list and binds each entry to a button. showStatus
 * stores the latest status packet, relabels and colours the buttons, plays a sound and starts a
 * blink when order counts rise, and refreshes the title. Static fields (instance, status,
 * pendingSlots, slotButtons) keep data that arrives while the window is paused, and onResume
 * reapplies it. Lists longer than one page get extra hidden rows, with the last cell of each page
 * acting as a "next" button. Tapping a parking opens a dialog that opens order or car windows or
 * sends register and unregister queries.
 */
package android.taxi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.taxi.AppConfig;
import android.taxi.OrderManager;
import android.taxi.TaxiAppController;
import android.taxi.TaxometerSounds;
import android.taxi.callbacks.StateListener;
import android.taxi.data.ParkingInfo;
import android.taxi.data.SafeRunnable;
import android.taxi.events.order.EmptyPacket;
import android.taxi.events.order.ParkStatusPacket;
import android.taxi.events.order.QueryPacket;
import android.taxi.net.ConnectionManager;
import android.taxi.net.ConnectionManager.ConnectionState;
import android.taxi.services.MainService;
import android.taxi.services.OpenActiveActivityService;
import android.taxi.util.NetworkStatus;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import ru.elite.client.R;

public class ParkingsWin extends WinManager implements StateListener, View.OnClickListener {
	/**
	 * rowsPerPage starts at 4 but onCreate replaces it with the row count of the layout's button
	 * table. buttonsPerRow is fixed at 3 and drives the page size and the cell-index maths in
	 * bindSlots.
	 */
	private int rowsPerPage = 4, buttonsPerRow = 3;
	int itemLayout = R.layout.line;
	/**
	 * Rows are created GONE, so added pages stay hidden until showPage reveals them. Height 0 with
	 * weight 1/rowsPerPage (0.25 for 4 rows) splits the table height evenly among the visible
	 * rows.
	 */
	private @SuppressLint("InflateParams") LinearLayout createRow(LayoutInflater inflater, LinearLayout buttonTable) {
		View row = inflater.inflate(itemLayout, null);
		row.setVisibility(View.GONE);
		float buttonWeight = 1f / rowsPerPage;
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,buttonWeight));
		return (LinearLayout)row;
	}
	
	/**
	 * Set in onResume and cleared in onPause. While it is null, the static entry points only save
	 * state for the next resume.
	 */
	public static ParkingsWin instance;
	static Thread alertThread;
	/**
	 * Lets only one blink thread run at a time: set by startAlertBlink and cleared by AlertBlinker
	 * when it ends.
	 */
	static boolean alertRunning;
	public static volatile ParkStatusPacket status;
	private static volatile ParkingInfo[] pendingSlots;
	/**
	 * Each bound parking is mapped to its button. bindSlots clears and refills the map, and
	 * findSlot searches its keys by id, so a parking counts as known only after it has been bound.
	 */
	private static Hashtable<ParkingInfo, Button> slotButtons=new Hashtable<ParkingInfo, Button>();
	
	public static void showStatus(ParkStatusPacket p){
		
		// отображаем на текущей странице, если она есть
		if(instance!=null) instance.applyStatus(p);
		
		// Звуковой сигнал, если на стоянке прибавились заказы, таксометр не включен и нет текущего заказа
		boolean haveFree=false;
		ParkingInfo slots[]=p.getEntries();
		// status still holds the previous packet here, because it is replaced only after this
		// loop. If parking 5 had 2 orders before and has 3 now, 2 < 3 sets haveFree.
		for(int n=0; n < slots.length; n++){ if(findSlot(slots[n].id)!=null) if(getFreeCount(slots[n].id)<slots[n].orderCount) haveFree=true; }
		if(haveFree) if(!TaxometrWin.getSession().isStarted() && !OrderManager.hasOrder()){
			final Activity activity=WinManager.getCurrentActivity(); activity.runOnUiThread(new SafeRunnable(){
				@Override public void execute() { TaxometerSounds.playPlaceSound(activity); }});
		}
		
		// сохраняем состояние для последующих страниц
		status=p;
		// The title is styled from status, so only once it holds the new packet.
		final ParkingsWin win=instance;
		if(win!=null) win.runOnUiThread(new SafeRunnable(){ @Override public void execute() { win.showStatusTitle(); }});
	}

	/** инициализация обновлением списка стоянок. Если окна нет то сохранит для показа после открытия */
	public static void updateSlots(ParkingInfo[] sl){ 
		// The list is always saved, even with a window open, so onResume can rebind it after
		// pause.
		pendingSlots=sl;
		if(instance!=null) instance.bindSlots(sl);
	}
	
	static int getFreeCount(int parkNo){
		if(status!=null) {
			ParkingInfo[] statusValues = status.getEntries();
			for(int n=0; n<statusValues.length; n++) if(statusValues[n].id == parkNo) return statusValues[n].orderCount;
		} return 0;
	}
	
	/** Обновить надписи и фон кнопок стоянок по полученному состоянию */
	private void applyStatus(ParkStatusPacket parkStatus){
		// The packet's park number is stored before the loop, so the check below marks the
		// driver's own parking from this same packet.
		TaxiAppController.parkNo=parkStatus.parkNo;


		// If status arrives before any binding but a list is waiting, bind it first so the entries
		// below can be matched.
		if(slotButtons.isEmpty() && pendingSlots!=null) bindSlots(pendingSlots);

		// если стоянки неизвестны, запрашиваем их список у сервера
		boolean needSendQuery=false;
		if(!slotButtons.isEmpty()){
			ParkingInfo slots[]=parkStatus.getEntries();
			ArrayList<Button> freeList=new ArrayList<Button>();
			for(int n=0; n < slots.length; n++){
				// An entry whose id is not bound means the list here is stale. One list query is
				// sent after the loop, however many entries miss.
				ParkingInfo slot=findSlot(slots[n].id); if(slot==null) {  needSendQuery=true; continue; }
				int background = AppConfig.getSelectedTheme().buttonResId;
				Button button=slotButtons.get(slot);
				StringBuffer tmp = new StringBuffer(); tmp.append(slot.name).append(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?" ":"\n")
				.append(slots[n].details);
				// Background priority: theme default, then the free-order background if orders
				// exist, then the registered drawable for the driver's own parking, which
				// overrides both.
				if(slots[n].orderCount > 0) background = AppConfig.getSelectedTheme().freeButtonResId;
				if(slots[n].id==TaxiAppController.parkNo) { 
					tmp.append(" (").append(parkStatus.zone).append(")"); 
					background = R.drawable.registred_btn;
				} else if(getFreeCount(slots[n].id)<slots[n].orderCount) freeList.add(button);
				if(slots[n].orderCount>0) tmp.append(" - ").append(slots[n].orderCount);
				// A trailing asterisk marks the parking given in assignedParkNo.
				if(parkStatus.assignedParkNo==slots[n].id) tmp.append(" *");
				// Updates are posted to the UI thread because showStatus can call this from a
				// non-UI thread.
				runOnUiThread(new ParkingButtonTask(button, tmp.toString(), background));
			} if(freeList.size()>0) startAlertBlink(freeList);
		} else needSendQuery=true;
		if(needSendQuery) ConnectionManager.getInstance().sendPacket(new QueryPacket((byte)1));
	}

	private void bindSlots(ParkingInfo[] slots){
		// ensurePages returns at once if paging is already set up, so rows are added only once per
		// activity instance.
		if(slots.length > rowsPerPage*buttonsPerRow) ensurePages(slots.length); 
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.buttonTable);
		if(linearLayout!=null){
			slotButtons.clear();
			int n=0;
			for(int r = 0; r < linearLayout.getChildCount(); r ++) {
				LinearLayout row = (LinearLayout)linearLayout.getChildAt(r);
				for(int c = 0; c < row.getChildCount();c++){
					Button b=((Button)row.getChildAt(c));
					// добавляем кнопку переключения 
					if((buttonsPerRow*r+c+1) % (rowsPerPage*buttonsPerRow)==0 && paged) { 
						runOnUiThread(new ParkingButtonTask(b, "Следующий")); 
						runOnUiThread(new ParkingButtonTask(b, -2, this)); 
						continue; 
					}
					// Cells past the end of the slot list lose their previous text and listener,
					// as before any list came, and get no map entry.
					if(n >= slots.length) { final Button spare=b; runOnUiThread(new SafeRunnable(){ @Override public void execute() { spare.setText(""); spare.setOnClickListener(null); }}); continue; }
					ParkingInfo p = slots[n++];
					slotButtons.put(p, b);
					StringBuffer tmp = new StringBuffer(); tmp.append(p.name).append(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?" ":"\n").append(p.details);
					runOnUiThread(new ParkingButtonTask(b, tmp.toString()));
					runOnUiThread(new ParkingButtonTask(b, p.id ,this)); 
				}
			}
		}
	}

	private boolean paged=false;
	private int currentPage=0, pageCount=0;
	/**
	 * A page is shown by toggling row visibility and is not posted to the UI thread. Its only
	 * shown caller is a button click.
	 */
	private void showPage(int n){
		final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.buttonTable);
		for(int c = 0; c<linearLayout.getChildCount(); c++) {
			LinearLayout row = (LinearLayout)linearLayout.getChildAt(c);
			// A page is the block of `rowsPerPage` consecutive rows starting at rowsPerPage*n. For n=1 and
			// rowsPerPage=3 that is rows 3 to 5.
			if(rowsPerPage*n<=c && c<rowsPerPage*n+rowsPerPage) row.setVisibility(View.VISIBLE);
			else row.setVisibility(View.GONE);
		} currentPage=n;
	}
	
	/**
	 * One cell per page is kept for "next", so a page holds page size minus one parkings. For 25
	 * parkings with 4×3 pages: rest = 25-11 = 14. The first pass adds 4 rows (pageCount 2, rest
	 * 3), the second adds 4 more (pageCount 3, rest -8), giving 33 cells for parkings.
	 */
	private synchronized void ensurePages(int i){ 
		if(paged) return;
		final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.buttonTable);
		if(linearLayout!=null){
			int slotsPerPage=rowsPerPage*buttonsPerRow-1;
			// стоянок больше, чем помещается на одной странице
			int rest=i-slotsPerPage; 
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			pageCount=1;
			// добавить в linearLayout строки с кнопками в соответствие с кол-вом стоянок
			do { 
				for(int r = 0; r < rowsPerPage; r ++) 
					linearLayout.addView(createRow(inflater, linearLayout));
				pageCount++; rest-=slotsPerPage; 
			} while(rest>0);
			currentPage=0; paged=true;
		}
	}
	
	/** Проверить можем ли мы работать. */
	private boolean checkStart(){
		
		// An open order takes priority: this window closes and the order window opens instead.
		if(OrderManager.hasOrder()){
			ConnectionManager.sendLogToServer("Попали на стоянки в режиме текущего заказа!");
			closeWindow(); OrderManager.openOrderWin(); return false;
		}
		
		if(MainService.isRunning()) {
			Bundle bundle=getIntent().getExtras(); 
			// With the service running, the window is kept only when extras exist and are either
			// empty or set closeAfter. Null extras fall through to closing and starting
			// OpenActiveActivityService.
			boolean emptyBundle = bundle!=null && bundle.isEmpty(), closeAfter = (bundle!=null) && bundle.getBoolean("closeAfter", false);
			if(closeAfter || emptyBundle) return true; closeWindow();
			startService(new Intent(this, OpenActiveActivityService.class)); return false;
		} 
		else {
			// First start: load settings, import the properties file (an IOException is ignored),
			// apply the theme, show the news window and start MainService.
			AppConfig.loadConfig(this);
			try{ AppConfig.importProperties("elite.properties");
			} catch(IOException e) {}
			
			AppConfig.applyTheme();
			// показываем новости
			Bundle b=new Bundle(); b.putBoolean("breakingNews",true); WinManager.showWindow(this,WebBrowserWin.class, b);
			// запускаемся сами
			startService(new Intent(this, MainService.class)); 
			return true;
		}
	}	

	@Override public void onCreate(Bundle b) { 
		super.onCreate(b); 
		// When checkStart refuses, setContentView is skipped, so the button table is never
		// inflated for this instance.
		if(!checkStart()) return;
		setContentView(AppConfig.getParkingsLayoutResId()); itemLayout=AppConfig.getLineLayoutResId();
		// rowsPerPage is replaced by the number of rows in the layout's button table. Paging and row
		// weights use this value.
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.buttonTable); rowsPerPage = linearLayout.getChildCount();
		// Only these two views use this activity as their click listener. Parking buttons get
		// ParkingButtonTask handlers from bindSlots.
		findViewById(R.id.menu).setOnClickListener(this); findViewById(R.id.messages).setOnClickListener(this); 
		// Если передано сообщение об ошибке, показать его
		try { String err=getIntent().getExtras().getString("error"); if(!err.equals("")) buildMessageDialog(err, null).show(); } catch(Exception e){}
	}
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return super.onKeyDown(keyCode, event); }
	@Override public void onDestroy(){ super.onDestroy(); }
	/**
	 * Detaching here stops connection-state and packet updates from reaching a paused activity.
	 */
	@Override public void onPause() { super.onPause(); ConnectionManager.setStateListener(null); instance=null; }
	/**
	 * Data that arrived while paused is bound and applied again on every resume.
	 */
	@Override public void onResume() { super.onResume(); instance=this; ConnectionManager.setStateListener(this); if(pendingSlots!=null) bindSlots(pendingSlots); 
		if(status!=null) applyStatus(status); showStatusTitle(); }

	// Меняем заголовок окна, когда состояние соединения изменяется
	@Override public void onStateChanged(final ConnectionState state) { this.runOnUiThread(new SafeRunnable(){ @Override public void execute() {
		// Any state not listed leaves the title empty.
		String newTitle="";
		switch(state){ case Connecting: newTitle="Подключаемся..."; break;
		case Connected: newTitle="Подключились."; break;
		case Reconnecting: newTitle="Переподключаемся..."; break;
		case Stopping: newTitle="Отключаемся..."; break;
		case Stopped: newTitle="Отключены."; break;
		default: break; }
		setTitle(newTitle);
	}});}
	// Нажатие кнопок меню и сообщений
	@Override public void onClick(View view) { 
		// Clicks from any other view return without opening a window.
		Class<?> win=null; switch(view.getId()){
		case R.id.menu: win=MainMenuWin.class; break;
		case R.id.messages: win=StandartMessagesWin.class; break;
		default: return; }
		WinManager.showWindow(this,win);
	}

	/** класс для мигания кнопками стоянок при появлении новых заказов */
	public class AlertBlinker extends SafeRunnable { 
		/**
		 * Each run toggles the backgrounds of one fixed list of buttons, posting every change
		 * through the current instance.
		 */
		ArrayList<Button> buttons; public AlertBlinker(ArrayList<Button> b) { buttons=b; } 
		Thread thread=null;
		@Override public void execute(){
			boolean highlighted=false; int n=0;
			while(true) try { 
				// The value is a drawable resource id, alternating between the free-order and
				// default theme backgrounds.
				highlighted=!highlighted; int color = highlighted?AppConfig.getSelectedTheme().freeButtonResId:AppConfig.getSelectedTheme().buttonResId; 
				// Buttons are touched only while a window is showing, and errors here are
				// swallowed so the blink keeps its timing.
				try{ for(Button b : buttons) if(instance!=null) instance.runOnUiThread(new ParkingButtonTask(b, color));
				} catch(Exception e) {}
				// The display toggles every 300 ms and stops after 21 ticks, about 6.3 s. An odd
				// tick count leaves the buttons on priority, the background applyStatus
				// gives to parkings with orders. When the app is stopped, n is forced past the
				// limit so the thread exits after the current sleep.
				if(TaxiAppController.stopped) n=25; Thread.sleep(300L); if((++n) >= 21) { alertRunning=false; return; }
			} catch(final Exception e) { alertRunning=false; return; } }
	};
	
	
	/**
	 * While a blink is running, later lists are dropped rather than queued.
	 */
	void startAlertBlink(ArrayList<Button> freeList){
		if(alertRunning) return; else alertRunning = true;
		alertThread = new Thread(new AlertBlinker(freeList)); alertThread.setName("alertFree"); alertThread.start(); 
	}
	
	private static ParkingInfo findSlot(int parkNo){
		// Linear scan over the bound keys; it returns null when the id was never bound.
		for(ParkingInfo key : slotButtons.keySet()) if(key.id == parkNo) return key; 
		return null;
	}
	
	/**
	 * Нажатие на одну из кнопок номеров стоянок, формируется список доступных действий
	 * @param id номер стоянки
	 */
	protected void selectParking(int id) {
		// -2 is the "next" cell. It wraps after the last page: with pageCount 3 and currentPage 2,
		// next is 3, so page 0 is shown.
		if(id==-2) { int next=currentPage+1; showPage(next >= pageCount?0:next); return; }
		// All dialog actions need a live connection, so none is offered while connecting.
		if(ConnectionManager.getInstance().currentState()!=ConnectionState.Connected) { buildMessageDialog("Подключение ещё не установлено.", null).show(); return; }
		// Диалоговое окно
		final ParkingInfo info=findSlot(id);
		final String[] dialogItems = new String[] {"Свободные заказы", "Все свободные заказы", "Регистрация", "Сняться", "Список автомобилей"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon_syktyvkar_dialog); builder.setTitle("Стоянка \"" + info.name + "\"");
		final ParkingsWin parent=this;
		builder.setItems(dialogItems, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialogInterface, int i) {
		    String message="";
			switch (i) {
			// The selected parking's id and name go to the orders window as extras.
			case 0: // свободные заказы только этой стоянки
			    message="Запрос свободных заказов"; Bundle b=new Bundle(); Class<?> winClass=OrdersWin.class;
			    b.putByte("parkingId", info.id); b.putString("parkingName", info.name);
			   	b.putSerializable("type", OrdersWin.OrderType.freeOrder);
			   	WinManager.showWindow(instance, winClass, b); 
			    break;
			case 1: message="Запрос свободных заказов"; Bundle b1=new Bundle();
				// Parking id -1 with the name "Все" requests free orders across all parkings.
				b1.putByte("parkingId", (byte)-1); b1.putString("parkingName", "Все"); b1.putSerializable("type", OrdersWin.OrderType.freeOrder);
				WinManager.showWindow(instance, OrdersWin.class, b1); break;
		    // Registration needs GPS. Without it a dialog is shown and the return also skips the
		    // toast.
		    case 2: if(!NetworkStatus.getInstance().isGpsEnabled(parent)) {
				WinManager.showDialog("GPS отключен! Включите GPS и потом отмечайтесь на стоянке!",-1,(byte)1); return; }
			    message="Регистрация на стоянке \n\"" + info.name + "\"";
				ConnectionManager.getInstance().sendPacket(new QueryPacket((byte)4, info.id)); break;
			// Unregistering sends the same query kind as registration, with parking -1.
			case 3: message="Снятие со стоянки"; ConnectionManager.getInstance().sendPacket(new QueryPacket((byte)4, (byte)-1));  break;
			case 4: message="Запрос списка автомобилей"; Bundle b4=new Bundle(); b4.putByte("parkingId", info.id); b4.putString("parkingName", info.name);
				WinManager.showWindow(instance, CarListWin.class, b4); break;
			default: break; }
			 // The default branch leaves the message empty, but the toast is still shown.
			 Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}});
		AlertDialog alert = builder.create(); alert.show(); 
	}

	@Override protected void openParkings(){ }

	public void showStatusTitle(){

		// With no status yet, the title is "Свободен" and the style is left unchanged.
		boolean normalStyle=false; String title="Свободен";
		if(status!=null) {
			// Only codes 7 and 8 (no GPS) use the error style. Any other code, including unknown
			// ones, uses the normal style, and unknown codes keep the title "Свободен".
			normalStyle=status.status!=8 && status.status!=7;
			switch(status.status){
			// Code 1 also sends an empty packet on every title refresh, for example on each
			// resume.
			case 1: title="Нет связи"; TaxiAppController.sendPacket(new EmptyPacket()); break;
			case 2: title="Нет связи"; break;
			case 3: title="Заморожен"; break;
			case 4: title="Смена не подтверждена"; break;
			case 5: title="Включен таксометр"; break;
			case 6: title="Только групповые заказы"; break;
			case 7: title="Нет GPS"; break;
			case 8: title="Нет GPS - нет заказов"; break;
			case 9: title="Смена не открыта"; break;
			case 10: title="На предварительном заказе"; break;
			default: break;
			} 
			if(normalStyle) setNormalStyle(); else setErrorStyle();
		}
		
		setTitle(title);
	}

	/**
	 * Holds display text with a tag and an enabled flag. All three fields are final and set once
	 * in the constructor.
	 */
	public static class DialogItem {
		public final boolean enabled;
		public final String tag;
		public final CharSequence text;

		public DialogItem(boolean enabled, String tag, CharSequence text) {
			this.enabled = enabled;
			this.tag = tag;
			this.text = text;
		}
	}
}
