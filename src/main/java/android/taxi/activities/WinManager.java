/*
 * Base activity for every screen, plus static navigation helpers. Screens are tracked in a static
 * stack: onCreate pushes each activity, replacing the top entry when the "closeAfter" extra is
 * true. getCurrentActivity returns the top of the stack, or rootActivity when the stack is empty.
 * showWindow starts a screen, stores closeAfter in its extras and finishes the caller when it is
 * true. The class also supplies title styling, message dialogs, menu/back key mapping and a
 * process-wide uncaught exception handler that reports the error, stops the app and exits.
 */
package android.taxi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.taxi.AppConfig;
import android.taxi.TaxiAppController;
import android.taxi.TaxometerSounds;
import android.taxi.data.SafeRunnable;
import android.taxi.net.ConnectionManager;
import android.taxi.services.MainService;
import android.taxi.util.Utils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Stack;

import ru.elite.client.R;

public class WinManager extends FragmentActivity implements Thread.UncaughtExceptionHandler {
  
  /**
   * Set only when a caller stays open after showWindow; closeWindow clears it.
   */
  private static Activity lastActivity;
  /**
   * Fallback for getCurrentActivity when the stack is empty; only closeWindow assigns it.
   */
  private static Activity rootActivity;
  /**
   * Guarded by synchronizing on the stack itself in pushActivity and getCurrentActivity.
   */
  protected static Stack<Activity> activityStack = new Stack<Activity>();
  
  /**
   * closeAfter means the caller has finished, so its top entry is replaced. For example, with
   * stack [A], if A opens B with closeAfter true, B's onCreate pops A and pushes B, giving [B];
   * with false the stack becomes [A, B].
   */
  public static void pushActivity(Activity activity, boolean closeAfter) {
    synchronized (activityStack) {
      if (closeAfter && !activityStack.isEmpty())
        activityStack.pop();
      activityStack.add(activity);
    }
  }
  
  public static void showWindow(Context current, Class<?> activity) {
    showWindow(current, activity, new Bundle(), true);
  }
  
  public static void showWindow(Context current, Class<?> activity, Bundle extras) {
    showWindow(current, activity, extras, true);
  }
  
  public static void showWindow(Context current, Class<?> activity, Bundle extras, boolean closeAfter) {
    Intent intent = new Intent();
    intent.setClass(current, activity);
    // REORDER_TO_FRONT brings an existing instance forward instead of creating another. It is
    // skipped when the target has the caller's class or rootActivity's class.
    boolean targetIsRoot = (rootActivity != null && rootActivity.getClass() == activity);
    if (current.getClass() != activity && !targetIsRoot)
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // The target's onCreate reads this extra to decide whether to pop before pushing.
    extras.putBoolean("closeAfter", closeAfter);
    intent.putExtras(extras);
    
    // A service has no activity task of its own, so starting from MainService needs NEW_TASK.
    if (current instanceof MainService) 
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    try {
      current.startActivity(intent);
    } catch (Exception e) {
      ConnectionManager.reportExceptionWithMessage(e, "WinManager.Show()");
    }
    // The caller is finished even if startActivity failed, since the exception was only reported.
    if (current instanceof Activity) {
      Activity currentActivity = (Activity) current;
      if (closeAfter)
        currentActivity.finish();
      else
        lastActivity = currentActivity;
    }
  }
    
  public void setErrorStyle()   { runOnUiThread(new Runnable() { public void run() { applyErrorStyle();   } }); }
  public void setWarningStyle() { runOnUiThread(new Runnable() { public void run() { applyWarningStyle(); } }); }
  public void setNormalStyle()  { runOnUiThread(new Runnable() { public void run() { applyNormalStyle();  } }); }
  public void setFreeStyle()    { runOnUiThread(new Runnable() { public void run() { applyFreeStyle();    } }); }
  
  Drawable defaultTitleBackground = null;
  
  private void setTitleBackground(int buttonBackground) {
    TextView titleText = (TextView)findViewById(R.id.myTitle);
    if (titleText == null) return;
    if (defaultTitleBackground == null) defaultTitleBackground = titleText.getBackground();
    titleText.setBackgroundResource(buttonBackground);
  }
  
  public void applyWarningStyle() { setTitleBackgroundAttr(R.attr.taxiTopBarWarn); }
  public void applyNormalStyle()  { setTitleBackgroundAttr(R.attr.taxiTopBarNorm); }
  public void applyFreeStyle()    { setTitleBackground(R.drawable.button_light_free); }
    
