/*
 * Hosts a full-screen player, drawing the player on an ImCanvas and driving it through an
 * ImController created from the file name passed in the launch intent. onCreate sizes the screen,
 * builds canvas and controller, starts the controller, and after a short delay picks the
 * orientation from the player's frame shape. Touch events go to a scale detector and a gesture
 * detector, which turn pinches, flings, drags and taps into zoom, next/previous, scroll and click
 * or step calls on the controller. Lifecycle methods keep the player's screen size current, pause
 * and resume playback, record viewing time, and tear the controller down on destroy.
 */
package com.garsavo.opmw.impatica.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.impatica.core.ImIplayer;
import com.garsavo.opmw.ui.OnPointFragmentActivity;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.MenuUtils;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.TimeUtils;

public class Launcher extends OnPointFragmentActivity {
    private static final String LOG_TAG = "(Impatica)Launcher";
    private static final boolean DBG = false;
    /**
     * Screen size in pixels after offsets and bar deductions. These are static, so every instance
     * and any other code share one value, and the offsets keep whatever was last assigned across
     * launches in the same process.
     */
    public static int currentHeight;
    public static int currentWidth;
    public static int currentWidthOffset = 0;
    public static int currentHeightOffset = 0;
    ApplicationState rec;
    /**
     * Static so that the gesture listeners and other code can reach the canvas and controller;
     * onDestroy sets both back to null.
     */
    public static ImCanvas m_vc;    // drawing canvas
    public static ImController m_gc;
    private ScaleGestureDetector scaleDetector;
    private float scaleFactor = 1.f;
    private int nuggetId;
    TimeUtils timeUtils;
    int bookmark = 0;
    String file;

   /**
    * Reads the display size, then adds the offsets and removes bar heights. Example at density 2
    * with a 1280-pixel height, an offset of -96 set by onCreate and Honeycomb true: 1280 - 96 - 96
    * = 1088.
    */
   private void calculateDimensions(){
       Display display;

       try {
           Point size = new Point();
           display = getWindowManager().getDefaultDisplay();
           display.getSize(size);
           currentWidth = size.x;
           currentHeight = size.y;
       }catch (java.lang.NoSuchMethodError ex){
           display = getWindowManager().getDefaultDisplay();
           currentWidth = display.getWidth();
           currentHeight = display.getHeight();
       }

       currentWidth = currentWidth + currentWidthOffset;
       currentHeight = currentHeight + currentHeightOffset;

       if (ActivityHelper.isHoneycomb()) {
           // Deducts 48 density-independent pixels, converted to pixels by the display density.
           currentHeight -= (48 * getResources().getDisplayMetrics().density);
       }

       // A Kindle Fire loses a further 40 density-independent pixels.
       if(SessionUtils.isKindleFire())
           currentHeight -= (40 * getResources().getDisplayMetrics().density);
   }

