package lt.jallebex.karolis.totem.Bluetooth.DFU;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on the DFU progress notification. If the app is not running it is started with
 * the notification extras; the activity itself shows nothing and closes at once.
 */
public class BluetoothDFUNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Task root means no other activity of the app is open.
        if (isTaskRoot()) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (getIntent().getExtras() != null)
                    intent.putExtras(getIntent().getExtras());
                startActivity(intent);
            }
        }

        finish();
    }
}
