package eu.ralsaren.pantheonra.view.startup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralsaren.pantheonra.R;

/**
 * Shown by HomeActivity at start when this version is below the stored minimum version: says an
 * update is required; the button closes the screen.
 */
public class AppUpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_upgrade);
        setTitle(R.string.title_app_upgrade);
        TextView message = (TextView) findViewById(R.id.upgrade_message);
        message.setText(R.string.msg_app_upgrade_required);
        Button close = (Button) findViewById(R.id.button_upgrade_close);
        close.setText(R.string.label_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
