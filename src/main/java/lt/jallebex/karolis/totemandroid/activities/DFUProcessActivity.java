/*
 * Screen that only inflates the DFU process layout when created, holding no state and reacting to
 * no input.
 */
package lt.jallebex.karolis.totemandroid.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lt.jallebex.karolis.totemandroid.R;

public class DFUProcessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfuprocess);
    }
}
