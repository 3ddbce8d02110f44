/*
 * Screen that picks a firmware file, shows its metadata and drives the update over the TotemBUS
 * base board. The document picker result reads the file fully into firmwareBinary. TotemBinary
 * then checks that data and gives the fields shown, and only a valid file reveals the Start update
 * button. TotemUpdater then sends the data, and its callbacks post to the UI thread to switch
 * buttons, texts and the progress bar. The screen closes on a GATT disconnect broadcast or when
 * the base board server is not TotemBUS.
 */
package lt.jallebex.karolis.totemandroid.activities.updaters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import lt.jallebex.karolis.totem.Baseboard.BaseBoardServerTotemBUS;
import lt.jallebex.karolis.totemandroid.R;
import lt.jallebex.karolis.totemandroid.activities.ParentCompatActivity;

public class TotemDFUActivity extends ParentCompatActivity {
	private Button buttonSelect;
	private Button buttonUpdate;
	private Button buttonClose;
	private ProgressBar progressBar;
	private TextView textViewFile;
	private TextView textViewContent;
	private TextView textViewSize;
	private TextView textViewModule;
	private TextView textViewDate;
	private TextView textViewInfo;
	private TextView textViewDetails;
	/**
	 * Set by the picker callback and set to null when reading fails; TotemUpdater.start ignores
	 * null.
	 */
	private byte[] firmwareBinary;
	private ActivityResultLauncher<Intent> documentLauncher;
	private TotemUpdater totemUpdater;


	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED")) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_update);

