/*
 * Screen that inflates R.layout.main and wires its buttons btn1 and btn2 to open Example1Activity
 * and Example2Activity. Each click builds an explicit Intent from the application context and
 * starts the target from this activity.
 */
package net.londatiga.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class QuickActionActivity
        extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // These lookups must follow setContentView. Before it, findViewById returns null and the
        // setOnClickListener calls below would throw NullPointerException.
        Button button1 = (Button)findViewById(R.id.btn1);
        Button button2 = (Button)findViewById(R.id.btn2);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is an anonymous inner class, so it qualifies this to reach the
                // enclosing activity rather than the listener.
                QuickActionActivity.this.startActivity(new Intent(QuickActionActivity.this.getApplicationContext(), Example1Activity.class));
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuickActionActivity.this.startActivity(new Intent(QuickActionActivity.this.getApplicationContext(), Example2Activity.class));
            }
        });
    }
}
