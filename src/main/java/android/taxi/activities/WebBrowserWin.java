/*
 * Hosts a WebView showing the driver portal, a news page or an order's map image, with two bottom
 * buttons. Their labels and actions depend on pageType. onCreate picks the page from the intent:
 * an "order" parcelable takes priority, otherwise the "breakingNews" flag chooses news or portal.
 * setPage then relabels the buttons. Links ending in .apk are handed to the system instead of
 * loading in the view.
 */
package android.taxi.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.taxi.AppConfig;
import android.taxi.data.Order;
import android.taxi.net.ConnectionManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Locale;

import ru.elite.client.R;

public class WebBrowserWin extends WinManager implements View.OnClickListener {
  
  /**
   * Only two modes exist: the news page and the portal both use DRIVERSPORTAL, so they share the
   * same button behaviour.
   */
  private enum BrowserPage {
    DRIVERSPORTAL, LASTORDERMAP 
  }
  
  private BrowserPage pageType = BrowserPage.DRIVERSPORTAL;
  
  WebView webView;
  Button leftButton;
  Button rightButton;
  
  private Order order = null;
  
  /**
   * Must run only after leftButton and rightButton are assigned in onCreate, because updateButtons
   * dereferences both.
   */
  private void setPage(BrowserPage pageType) {
    this.pageType = pageType;
    updateButtons();
  }

  public void updateButtons() {
    switch (pageType) {
      case DRIVERSPORTAL:
        leftButton.setText("Стоянки");
        rightButton.setText("Обновить");
        break;
      case LASTORDERMAP:
        leftButton.setText("Назад");
        rightButton.setText("Обновить");
        break;
    }
  }

  /**
   * In both modes the right button reloads the page. The left button goes to parkings on the
   * portal, or back to the order screen on the map page, passing the stored order as the current
   * order.
   */
  @Override
  public void onClick(View v) {
    switch (pageType) {
      case DRIVERSPORTAL:
        if (v.getId() == R.id.left) 
          WinManager.showWindow(this, ParkingsWin.class);
        else if (v.getId() == R.id.right) 
          webView.reload();
      break;  
      case LASTORDERMAP: 
        if (v.getId() == R.id.left) {
          Bundle extras = new Bundle();
          extras.putParcelable("order", order);
          extras.putSerializable("type", OrdersWin.OrderType.curOrder);
          WinManager.showWindow(this, OrderWin.class, extras);          
        }
        else if (v.getId() == R.id.right) 
          webView.reload();
      break;
    }
  }
  
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.webbrowser);
    
    leftButton = (Button)findViewById(R.id.left);
    rightButton = (Button)findViewById(R.id.right);
        
    leftButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
    
    webView = (WebView)findViewById(R.id.webview);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(WebBrowserWin.class.getSimpleName(), url);
        // APK links are handed over to the system instead of being opened in the WebView
        if (url.toLowerCase(Locale.getDefault()).endsWith(".apk")) {
          Intent getContent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          startActivity(getContent);
          return true;
        } else {
          // Returning false lets the WebView load every non-APK link itself.
          return false;
        }
      }
    });
    
    BrowserPage pageToSet = null;    
    // If the intent has no extras, the exception is printed and order stays null, which selects
    // the portal branch below.
    try {
      order = getIntent().getExtras().getParcelable("order");
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    try {
      if (order != null) {
        // The order's priority field is sent as the image query parameter, and the order's pickup
        // address becomes the title.
        webView.loadUrl(AppConfig.getDriversUrl() + "/image.php?order=" + order.priority);
        super.setTitle(order.fromAddress);
        pageToSet = BrowserPage.LASTORDERMAP; 
      } else {
        // showWindow always puts a "closeAfter" extra, so getExtras is non-null when the screen is
        // opened through it. A missing flag defaults to false, which selects the portal.
        if (getIntent().getExtras().getBoolean("breakingNews", false)) {
          // The password is sent as an integer derived from it, not as typed. Integer.valueOf
          // throws on a non-numeric password, which jumps to the catch below and skips setPage.
          webView.loadUrl(AppConfig.getDriversUrl() + "/breakingnews.php?callid=" + AppConfig.callId + "&passwd=" + (Integer.valueOf(AppConfig.password)*256-373)/2);
          setTitle("Новости");
          pageToSet = BrowserPage.DRIVERSPORTAL;
        } else {
          webView.loadUrl(AppConfig.getDriversUrl() + "/?callid=" + AppConfig.callId + "&passwd=" + (Integer.valueOf(AppConfig.password)*256-373)/2);
          setTitle("Портал водителей");
          pageToSet = BrowserPage.DRIVERSPORTAL;
        }
      }
      // Runs only if loading succeeded; any exception above leaves the buttons without labels.
      setPage(pageToSet);
    } catch (Exception e) {
      // Failures are reported through the connection layer rather than crashing the activity.
      ConnectionManager.reportException(e);
    }
  }
}
