package com.garsavo.opmw.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BrandingFragment extends OnPointFragment implements ApplicationEventListener, FileTransferProgressListener
{
    private final static String LOG_TAG = "BrandingFragment";
    private final static boolean DBG = false;
    private View                 view = null;
    private ApplicationState     rec = null;
    private Animation            animation = null;
    private boolean              started = false;
    private boolean  versionInfoShowing = false;

    /**
     * The onCreate method for the BrandingFragment class.
     *
     * @param savedInstanceState - The saved instance state for the activity.
     *
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Static entry point so that delayed Runnables can run checkPanes on a given fragment
     * instance.
     */
    public static void runCheckPanes(BrandingFragment frag)
    {
        frag.checkPanes();
    }
    
    /**
     * When there is no visible left pane, the details container is replaced with MainFragment,
     * flagged so it does not show the splash again. When the left pane is visible, the splash
     * stays. Any exception, such as no attached activity, is ignored and nothing is replaced.
     */
    private void checkPanes()
    {
        try
        {
            final View pane = getActivity().findViewById(R.id.leftpane);
            if (pane == null || pane.getVisibility() != View.VISIBLE)
            {
                Bundle mainBundle = new Bundle();
                mainBundle.putBoolean("showed_splash_once", true);
                
                getFragmentManager().beginTransaction()
                    .replace(R.id.details, MainFragment.newInstance(mainBundle)).commit();
            }
        }
        catch (Exception exc)
        {
        }
    }
    
    /**
     * Plays R.anim.splash on the splash layout and makes the layout VISIBLE only once the
     * animation has ended.
     */
    private void fadeIn()
    {
        final LinearLayout roll = (LinearLayout) view.findViewById(R.id.splash_layout);
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.splash);
        // -1 is Animation.START_ON_FIRST_FRAME, so timing begins at the first frame drawn rather
        // than when start() is called.
        animation.setStartTime(-1); 
        animation.setAnimationListener(new Animation.AnimationListener()
        {
           @Override
           public void onAnimationEnd(Animation animation)
           {
               try
               {
                   roll.setVisibility(View.VISIBLE);   
               }
               catch (Exception exc){}
           } 

           @Override
           public void onAnimationRepeat(Animation animation) {}

           @Override
           public void onAnimationStart(Animation animation) {}
        });
        // Reset and start come before the animation is attached to the view, so the view picks it
        // up fresh.
        animation.reset();
        animation.start();
        roll.setAnimation(animation);
    }
    
    /**
     * Same animation as fadeIn, but the layout becomes GONE when it ends, so it stops taking space
     * only after it has finished playing.
     */
    private void fadeOut()
    {
        final LinearLayout roll = (LinearLayout) view.findViewById(R.id.splash_layout);
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.splash);
        animation.setStartTime(-1); 
        animation.setAnimationListener(new Animation.AnimationListener()
        {
           @Override
           public void onAnimationEnd(Animation animation)
           {
               try
               {
                   roll.setVisibility(View.GONE);   
               }
               catch (Exception exc){}
           } 

           @Override
           public void onAnimationRepeat(Animation animation) {}

           @Override
           public void onAnimationStart(Animation animation) {}
        });
        animation.reset();
        animation.start();
        roll.setAnimation(animation);
    }
    
    private void i18n()
    {
    	try
    	{
            getActivity().setTitle(rec.phrases.getPhrase("app_home"));
            
            final View splashview = getView().findViewById(R.id.splash_layout);
            final TextView appVersion = (TextView) splashview.findViewById(R.id.app_version);
            appVersion.setText(String.format(rec.phrases.getPhrase("app_version"), 
                    InfoUtils.getVersionNumber(rec)));
        	
        	((TextView) splashview.findViewById(R.id.app_copyright)).setText(rec.phrases.getPhrase("app_copyright"));
        }
    	catch (Exception exc)
    	{
    	}
    }
    
    /**
     * Creates a new instance of the BrandingFragment object.
     *
     * @param bundle The arguments to be used.
     *
     * @return The newly created {@link BrandingFragment} object
     *
     */
    public static BrandingFragment newInstance(Bundle bundle) 
    {
        // The fragment always has a non-null arguments bundle, even when null is passed.
        final BrandingFragment fragment = new BrandingFragment();

        if (bundle != null) fragment.setArguments(bundle);
        else fragment.setArguments(new Bundle());
        
        return fragment;
    }
    
    /**
	 * Sets the logo and colors for the branding display.
	 * 
	 */
	@SuppressLint("NewApi")
	private void setBranding()
	{
    	try
    	{
	        // The logo is replaced only when a branding image exists; otherwise the layout's
	        // default image stays.
	        final Bitmap bmp = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec));
	        if (bmp != null)
	        {
	            final ImageView logo = (ImageView) view.findViewById(R.id.logo);
	            logo.setImageBitmap(bmp);
	        }

			String backColor = rec.db.getStringCustomerPreference(PrefsUtils.getCustId(rec),
					                                              "cust_pref_background",
                                                                  "#202020");
            // Missing or short preference values, such as "#fff" or "", fall back to the default
            // before Color.parseColor runs.
            if (backColor.length() < 6)
            {
            	backColor = "#202020";
            }
            
            // Text colors are derived from the final background value, so they always follow
            // whatever background is applied below.
            final String complColor = InfoUtils.getComplemntaryColor(backColor);
            

            // Apply the background color.
            getView().findViewById(R.id.relParent).setBackgroundColor(Color.parseColor(backColor));
            
            final View splashview = getView().findViewById(R.id.splash_layout);
            splashview.setBackgroundColor(Color.parseColor(backColor));
            
            // Set the text colors.
            ((TextView) splashview.findViewById(R.id.powered)).setTextColor(Color.parseColor(complColor));
            ((TextView) splashview.findViewById(R.id.app_version)).setTextColor(Color.parseColor(complColor));
            ((TextView) splashview.findViewById(R.id.app_copyright)).setTextColor(Color.parseColor(complColor));
            ((TextView) splashview.findViewById(R.id.cellcast)).setTextColor(Color.parseColor(complColor));
            ((TextView) splashview.findViewById(R.id.progress_detail)).setTextColor(Color.parseColor(complColor));
            ((TextView) splashview.findViewById(R.id.error_detail)).setTextColor(Color.parseColor(complColor));
            
            // i18n runs last. If parseColor throws on a value, the catch skips the remaining
            // colors and the phrase refresh.
            i18n();
    	}
    	catch (Exception exc){}
	}
    
    /**
     * This is a convenience method that is called when the activity is created and
     * can be safely interacted with (its window is attached.)
     *
     * @param savedInstanceState - The saved instance state for the activity.
     *
     */
    @Override
    synchronized public void onActivityCreated(Bundle savedInstanceState) 
    {
        // rec must be set before setBranding, which reads the customer id, the preferences and the
        // phrases from it.
        super.onActivityCreated(savedInstanceState);
        
        // Get a reference to the application state
        rec = (ApplicationState) getActivity().getApplication();
        rec.setActiveActivity(getActivity());

        setBranding();
    }

    /**
     * This method is called when the device configuration changes due to an orientation change
     * or an i18n update.
     *
     * @param newConfig - The new configuration for the device.
     *
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Delay this action so that the new configuration can settle.
        new Handler().postDelayed(new Runnable()
        {
        	@Override
            public void run()
            {
        		runCheckPanes(BrandingFragment.this);
            }
        }, 250);
    }
    
    /**
     * This method creates the view that will be displayed for the fragment. The method
     * will inflate the layout in the method.
     *
     * @param inflater  - The inflater used for the layout.
     * @param container - The view group for the container.
     * @param savedInstanceState - The saved instance state for the activity.
     *
     * @return A reference to the view that was created.
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        try
        {
        	// The view is kept in a field because fadeIn, fadeOut, setBranding and the download
        	// handler look up children through it. On inflation failure null is returned and the
        	// field keeps its previous value.
        	view = inflater.inflate(R.layout.aboutscreen, container, false);
            return view;
        }
        catch (Exception exc)
        {
            return null;
        }
    }
    
    /**
     * Delivered on the main thread, so views can be touched directly. It only arrives while
     * registered, between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileDownloadProgressHandler(DownloadFileProgressEvent event)
    {
        event.getProgress();
        final int state = event.getState();
        
        // Only a "brandfile" download at state 3 reloads the logo; every other type or state is
        // ignored.
        if (event.getDownloadFile().getType().equals("brandfile") && state == 3)
        {
            // Show the newly downloaded logo.
            final Bitmap bmp = FileUtils.getBrandingImage(PrefsUtils.getCustId(rec));
            if (bmp != null)
            {
                final ImageView logo = (ImageView) view.findViewById(R.id.logo);
                logo.setImageBitmap(bmp);
            }
        }
    }

    
    /**
     * Called when the application language changes. This method will reapply the
     * branding, which also updates the phrases used in this fragment. This method
     * is synchronized to be thread safe.
     *
     */
    @Override
    synchronized public void onLanguageUpdate()
    {
        // rec is null until onActivityCreated or onResume has run, so there is nothing to brand
        // yet.
        if (rec == null) return;
    	try
    	{
    		setBranding();
    	}
    	catch (Exception exc){}
    }

    /**
     * Called when the fragment is paused. Unregisters this fragment from the event bus.
     *
     */
    @Override
    synchronized public void onPause()
    {
        super.onPause();
        // Paired with the registration in onResume, so no download events reach a paused fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * This method is called when the application is resumed. This will register
     * this fragment as the active fragment of interest. This will also call the
     * fragment's i18n method, if we were started, in order to handle phrase updates. This
     * method is synchronized to be thread safe.
     *
     */
    @Override
    synchronized public void onResume()
    {
        super.onResume();
        if (rec == null)
        {
            rec = (ApplicationState)getActivity().getApplication(); 
            rec.setActiveFragment(this);
        }
        
        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when not already registered.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        
        // On the first resume, setBranding in onActivityCreated has already applied the phrases.
        // Later resumes refresh them in case the language changed.
        if (started) i18n();
        
        // The panes are checked only once the fragment is visible. If it still is not visible
        // after 150 ms, no check happens on this resume.
        if (!isVisible())
        {
            // Not visible yet; check again after a short delay.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
            	@Override
                public void run()
                {
                	if (isVisible()) runCheckPanes(BrandingFragment.this);
                }
            }, 150);            
        }
        else checkPanes();
        
        started = true;
    }
    
    /** 
     * This method is triggered when there is a state update performed by the
     * system. It will allow the fragment to find out about specific changes
     * so it can run tasks accordingly.
     * 
     * @param state The state that will occur.
     * @param data The data associated with the state
     *  
     */
    @Override
    public void onStateUpdate(int state, Bundle data) 
    {
        // Only state 1 reapplies the branding; other states are ignored.
        switch (state)
        {
        case 1:
        	
            setBranding();
        	
            break;
        }
    }

    /**
     * This method handles displaying a validation UI that will be triggered when the 
     * system needs it. App-level dialogs can be displayed in order to respond to certain events.
     * 
     * @param reason The reason for the request
     * @param data   Data associated with the request whether a string or serialized object.
     * 
     */
    @Override
    synchronized public void onValidationUpdate(int reason, String data)
    {
        // Requests arriving before rec is set are dropped.
        if (rec == null) return;
    	try
    	{
    		ValidationUtils.processActivityValidationRequest(getActivity(), reason, data, rec);
    	}
    	catch (Exception exc){}
    }
}