  /**
   * messageType picks the icon: 1 is error (and also plays the reverse sound), 2 warning, 3 help,
   * anything else info. from 0 titles the dialog as the dispatcher, -1 as the system with no reply
   * button, and any other value shows the sender's number.
   */
  public static void showDialog(final String text, final int from, final byte messageType) {
    final AlertDialog.Builder dialog = new AlertDialog.Builder(getCurrentActivity());
    
    int icon;
    switch (messageType) {
      case 1:  icon = R.drawable.error_icon;   break;
      case 2:  icon = R.drawable.warning_icon; break;
      case 3:  icon = R.drawable.help_icon;    break;
      default: icon = R.drawable.info_icon;    break;
    }
    
    dialog.setIcon(icon);
    String title = null;
    if (from == 0) title = "Диспетчер";
    else if (from == -1) title = "Система"; 
    else title = String.valueOf(from);
    
    int padding = Utils.dpToPxRounded(getCurrentActivity(), 20.0F);
    TextView dialogView = new TextView(getCurrentActivity());
    dialogView.setText(text);
    dialogView.setPadding(padding, padding, padding, padding);
    dialogView.setTextSize(20);
    
    dialog.setTitle(title).setView(dialogView).setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        
      }
    }).setNegativeButton("Назад", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    });
    
    if (from != -1) {
      dialog.setPositiveButton("Ответить", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Bundle extras = new Bundle();
          extras.putInt("from", from);
          // Reply opens the messages screen without closing the current one (closeAfter false) and
          // passes the sender in "from".
          WinManager.showWindow(getCurrentActivity(), StandartMessagesWin.class, extras, false);
        }
      });
    }
    
    getCurrentActivity().runOnUiThread(new SafeRunnable() {
      @Override
      public void execute() {
        try {
          // While a taxometer session is running and the top screen is TaxometrWin, the text is
          // shown inside that screen instead of a dialog. The sound plays in both cases.
          if (TaxometrWin.getSession().isStarted() && getCurrentActivity() instanceof TaxometrWin)
            ((TaxometrWin)getCurrentActivity()).showMessage(text, "От " + String.valueOf(from));
          else
            dialog.show();
          
          if (messageType == 1)
            TaxometerSounds.playReverseSound(getCurrentActivity());
          else
            TaxometerSounds.playMessageSound(getCurrentActivity());
          
          
        } catch (Exception e) {
          ConnectionManager.reportExceptionWithMessage(e, "[jdoe] ERROR IN WinManager.showMessage\n");
        }
      }
    });
    
  }
  
  private void setTitleText(CharSequence title) {
    super.setTitle(title);
    TextView titleText = (TextView)findViewById(R.id.myTitle);
    if (titleText != null) {
      titleText.setText(title);
    }
  }
  
  private void setTitleBackgroundAttr(int attrResource) {
    TextView titleText = (TextView)findViewById(R.id.myTitle);
    if (titleText == null) return;
    // The attribute resolves through the current theme, so the same call gives a different
    // drawable for each theme chosen in onCreate.
    TypedArray attrs = getTheme().obtainStyledAttributes(new int[] { attrResource });
    titleText.setBackgroundDrawable(attrs.getDrawable(0));
  }
  
  private void applyErrorStyle() {
    setTitleBackgroundAttr(R.attr.taxiTopBarErr);
  }
  
  public static Activity getCurrentActivity() {
    synchronized (activityStack) {
      return activityStack.isEmpty() ? rootActivity : activityStack.peek();  
    }
  }
  
  /**
   * Both cancel and Back call showWindow to activityGoBack, which also finishes this screen
   * because closeAfter defaults to true. A null target just dismisses. Callers may add buttons
   * before calling show.
   */
  public AlertDialog.Builder buildMessageDialog(String message, final Class<?> activityGoBack) {
    final WinManager owner = this;
    final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (activityGoBack != null) {
          showWindow(owner, activityGoBack);      
        }
      }
    }).setNegativeButton("Назад", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (activityGoBack != null) {
          showWindow(owner, activityGoBack);
        }
      }
    });
    return dialog;
  }
  
  protected void openMainMenu() { showWindow(this, MainMenuWin.class); }
  protected void openParkings() { showWindow(this, ParkingsWin.class); }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // setTheme must come before super.onCreate so that the theme's attributes apply to this
    // window.
    setTheme(AppConfig.getSelectedTheme().styleResId);
    super.onCreate(savedInstanceState);
    
    boolean closeAfter = false;
    // Missing extras leave closeAfter false, so the activity is pushed without popping.
    try { closeAfter = getIntent().getExtras().getBoolean("closeAfter", false); } catch (Exception e) { }
    Log.i(WinManager.class.getSimpleName(), "closeAfter=" + closeAfter);
    pushActivity(this, closeAfter);
        
    // Only the first WinManager created installs itself; later ones see a WinManager handler
    // already set and keep it.
    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof WinManager))
      Thread.setDefaultUncaughtExceptionHandler(this);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        openMainMenu();
        return true;
      case KeyEvent.KEYCODE_BACK:
        openParkings();
        return true;
    }
    return false;
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  /**
   * Marks this screen as the root fallback, finishes it and removes the top stack entry.
   */
  public void closeWindow() { 
    lastActivity = null;
    rootActivity = this;
    finish();
    activityStack.pop();
  }
  
  @Override
  public void setContentView(int layoutResId) {
    super.setContentView(layoutResId);
  }
  
  /**
   * Routed through runOnUiThread so it can be called from background threads. It also updates the
   * custom myTitle view when the layout has one.
   */
  @Override
  public void setTitle(final CharSequence title) {
    runOnUiThread(new Runnable() {
      public void run() {
        setTitleText(title);
      }
    });
  }
  
  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    ConnectionManager.reportException(ex);
    TaxiAppController.stop(getCurrentActivity());
    getCurrentActivity().finish();
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) { }
        System.exit(1);
      }
    });
    t.setDaemon(true);
    t.start();
  }
}
