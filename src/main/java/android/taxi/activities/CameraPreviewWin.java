/*
 * Takes a photo of the driver's car with the legacy Camera API and uploads it. A PreviewState
 * machine drives the single capture button: onResume opens the camera and hooks the preview
 * surface, and surfaceCreated starts the preview (READY). A press takes a picture (CAPTURING), and
 * onPictureTaken stores the JPEG (VIEW). A second press uploads it on a worker thread (SENDING).
 * onPause releases the camera and returns to START, so each resume reopens it, and the photo field
 * is shared between the UI thread and the upload thread.
 */
package android.taxi.activities;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.taxi.AppConfig;
import android.taxi.data.SafeRunnable;
import android.taxi.net.ResendQueue;
import android.taxi.events.order.TextMessagePacket;
import android.taxi.util.PhotoUploader;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import ru.elite.client.R;

public class CameraPreviewWin extends WinManager implements Camera.PictureCallback,
		SurfaceHolder.Callback, View.OnClickListener {

	private Camera camera;
	private String driverName;

	/**
	 * setState gives each state the capture button's label and enabled flag; only READY and VIEW
	 * leave the button pressable.
	 */
	private enum PreviewState {START, READY, CAPTURING, VIEW, SENDING};
	private PreviewState state = PreviewState.START;
	
	ProgressDialog progressDialog;

	private void setState(PreviewState state) {
		this.state = state;
		switch (state) {
		case START:
			getCaptureButton().setText("Подготовка");
			getCaptureButton().setEnabled(false);
			break;
		case READY:
			getCaptureButton().setText("Снять");
			getCaptureButton().setEnabled(true);
			break;
		case CAPTURING:
			getCaptureButton().setText("Обработка");
			getCaptureButton().setEnabled(false);
			break;
		case VIEW:
			getCaptureButton().setText("Послать");
			getCaptureButton().setEnabled(true);
			break;
		case SENDING:
			getCaptureButton().setText("Отправка");
			getCaptureButton().setEnabled(false);
			break;
		}
	}

	private Button getCaptureButton() {
		return (Button) findViewById(R.id.capture);
	}

	/**
	 * Must run whenever the activity leaves the foreground, because the camera is held exclusively
	 * until released and a later Camera.open, here or in another app, would otherwise fail.
	 */
	private void releaseCamera() {
		// The camera may be missing if opening it failed
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		surfaceHolder = null;
		setState(PreviewState.START);
	}

	SurfaceHolder surfaceHolder;

	/**
	 * Called from onResume; a RuntimeException, which Camera.open throws when the camera is busy
	 * or absent, shows the unavailable-camera dialog instead of a preview.
	 */
	private void openCamera() {
		try {
			camera = Camera.open();
			Camera.Parameters par = camera.getParameters();
			par.setPictureSize(640,480);
			
			if (AppConfig.camUseFlash)
				par.set("flash-mode", "auto");

			if (AppConfig.camFocusContinuous)
				par.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			camera.setParameters(par);

			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.SurfaceView);
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			// Older Android versions require push buffers for a camera preview surface; the
			// preview itself starts in surfaceCreated once the surface exists.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} catch (RuntimeException e) {
			buildMessageDialog("Камера недоступна. Возможно другое приложение использует камеру, закройте другие приложения или перезагрузите телефон.", StandartMessagesWin.class).show();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.capture:
			if (state == PreviewState.READY) {
				// Passing this only as the JPEG callback means onPictureTaken receives compressed
				// data; the camera stops its preview after the shot.
				camera.takePicture(null, null, this);
				setState(PreviewState.CAPTURING);
				progressDialog = ProgressDialog.show(this, "Фотография автомобиля", "Обработка изображения...");
			} else if (state == PreviewState.VIEW){
				// Guards against a press before any picture has been stored.
				if (photo == null) return;
				setState(PreviewState.SENDING);
				progressDialog = ProgressDialog.show(this, "Фотография автомобиля", "Отправка изображения...");
				final CameraPreviewWin activity = this;
				SafeRunnable sendPhoto = new SafeRunnable() {
					@Override
					public void execute() {
						String message;
						try {
							// Runs off the UI thread because the upload does network I/O; the
							// string the upload returns is embedded in the text message queued
							// below.
							String md5 = PhotoUploader.uploadPhoto(AppConfig.getDriversUrl()+"/upload.php?callid="+ AppConfig.callId, 
									photo);
							try {
								message = "Фотография успешно отправлена на сервер";
								// The packet text is @7@, the returned string, @ and driverName,
								// handed to ResendQueue rather than sent directly.
								ResendQueue.addPacket(new TextMessagePacket(-1, AppConfig.callId, "@7@" + md5 + '@' + driverName, 0));
							} catch (NumberFormatException e) {
								message = "Ошибка. Неверный ответ от сервера.";
							}
						} catch (IOException e) {
							e.printStackTrace();
							message = "Произошла ошибка во время отправки файла.";
						}
						final String result = message;
						// Dialogs may only be touched on the UI thread, so the result is posted
						// back there.
						activity.runOnUiThread(new SafeRunnable() {
							@Override
							public void execute() {
								progressDialog.dismiss();
								buildMessageDialog(result, StandartMessagesWin.class).show();
							}
						});
					}
				};

				new Thread(sendPhoto).start();
			}
			break;
		case R.id.back:
			if (state == PreviewState.VIEW) {
				setState(PreviewState.READY);
				// Back from VIEW discards the shot and restarts the preview that takePicture
				// stopped; from any other state it leaves the window.
				camera.startPreview();
			} else {
				showWindow(this, StandartMessagesWin.class);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		driverName = getIntent().getExtras().getString("driverName");

		((Button) findViewById(R.id.back)).setOnClickListener(this);
		((Button) findViewById(R.id.capture)).setOnClickListener(this);
		setTitle("Сфотографируйте свою машину.");
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	/**
	 * Volatile because onPictureTaken writes it on the UI thread while the upload thread reads it.
	 */
	volatile byte[] photo = null;

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		progressDialog.dismiss();
		((Button) findViewById(R.id.capture)).setText("Послать");
		setState(PreviewState.VIEW);
		photo = data;
	}

	@Override
	public void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Binding the holder throws IOException when the surface can't be used; READY is set
			// only after the preview has started, so otherwise the button stays disabled.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			setState(PreviewState.READY);
		} catch (Exception e) {
			camera.stopPreview();
			buildMessageDialog("Отобразить изображение с камеры не удалось.", StandartMessagesWin.class).show();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
