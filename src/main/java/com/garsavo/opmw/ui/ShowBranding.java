package com.garsavo.opmw.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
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
import com.garsavo.opmw.containers.UploadFile;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.InfoUtils;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.ValidationUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShowBranding extends OnPointFragmentActivity implements ApplicationEventListener,
FileTransferProgressListener {
	
	@SuppressWarnings("unused")
	private static final boolean DBG=false;
	@SuppressWarnings("unused")
	private static final String LOG_TAG="ShowBranding";
	
	private Animation animation;
	
	//reference to app status object
	private ApplicationState rec;
	//initialization status flag
	private boolean started=false;
	
	private boolean versionInfoShowing=false;
	//splash screen
	private void fadeIn(){
		final LinearLayout mainlayout=(LinearLayout)this.findViewById(R.id.splash_layout);
		this.animation=AnimationUtils.loadAnimation (this, R.anim.splash);
		// START_ON_FIRST_FRAME: the animation begins on the first frame drawn after this call.
		this.animation.setStartTime(Animation.START_ON_FIRST_FRAME);
		this.animation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(final Animation anim) {
				try {
					mainlayout.setVisibility(View.VISIBLE);
				} catch (final Exception e) {}
			}
			public void onAnimationRepeat(final Animation anim) {			
			}
			public void onAnimationStart(final Animation anim) {
			}
		});
		this.animation.reset();
		this.animation.start();
		// fadeIn and fadeOut use the same R.anim.splash resource. They differ only in the
		// visibility set when the animation ends.
		mainlayout.setAnimation(this.animation);
	}
	
	//splash screen fade out
	private void fadeOut(){
		final LinearLayout mainlayout=(LinearLayout)this.findViewById(R.id.splash_layout);
		this.animation=AnimationUtils.loadAnimation (this, R.anim.splash);
		// START_ON_FIRST_FRAME, as in fadeIn.
		this.animation.setStartTime(Animation.START_ON_FIRST_FRAME);
		this.animation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(final Animation anim) {
				try {
					mainlayout.setVisibility(View.GONE);
				} catch (final Exception e) {}
			}

			public void onAnimationRepeat(final Animation anim) {			
			}

			
			public void onAnimationStart(final Animation anim) {
			}
			
		});
		this.animation.reset();
		this.animation.start();
		mainlayout.setAnimation(this.animation);
	}

	//phrase and user interface initialisation method
	private void i18n() {
		setTitle(this.rec.phrases.getPhrase("about"));
		TextView t=(TextView)findViewById(R.id.app_version);
		// The app_version phrase is a format string that takes the version number.
		t.setText(String.format(this.rec.phrases.getPhrase("app_version"),InfoUtils.getVersionNumber(this.rec)));
		t=(TextView)findViewById(R.id.powered);
		t.setText(this.rec.phrases.getPhrase("app_powered_by_onpoint"));
		t=(TextView)findViewById(R.id.app_copyright);
		t.setText(this.rec.phrases.getPhrase("app_copyright"));
		t=(TextView)findViewById(R.id.about_text);
		t.setText(this.rec.phrases.getPhrase("about_text"));
		t=(TextView)findViewById(R.id.about_terms);
		t.setText(this.rec.phrases.getPhrase("about_terms"));
	}
	
	
	//activity creation
	@Override
	public synchronized void onCreate(final Bundle savedInstanceState) {
		//call super constructor
		super.onCreate(savedInstanceState);
		//get reference to the app status/storage
		this.rec=(ApplicationState)getApplication();
		//set the current activity reference in the application object
		this.rec.setActiveActivity(this);
		setContentView(R.layout.aboutscreen);
		//show the customer branding image if there is one
		final Bitmap b=FileUtils.getBrandingImage(PrefsUtils.getCustId(rec));
		// With no branding image yet, the logo keeps its layout default until a brandfile download
		// finishes.
		if (b!=null) {
			((ImageView)findViewById(R.id.logo)).setImageBitmap(b);
		}
		//init the UI with the phrases
		i18n();
	}
	
    /**
     * Delivered on the main thread, so views can be updated directly. Events posted while the
     * activity is paused are not received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onFileDownloadProgressHandler(final DownloadFileProgressEvent event) {
    	@SuppressWarnings("unused")
		final int progress=event.getProgress();
		final int state=event.getState();
		//process for file type brandfile
		if (event.getDownloadFile().getType().equals("brandfile")==true) {
			//exclude checks unless concluded
			if (state==3) {
				//get the bitmap
				final Bitmap b=FileUtils.getBrandingImage(PrefsUtils.getCustId(this.rec));
				if (b!=null) {
					//set it in the image view
					((ImageView)findViewById(R.id.logo)).setImageBitmap(b);
				}
			}
		}
    }
	
	public void onStateUpdate(final int updateCode,final Bundle data) {
	}
	
	public synchronized void onValidationUpdate(final int code,final String message) {
		//no receiver object, return
		if (this.rec==null) {
			return; 
		}
		try {
			ValidationUtils.processActivityValidationRequest(this,code, message, this.rec);
		} catch (final Exception e) {
		}
	}

	public synchronized void onLanguageUpdate() {
		//no receiver object, return
		if (this.rec==null) {
			return; 
		}
		try {
			i18n();
		} catch (final Exception e) {
		}
	}
	
	public synchronized void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume.
		EventBus.getDefault().unregister(this);
		//check if the application is finishing, if so remove this activity from the file pool
		if (this.isFinishing()) {
			// The activity is removed from the file pool only when it is finishing, not on every
			// pause.
			if (this.rec.filePool!=null) {
				this.rec.filePool.removeCurrentActivity(this);
			}
		}
	}
	
	public synchronized void onResume() {
		super.onResume();
		//check that the record has been restored
		if (this.rec==null) {
			this.rec=(ApplicationState)getApplication();
		}
        // EventBus throws on duplicate registration, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
		//check if the application has been started
		if (this.started==true) {
			i18n();
		} 
		//update init
		this.started=true;
	}
	public void onFileUploadProgress(final int state, final int progress,final UploadFile file) {
		
	}

}