		// Finishing here leaves totemUpdater null, which onDestroy uses to skip cleanup.
		if (!(mTotemService.getBaseBoardServer() instanceof BaseBoardServerTotemBUS)) {
			finish();
			return;
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("lt.jallebex.TotemAndroid.BluetoothLowEnergy.ACTION_GATT_DISCONNECTED");
		registerReceiver(broadcastReceiver, intentFilter);

		textViewFile = findViewById(R.id.textViewFile);
		textViewContent = findViewById(R.id.textViewContent);
		textViewSize = findViewById(R.id.textViewSize);
		textViewModule = findViewById(R.id.textViewModule);
		textViewDate = findViewById(R.id.textViewDate);
		// Kept local because only the listeners below use it, and they capture it.
		TextView textViewVersion = findViewById(R.id.textViewVersion);

		textViewInfo = findViewById(R.id.textViewInfo);
		textViewDetails = findViewById(R.id.textViewDetails);

		progressBar = findViewById(R.id.progressBar);

		buttonSelect = findViewById(R.id.buttonSelect);
		buttonUpdate = findViewById(R.id.buttonUpdate);
		buttonClose = findViewById(R.id.buttonClose);

		textViewInfo.setText("Ready. Click START UPDATE");
		textViewDetails.setText("");
		buttonUpdate.setText("Start update");
		progressBar.setIndeterminate(false);
		progressBar.setMax(100);
		progressBar.setProgress(0);

		buttonSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textViewFile.setText("-");
				textViewSize.setText("-");
				textViewModule.setText("-");
				textViewVersion.setText("-");
				textViewContent.setText("-");
				textViewDate.setText("-");
				// The update button stays hidden until a newly picked file passes validation.
				buttonUpdate.setVisibility(View.GONE);

				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				// documentLauncher is assigned later in onCreate, but clicks only arrive after
				// onCreate returns.
				documentLauncher.launch(intent);
			}
		});

		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button text tracks the mode: PREPARING switches it from Start update to
				// Abort.
				if (((Button) v).getText().equals("Start update")) {
					totemUpdater.start(firmwareBinary);
				}
				else if (((Button) v).getText().equals("Abort")) {
					totemUpdater.abort();
				}
			}
		});

		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the abort command even when no update is running, then closes.
				totemUpdater.abort();
				finish();
			}
		});

		// The launcher is registered during onCreate because the activity-result API requires
		// registration before the activity starts.
		documentLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							String fileName = null;
							ContentResolver contentResolver = getContentResolver();
							Uri uri = result.getData().getData();
							String uriString = uri.toString();
							// A content URI gets its display name from a query, and a file URI
							// uses the last path segment; any other scheme leaves the name null.
							if (uriString.startsWith("content://")) {
								// Document
								Cursor cursor = null;
								try {
									cursor = TotemDFUActivity.this.getContentResolver().query(uri, null, null, null, null);
									if (cursor != null && cursor.moveToFirst()) {
										fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
									}
								} finally {
									if (cursor != null) {
										cursor.close();
									}
								}
							}
							else if (uriString.startsWith("file://")) {
								// File
								fileName = new File(uriString).getName();
							}

							try {
								InputStream inputStream = contentResolver.openInputStream(uri);
								try {
									// available() is only an estimate and one read may return part of
									// the file, so the stream is read to its end.
									ByteArrayOutputStream data = new ByteArrayOutputStream();
									byte[] chunk = new byte[4096];
									int count;
									while ((count = inputStream.read(chunk)) != -1) {
										data.write(chunk, 0, count);
									}
									firmwareBinary = data.toByteArray();
								}
								catch (IOException exception) {
									// A read error leaves no data and shows no message, unlike a
									// failed open.
									firmwareBinary = null;
									return;
								}
							}
							catch (FileNotFoundException exception) {
								Toast.makeText(buttonSelect.getContext(), "Failed to open file", Toast.LENGTH_LONG).show();
								return;
							}

							// Fields are shown, and the update button revealed, only when isValid
							// passes.
							TotemBinary binary = new TotemBinary(firmwareBinary);
							if (!binary.isValid()) {
								Toast.makeText(buttonSelect.getContext(), "Invalid file selected", Toast.LENGTH_LONG).show();
								return;
							}

							String module = Integer.toString(binary.getNumber());
							String contentCode = binary.getContent();
							String contentDescription;
							// Known content codes get a label, and any other code shows unknown.
							switch (contentCode) {
								case "driver":
									contentDescription = "Driver update";
									break;
								case "core":
									contentDescription = "Core update";
									break;
								case "app":
									contentDescription = "Firmware update";
									break;
								default:
									contentDescription = "unknown";
							}

							// Single-digit module numbers are prefixed, so 7 shows as X7 and 12
							// stays 12.
							if (binary.getNumber() < 10) {
								module = "X" + module;
							}

							textViewFile.setText(fileName);
							// Integer division rounds down, so 150000 bytes shows as 146KB.
							textViewSize.setText(String.format(Locale.ENGLISH, "%dKB", binary.getSize()/1024));
							textViewModule.setText(module);
							textViewVersion.setText(binary.getVersion());
							textViewContent.setText(contentDescription);
							textViewDate.setText(binary.getDate());

							buttonUpdate.setVisibility(View.VISIBLE);
						}
					}

				}

		);

		// Callbacks come from the updater's worker thread or the BUS receiver, so each one posts
		// its UI work with runOnUiThread.
		totemUpdater = new TotemUpdater((BaseBoardServerTotemBUS)mTotemService.getBaseBoardServer()) {
			@Override
			public void onStateChange(State state) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// ENABLING has no case, so the screen is unchanged until PREPARING; error
						// states reach onError instead.
						switch (state) {
							case PREPARING:
								buttonSelect.setVisibility(View.GONE);
								buttonClose.setVisibility(View.GONE);
								buttonUpdate.setText("Abort");
								textViewInfo.setText("Preparing to update...");
								progressBar.setIndeterminate(true);
								break;
							case UPLOADING:
								progressBar.setIndeterminate(false);
								break;
							case RESTARTING:
								textViewInfo.setText("Done. Restarting... ");
								progressBar.setIndeterminate(false);
								progressBar.setProgress(100);
								buttonClose.setVisibility(View.VISIBLE);
								buttonUpdate.setVisibility(View.GONE);
								break;
							case VERIFYING:
								textViewInfo.setText("Verifying... ");
								progressBar.setIndeterminate(true);
								break;
						}
					}
				});
			}

			@Override
			public void onProgressChange(int progress, int total) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Multiplying before dividing keeps the percentage from truncating to 0;
						// 5000 of 20000 bytes gives 25.
						int percent = 100 * progress/total;
						textViewInfo.setText(String.format(Locale.ENGLISH, "Uploading: %d%%", percent));
						textViewDetails.setText(String.format(Locale.ENGLISH, "%dKB/%dKB", progress/1024, total/1024));
						progressBar.setProgress(percent);
					}
				});
			}

			@Override
			public void onError(State state, String reason, int code) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String errorMessage;
						// A device error code takes precedence, then a reason text, then a
						// timeout; any other case, such as an abort, reads as stopped.
						if (code != 0) {
							errorMessage = String.format(Locale.ENGLISH, "\nFailed with error: %s (code: 0x%x)", reason, code);
						}
						else if (!reason.isEmpty()) {
							errorMessage = String.format(Locale.ENGLISH, "\nFailed with error: %s", reason);
						}
						else if (state == State.TIMEOUT) {
							errorMessage = "\nFailed with timeout";
						}
						else {
							errorMessage = "\nUpdate stopped";
						}

						// The text is appended, so the last stage message stays visible above the
						// error.
						textViewInfo.append(errorMessage);
						buttonClose.setVisibility(View.VISIBLE);
						// Only Close stays available, because the updater will not start a second
						// time.
						buttonUpdate.setVisibility(View.GONE);
						textViewDetails.setText("");
						progressBar.setIndeterminate(false);
						progressBar.setMax(100);
						progressBar.setProgress(0);
					}
				});
			}
		};
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both are set up only when onCreate did not finish early.
		if (totemUpdater != null) {
			unregisterReceiver(broadcastReceiver);

			totemUpdater.destroy();
		}
	}

}
