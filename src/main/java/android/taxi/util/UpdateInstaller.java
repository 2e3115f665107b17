/*
 * Downloads an update APK on a background thread and then guides the user through installing it.
 * startDownload records the current activity and runs at most one download thread. That thread
 * calls downloadApk, which stores the file and captures any server message. When TaxiMetrWin's
 * session is not started, the thread posts the shared installTask to the UI thread. execute then
 * shows either the install dialogs or the server message, using the static fields set along the
 * way.
 */
package android.taxi.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.taxi.AppConfig;
import android.taxi.activities.TaxometrWin;
import android.taxi.activities.WinManager;
import android.taxi.data.SafeRunnable;
import android.taxi.net.ConnectionManager;


import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateInstaller extends SafeRunnable{
	static String apkDir;
	static Activity activity;
	private static Thread downloadThread;
	private static UpdateInstaller installTask=new UpdateInstaller();
	static String serverMessage="";

	public static void deleteUpdate(Context context) {
		removeApk(context, false);
	}

	/**
	 * Deletes the stored Taxi.apk; unless exit is true, it also resets the saved settings through
	 * AppConfig.
	 */
	public static void removeApk(Context context, boolean exit) {
		context.deleteFile("Taxi.apk");
		if(!exit) {
			AppConfig.resetSettings(context);
		}
	}

	/**
	 * Requires activity to be set, as startDownload does, because the output file and apkDir both
	 * come from its files directory.
	 */
	@SuppressLint("WorldReadableFiles")
	public static void downloadApk(String apkName) throws IOException {
		File f = activity.getFilesDir();
		apkDir=f.getPath() + "/";
		FileOutputStream out = null;
		DataInputStream reception = null;
		HttpURLConnection urlC = null;
		try {
			// The download goes to a .tmp file and is renamed to apkName only when no server
			// message came, so only a finished download without a message takes the final name.
			out= activity.openFileOutput(apkName + ".tmp", Context.MODE_WORLD_READABLE);
			String query="Taxi.php?callid="+ AppConfig.callId+"&passwd="+ AppConfig.password+"&version=a"+ AppConfig.getVersion();
			URL urlConnect=new URL(AppConfig.getBaseUrl()+"/TaxiPDA/"+query);
			urlC=(HttpURLConnection)urlConnect.openConnection();
			urlC.setDoInput(true);
			urlC.setDoOutput(true);
			urlC.setUseCaches(false);
			urlC.setRequestMethod("GET");
			reception=new DataInputStream(urlC.getInputStream());
		  	byte[] data=new byte[4096];
			// Only this first chunk of up to 4096 bytes is checked for the message marker, and it
			// is still written to the file like the rest.
			int len=reception.read(data,0,data.length);
			serverMessage="";
			// a response starting with '@' carries a zero-terminated server message
			if(data[0]=='@') {
				int i=0;
				while(data[++i]!=0) ;
				serverMessage=new String(data,1,i-1);
			}
			while(len!=-1){
				out.write(data, 0, len);
				len=reception.read(data,0,data.length);
			}
			reception.close();
			out.close();
			if(serverMessage.equals("")) {
				File newDownloadedAPK = new File(f, apkName + ".tmp");
				File oldDownloadedAPK = new File(f, apkName);
				newDownloadedAPK.renameTo(oldDownloadedAPK);
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
			throw ioe;
		} finally {
			// These closes also run when an exception interrupts the copy; close errors are
			// ignored here.
			if (reception != null) try { reception.close(); } catch (IOException e) { }
			if (out != null) try { out.close(); } catch (IOException e) { }
			if (urlC != null) urlC.disconnect();
		}

	}
	
	public static void startDownload() {
        activity = WinManager.getCurrentActivity();
        // A non-null downloadThread means a download is already running, so a second call does
        // nothing; the thread clears the field when it ends, on success or failure.
        if(downloadThread ==null) {
            downloadThread = new Thread(new SafeRunnable() {
                @Override
                public void execute() {
                	try {
	                    downloadApk("Taxi.apk");
                        // The current activity is read again after the download, so the dialogs
                        // attach to whatever screen is showing then.
                        activity = WinManager.getCurrentActivity();
	                    if(!TaxometrWin.getSession().isStarted()) {
	                        activity.runOnUiThread(installTask);
	                    }
	                } catch(Exception e) {
	                	ConnectionManager.reportException(e);
	                } finally {
	                    downloadThread = null;
                	}
                }
            });
            downloadThread.start();
        }
	}

	public static void installApk(String apkName) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		// The path becomes a file: URI sent with the package-archive type, so the system installer
		// handles it.
		intent.setDataAndType(Uri.parse("file://"+apkName),"application/vnd.android.package-archive");
		activity.startActivity(intent);
	}
	
	boolean running=false;
	@Override
	public synchronized void execute() {
		// show() doesn't wait for the user, so running is cleared as soon as the dialogs are
		// built.
		if(running) return;
		running=true;
		if (serverMessage.equals("")) {
			// Confirming and cancelling this dialog both start the installer.
			new AlertDialog.Builder(activity)
							.setMessage("Сейчас будет запущен процесс обновления, подтвердите все действия.")
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									installApk(apkDir + "Taxi.apk");
								}
							})
							.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									installApk(apkDir + "Taxi.apk");
								}
							}).show();

			// A zero INSTALL_NON_MARKET_APPS setting adds a second dialog that opens the
			// application settings, whether it is confirmed or cancelled.
			int allowUnknownSources = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
			if (allowUnknownSources == 0) {
				new AlertDialog.Builder(activity)
							.setMessage("Для успешной установки обновления, разрешите установку приложения из неизвестных источников (поставьте галочку \"Неизвестные источники\").")
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									Intent intent = new Intent();
									intent.setAction("android.settings.APPLICATION_SETTINGS");
									activity.startActivity(intent);
								}
							})
							.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent();
									intent.setAction("android.settings.APPLICATION_SETTINGS");
									activity.startActivity(intent);
								}
							}).show();
			}
		} else {
			WinManager.showDialog(serverMessage, -1, (byte) 1);
		}
		running=false;
	}  
}
