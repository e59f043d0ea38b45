/*
 * Extends the AppIntro2 onboarding screen with calls that swap the images on its next and done
 * buttons. Each change is posted through runOnUiThread, so it can be requested from any thread,
 * and the buttons are found by the library's own resource ids.
 */
package com.garsavo.opmw.containers;

import android.graphics.Bitmap;
import android.widget.ImageButton;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.R;

public class OPAppIntro2 extends AppIntro2 {

    public void resetNextImage(){
        // Puts back the library's forward-arrow drawable on the next button, replacing any bitmap
        // set by setImageNext.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ((ImageButton)findViewById(R.id.next)).setImageResource(R.drawable.ic_arrow_forward_white);
            }
        });
    }

    public void setImageDone(Bitmap image){
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ((ImageButton)findViewById(R.id.done)).setImageBitmap(image);
            }
        });
    }

    public void setImageNext(Bitmap image){
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ((ImageButton)findViewById(R.id.next)).setImageBitmap(image);
            }
        });
    }

}