    /**
     * Pops the whole back stack, because it pops inclusively to the first entry. It then re-runs
     * onResume on the left-pane fragment if one remains, and finishes the activity if none remains
     * or the stack was already empty.
     */
    public void goHome(){
        FragmentManager fm = getSupportFragmentManager();

        FragmentManager.BackStackEntry backEntry = null;
        if (fm.getBackStackEntryCount()>0) {
            backEntry = fm.getBackStackEntryAt(0);
        }

        if (null != backEntry)
        {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment thisFragment = (Fragment)  fm.findFragmentById(R.id.leftpane);
            if (null != thisFragment){
                thisFragment.onResume();
            }
            else //seems to be ended
            {
                Launcher.this.finish();
            }

        }
        else //seems to be ended
            {
                Launcher.this.finish();
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The size must be recomputed before it is pushed into the player, or the player keeps the
        // old orientation's dimensions.
        calculateDimensions();
        m_gc.m_ip.screenSize(currentWidth, currentHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            rec = (ApplicationState)getApplication();
            // The time tracker gets -1 when no nugget id is present, while the nuggetId field
            // below falls back to 0.
            timeUtils	= new TimeUtils(rec,getIntent().getIntExtra("com.garsavo.opmw.nuggetid", -1), "nugget");
            // Clears leftover audio before playback starts; onDestroy clears the same directory
            // again.
            FileUtils.emptyDirectory(Path.AUDIO_DIRECTORY);
            file = getIntent().getStringExtra("com.garsavo.opmw.filename");
            nuggetId = getIntent().getIntExtra("com.garsavo.opmw.nuggetid", 0);
            FileUtils.ensureDirectory(Path.CONTENT_DIRECTORY);

            Logger.log("onCreate() is called");

            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);


            //calculate the offset here
            Bundle bundle = getIntent().getExtras();
            int testSetId = -1;
            if(bundle.containsKey("com.garsavo.opmw.skillprofileid")){
                testSetId = bundle.getInt("com.garsavo.opmw.skillprofileid");
            }

            // With no skill profile id, or on a Kindle Fire, the window goes full screen on
            // pre-Honeycomb devices. Otherwise the action bar is shown and the height is reduced
            // by 48 dp through the static offset.
            if(testSetId == -1 || SessionUtils.isKindleFire()){
                if(ActivityHelper.isHoneycomb() ){
                    getSupportActionBar().show();
                } else{
                    try {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        // requestWindowFeature only works before setContentView, which is why this
                        // block runs first; any failure here is ignored.
                        requestWindowFeature(Window.FEATURE_NO_TITLE);
                    }
                    catch (Exception ex){
                    }

                }
            }
            else{
                if(ActivityHelper.isHoneycomb())
                    getSupportActionBar().show();
                currentHeightOffset = (int) (-48 * getResources().getDisplayMetrics().density);
            }


            // Dimensions are computed before the canvas and controller are built so that they read
            // the current size.
            calculateDimensions();
            m_vc 		= new ImCanvas(this);
            m_gc 		= new ImController(this,file);


            gestureDetector 	= new	GestureDetector(new ImpaticaGestureDetector());
            scaleDetector		= new ScaleGestureDetector(this, new ScaleDetector());
            final Launcher me = this;
            setContentView( m_vc );

            m_gc.start();

            // After 250 ms the player's frame size is checked: a frame taller than wide allows any
            // sensor orientation, and any other frame is locked to the two landscape orientations.
            // The null check covers the case where onDestroy has already cleared the controller.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(me.m_gc == null)
                        return;
                    ImIplayer ip = me.m_gc.m_ip;
                    if(ip.m_fheight > ip.m_fwidth){
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                    else
                        me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
                }
            }, 250);
        }
        catch (Exception ex){
            // Any failure during setup is logged and the activity closes rather than showing a
            // half-built player.
            Logger.log("onCreate() failed: " + ex);
            finish();
        }
    }

    /**
     * Static accessors that read or write the zoom factor of the Launcher passed in.
     */
    public static  float getScaleFactor(Launcher launcher){
        return  launcher.scaleFactor;
    }
    public static void setScaleFactor(Launcher launcher , float value){
        launcher.scaleFactor = value;
    }
    public class ImpaticaGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            // A leftward fling of more than 120 px at over 200 px/s sets the controller's next
            // flag, and a rightward one sets previous. For example, a fling from x=500 to x=300 is
            // 200 px and moves forward.
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
                m_gc.next	=true;
                Logger.log( "--------------------------GOING FORWARD");
                return true;
            } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
                m_gc.previous	=true;
                Logger.log( "--------------------------GOING BACKWARD");
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){

            final float density = getResources().getDisplayMetrics().density;

            // Scroll distance is divided by 8 times the density. At density 2, a 40 px drag
            // scrolls 40/16 = 2.5, which truncates to 2, so drags under 16 px move nothing.
            m_gc.m_ip.scroll((int)(distanceX /( 8.f * density)), (int)(distanceY / (8.f * density)));
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){

            int x = (int)e.getX();
            int y = (int)e.getY();
            // The tap goes to the player first; only a tap it does not handle advances playback
            // one step.
            boolean clicked = m_gc.m_ip.mouseClick(x, y);

            //click not handled, advance a step
            if(!clicked){
                m_gc.step();
            }

            return true;
        }

    }

    private class ScaleDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The pinch factor accumulates and is clamped to 0.1 to 10, then truncated to an int
            // for the player. For example, 1.0 × 1.5 = 1.5 gives zoom 1.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10.0f));
            m_gc.m_ip.m_zoom = (int)scaleFactor;
            return true;
        }
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.impatica_menu, menu);
        int skillProfileId = -1;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {

            if(bundle.containsKey("com.garsavo.opmw.skillprofileid")){
                skillProfileId = bundle.getInt("com.garsavo.opmw.skillprofileid");
            }
        }

        // Skill-profile menu entries are added only when the intent carries a profile id of 0 or
        // more.
        if(skillProfileId > -1)
            MenuUtils.displaySkillProfileMenuIfNeeded(rec, menu, skillProfileId, nuggetId, "nugget");

        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("onDestroy() is called");
        // Stops the controller and clears its references and the static ones, then empties the
        // audio directory on a background thread so that the file deletion does not run on the UI
        // thread.
        ImController.mp = null;
        if(m_gc != null)
        {
            m_gc.stop();
            m_gc.m_ip = null;
            m_gc.m_thread = null;
            m_gc.m_file = null;
            m_gc.m_parent = null;
            m_gc.invalidator = null;
            m_gc = null;
        }
        if(m_vc != null)
        {
            m_vc = null;
        }
        System.gc();

        new Thread(new Runnable() {

            @Override
            public void run() {

                FileUtils.emptyDirectory(Path.AUDIO_DIRECTORY);
            }
        }).start();
    }

    public void exit(){
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items map directly onto controller calls. Next and previous only set flags, while
        // zoom items call methods. Any other item is handed to the skill-profile handler when a
        // profile id is present. The method returns true for every item.
        if (item.getItemId() ==  android.R.id.home){
            goHome();
        }
        else if (item.getItemId() == R.id.next){
            m_gc.next	=true;
        }
        else if (item.getItemId() == R.id.previous){
            m_gc.previous	=true;
        }
        else if (item.getItemId() == R.id.zoom_in){
            m_gc.zoomIn();
        }
        else if (item.getItemId() == R.id.zoom_out){
            m_gc.zoomOut();
        }
        else if (item.getItemId() == R.id.zoom){
            m_gc.zoom();
        }
        else{
            int skillProfileId = -1;
            Bundle bundle = this.getIntent().getExtras();

            if(bundle.containsKey("com.garsavo.opmw.skillprofileid")){
                skillProfileId = bundle.getInt("com.garsavo.opmw.skillprofileid");
            }

            if(skillProfileId > -1){
                MenuUtils.handleSkillProfileMenuAction(rec, item, item.getItemId(), skillProfileId, nuggetId, "nugget", this);
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The bookmark is saved and the end time recorded around pausing the controller, so that
        // time spent paused is not counted as viewing.
        Logger.log("recording bookmark position " + bookmark);
        timeUtils.setBookmark(bookmark);

        Logger.log("onPause() is called");
        if(m_gc != null)
            m_gc.pause();

        timeUtils.recordEndTime();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Resize first so that playback resumes at the current screen size. Exceptions are
            // swallowed, so a failure here leaves the activity running without restarting the
            // timer.
            calculateDimensions();
            if(m_gc != null)
                m_gc.m_ip.screenSize(currentWidth, currentHeight);

            if(m_gc != null){
                m_gc.play();
            }
            timeUtils.recordStartTime();
        }
        catch (Exception ex){}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try{
            // Every event goes to the scale detector, but only the gesture detector's result
            // decides whether the event counts as consumed.
            scaleDetector.onTouchEvent(event);
            return gestureDetector.onTouchEvent(event);
        }
        catch (Exception ex){}
        return false;
    }
}
