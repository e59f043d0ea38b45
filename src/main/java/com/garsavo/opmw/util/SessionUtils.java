/*
 * Static helpers for the signed-in session. They decide whether a session is still live from the
 * stored last access time and customer preferences, refresh or clear that time, fetch the server
 * environment, run token reauthentication, count failed logins, and build the session-related
 * dialogs. The class holds only static fields, so the session password, failed-login count, reauth
 * flag, balloon view and the two listener slots are shared by every caller for the life of the
 * process. Most decisions read per-customer or per-user preferences through appState.db, keyed by
 * PrefsUtils ids. Many steps swallow exceptions and fall back to false, 0 or null. UI-facing
 * methods need a live activity and often move work to the UI thread or to a new thread themselves.
 */
package com.garsavo.opmw.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.DownloadFileProgressEvent;
import com.garsavo.opmw.connection.FileTransferProgressListener;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.connection.SyncListener;
import com.garsavo.opmw.connection.TokenEmptyEvent;
import com.garsavo.opmw.constants.DialogID;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.DialogDataListener;
import com.garsavo.opmw.containers.DialogEventListener;
import com.garsavo.opmw.containers.DownloadFile;
import com.garsavo.opmw.containers.Group;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.containers.OnPointParseException;
import com.garsavo.opmw.containers.PasswordEntryListener;
import com.garsavo.opmw.containers.User;
import com.garsavo.opmw.containers.UserEventListener;
import com.garsavo.opmw.containers.Validation;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.json.Parser;
import com.garsavo.opmw.security.Encryption;
import com.garsavo.opmw.security.Hash;
import com.garsavo.opmw.ui.Balloon;
import com.garsavo.opmw.ui.CustomDialogFragment;
import com.garsavo.opmw.ui.FullScreenFragmentActivity;
import com.garsavo.opmw.ui.LoginScreen;
import com.garsavo.opmw.ui.PinFragment;
import com.garsavo.opmw.ui.StartActivity;

import java.io.File;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionUtils 
{
	/**
	 * Set only by promptToUpdateToLatestAppVersion from cust_pref_update_required. When true, the
	 * update dialogs turn cancel into application shutdown.
	 */
	private static boolean forceUpdate           = false;
	private static final boolean DBG             = false;
	private static final String LOG_TAG          = "SessionUtils";
	/**
	 * Holds the last password typed into the SESSION_PIN dialog. It is kept in memory and handed
	 * to the password-entry listener.
	 */
	private static String SESSION_PASSWORD       = "";
	/**
	 * Counts calls to hasExceededNumberOfLoginAttempts since the last reset. getEnv resets it
	 * after a "200" status.
	 */
	private static int failedLogins              = 0;
	/**
	 * The balloon currently attached to the activity's parent layout, or null. drawBalloon uses
	 * this to choose between hiding and showing.
	 */
	public static Balloon noteBalloon            = null;
	/**
	 * Set true when a balloon slide starts and false when it ends, so drawBalloon ignores taps
	 * while the balloon is moving.
	 */
	private static boolean isAnimating           = false;
	/**
	 * Single listener slot. Subscribing replaces any earlier listener instead of adding to it.
	 */
	private static PasswordEntryListener pListener;
	private static UserEventListener uEventListener;
	/**
	 * Marks a token reauthentication in progress so tokenReauth does not start a second one. The
	 * reauth flow clears it when it hands off, succeeds or fails.
	 */
	private static boolean tokenReauthInitiated = false;
	
	/**
	 * Compared with PrefsUtils.getTokenReauth. Only AUTOMATIC is checked in this class: any other
	 * setting, unless reqCode is 12, sends the user to StartActivity instead of fetching a token
	 * in the background.
	 */
	public static final String TOKEN_REAUTH_AUTOMATIC = "automatic";
	public static final String TOKEN_REAUTH_PASSWORD = "password";
	/**
	 * Action codes for tokenReauth's first argument, applied after a new token is saved. SYNC runs
	 * a sync, START_INTENT posts the given intent's extras, NO_LOCAL_USER posts a follow-up event,
	 * and NONE adds nothing.
	 */
	public static final int TOKEN_REAUTH_END_ACTION_START_INTENT = 1;
	public static final int TOKEN_REAUTH_END_ACTION_NONE = 2;
	public static final int TOKEN_REAUTH_END_ACTION_SYNC = 3;
	public static final int TOKEN_REAUTH_NO_LOCAL_USER = 4;
	
	public static String getSessionPassword()
	{
		return SESSION_PASSWORD;
	}
	
	public static boolean isForceUpdate() 
	{
		return forceUpdate;
	}

	public static void setSessionPassword(String password)
	{
		SESSION_PASSWORD = password;
	}
	
	public static void setAnimating(boolean animating)
	{
		isAnimating = animating;
	}
	
	/**
	 * Clears every WebView cookie and all web storage. Both calls run on the active activity's UI
	 * thread, and any failure, including having no active activity, is ignored.
	 */
	public static void deleteCookies(ApplicationState appState)
	{
		try
		{
			appState.getActiveActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>()
						{
							public void onReceiveValue(Boolean removed)
							{
								Logger.log(LOG_TAG, "Cookie removed: " + removed);
							}
						});
						
						WebStorage.getInstance().deleteAllData();
					}
					catch (Exception e)
					{
					}
				}
			});
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Has no effect; the server-switch handlers in drawBalloon still call it after changing
	 * servers.
	 */
	public static void setupTitleBar(final Activity activity, final ApplicationState appState, boolean firstTime)
	{
		// Intentionally does nothing.
	}
	
	/**
	 * Toggles the drop-down server balloon under the title bar. A call while the balloon is shown
	 * slides it up and detaches it. Otherwise a new balloon is built with a logout button plus
	 * production and staging buttons for the server URLs that are configured, and slid down into
	 * view. If the activity's parent view is not a RelativeLayout, the user is sent to LoginScreen
	 * in settings and change-server mode instead.
	 */
	public static void drawBalloon(final Activity activity, final ApplicationState appState)
	{
		// Taps during a slide are dropped, so the balloon is never added or removed in the middle
		// of an animation.
		if (isAnimating)
			return;
		
		// This is the hide path: the balloon slides up by its own height over 700 ms, then the end
		// callback removes it from the layout.
		if (noteBalloon != null && noteBalloon.isShown())
		{
			System.err.println("balloon not null.");
			
			Animation animation = new TranslateAnimation(
												Animation.RELATIVE_TO_SELF, 0.0f,
												Animation.RELATIVE_TO_SELF, 0.0f,
												Animation.RELATIVE_TO_SELF, 0.0f,
												Animation.RELATIVE_TO_SELF, -noteBalloon.getHeight());
			
			animation.setStartOffset(0);
			animation.setDuration(700);
			
			animation.setAnimationListener(new Animation.AnimationListener() 
			{
				public void onAnimationEnd(Animation animation) 
				{
					setAnimating(false);
					
					// Get rid of the notification balloon.
					System.err.println("Removing balloon.");
					((RelativeLayout) activity.findViewById(R.id.parent)).removeView(noteBalloon);
					// Clearing the field sends the next call down the build-and-show branch.
					noteBalloon = null;
				}

				public void onAnimationRepeat(Animation animation) 
				{
				}

				public void onAnimationStart(Animation animation) 
				{
					setAnimating(true);
				}				
			});
			
			noteBalloon.setVisibility(RelativeLayout.VISIBLE);	
			noteBalloon.startAnimation(animation);
		}
		else
		{
			// Any stale balloon is detached before a fresh one is inflated.
			if (activity.findViewById(R.id.parent) != null)
				((RelativeLayout) activity.findViewById(R.id.parent)).removeView(noteBalloon);
			
			// Each server button is shown only when its stored customer URL is non-empty.
			boolean drawProduction = appState.db.getStringCustomerPreference(
					PrefsUtils.getCustId(appState), 
                    "cust_pref_production_url", PrefsUtils.getServer(appState)).length() > 0;
			boolean drawStaging = appState.db.getStringCustomerPreference(
					PrefsUtils.getCustId(appState), 
                    "cust_pref_staging_url", PrefsUtils.getServer(appState)).length() > 0;
	        
			// Height in pixels: the logout button is always counted. With both URLs set,
			// 65+65+65+10 = 205; with only production, 65+65+10 = 140. The balloon is 200 wide and
			// right-aligned.
			int height = 0; // we include the logout button by default ...
			height += 65; // the height of a button.
			height += drawProduction ? 65 : 0; // button press finger area.
			height += drawStaging ? 65    : 0; // button press finger area.
			height += 10; // padding between bottom and last button.
			
			// Inflate the XML for the note balloon first.
			LayoutInflater inflater = (LayoutInflater) 
				activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflated without a parent, so the layout params are set explicitly. It stays GONE
			// until the slide-in begins.
			noteBalloon = (Balloon) inflater.inflate(R.layout.balloon, null);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, height);	
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			noteBalloon.setVisibility(RelativeLayout.GONE);
			noteBalloon.setLayoutParams(params);
			
			// Add the balloon as the last item in the root view (basically on top).
			if (activity.findViewById(R.id.parent) instanceof RelativeLayout)
			{
				((RelativeLayout) activity.findViewById(R.id.parent)).removeView(noteBalloon);
				((RelativeLayout) activity.findViewById(R.id.parent)).addView(noteBalloon);
				
				// The button ids are looked up on the activity after the balloon is added, so they
				// resolve to the balloon's buttons only while it is attached.
				Button btn1 = (Button) activity.findViewById(R.id.button1);
				btn1.setText(appState.phrases.getPhrase("logout"));
				btn1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logout, 0, 0, 0);
				btn1.setOnClickListener(new View.OnClickListener() 
				{				
					public void onClick(View dialog) 
					{
						// Calling drawBalloon while the balloon is shown slides it away before the
						// button's action runs; each handler below does the same.
						drawBalloon(activity, appState);
						
						if (appState.db != null && isSessionActive(appState))
						{
							// A blank last access time makes later isSessionActive checks fail,
							// which ends the session before logout.
							appState.db.updateLastAccessTime(PrefsUtils.getUserId(appState), "");
						}
						
						if (activity instanceof LoginScreen)
						{
							((LoginScreen) activity).doLogout();
						}
						else
						{
							// Outside LoginScreen, logout reopens LoginScreen in settings mode and
							// closes the current screen.
							activity.startActivity(new Intent(activity, LoginScreen.class)
				 			            				.putExtra("com.garsavo.opmw.settings", true));
							
							activity.finish();
						}
					}
				});				
				
				// The production button either reports that the user is already on that server,
				// logs in again, or switches servers and refreshes the environment.
				if (drawProduction)
				{
					Button btn2 = (Button) activity.findViewById(R.id.button2);
					btn2.setText(appState.phrases.getPhrase("settings_server_production"));
	
					btn2.setOnClickListener(new View.OnClickListener() 
					{				
						public void onClick(View dialog) 
						{
							drawBalloon(activity, appState);
	
							// Production.
							
							String newURL = Converter.INSTANCE.removeProtocol(
													appState.db.getStringCustomerPreference(
															PrefsUtils.getCustId(appState), 
								                            "cust_pref_production_url", PrefsUtils.getServer(appState))).replaceAll("/", "");
	
							// newURL is the stored URL with its protocol removed by Converter and
							// every '/' removed, for example "host/app/" becomes "hostapp". It
							// must match the stored server string exactly to count as the same
							// server.
							if (PrefsUtils.getServer(appState).equals(newURL))
							{
								// On the same server with a live session, only an informational
								// dialog is shown. Without a session, the user is logged in again.
								if (SessionUtils.isSessionActive(appState))
								{
									activity.runOnUiThread(new Runnable()
									{
										public void run()
										{
											activity.showDialog(DialogID.ALREADY_ON_SELECTED_SERVER);
										}
									});
								}
								else
								{
									if (activity instanceof LoginScreen)
									{
										((LoginScreen) activity).topButtonBehavior(1);
										
										// Log in directly unless the customer requires a password prompt.
										if (appState.db != null && 
											!appState.db.getBooleanCustomerPreference(
																				  PrefsUtils.getCustId(appState), 
																				  "cust_pref_prompt_password", false))
										{
											((LoginScreen) activity).doLogin(true);
										}
										else ((LoginScreen) activity).promptUserForSessionPassword();
									}
									else
									{
										// Outside LoginScreen, LoginScreen is reopened with the
										// settings and changeserver extras and this activity is
										// finished.
										activity.startActivity(new Intent(activity, LoginScreen.class)
				                   								.putExtra("com.garsavo.opmw.settings", true)
				                   								.putExtra("com.garsavo.opmw.changeserver", true));
										
										activity.finish();
									}
								}
							}
							else 
							{
								// The new server is stored first, so every later
								// PrefsUtils.getServer call in this handler reads the new value.
								PrefsUtils.setServer(appState, newURL);
	
								// By design, we switch application context upon server switch.
								appState.switchApplicationContext(PrefsUtils.getServer(appState), 
	                                   PrefsUtils.getUserId(appState), PrefsUtils.getCustId(appState));
								
								// After the context switch, the environment is fetched again from
								// the new server with the stored credentials, before logging in or
								// syncing.
								setupTitleBar(activity, appState, false);
								
								// When we change servers, we must ensure that the environment is pulled again ...
								getEnv(appState, PrefsUtils.getUsername(appState), 
	                                   PrefsUtils.getPassword(appState), PrefsUtils.getServer(appState));		
								
								// On LoginScreen the user is logged in directly, or prompted when
								// cust_pref_prompt_password is set. On any other screen a sync
								// starts instead.
								if (activity instanceof LoginScreen)
								{
									((LoginScreen) activity).topButtonBehavior(1);
									
									// Log in directly unless the customer requires a password prompt.
									if (appState.db != null && 
										!appState.db.getBooleanCustomerPreference(
																			  PrefsUtils.getCustId(appState), 
																			  "cust_pref_prompt_password", false))
									{
										((LoginScreen) activity).doLogin(true);
									}
									else ((LoginScreen) activity).promptUserForSessionPassword();
								}
								else SyncUtils.sync(appState, false);
	
								// The toast names the server by its phrase, not by its URL.
								Messenger.displayToast("Server is now " + 
										appState.phrases.getPhrase("settings_server_production"), 
										appState);
							}				
						}
					});
				}
				else ((Button) activity.findViewById(R.id.button2)).setVisibility(View.GONE);
				
				// The staging button follows the same steps as production, except for the
				// remember-me check below.
				if (drawStaging)
				{
					Button btn3 = (Button) activity.findViewById(R.id.button3);
					btn3.setText(appState.phrases.getPhrase("settings_server_staging"));
	
					btn3.setOnClickListener(new View.OnClickListener() 
					{				
						public void onClick(View dialog) 
						{
							drawBalloon(activity, appState);
	
							// Staging.
							String newURL = Converter.INSTANCE.removeProtocol(
													appState.db.getStringCustomerPreference(
															PrefsUtils.getCustId(appState), 
								                            "cust_pref_staging_url", PrefsUtils.getServer(appState))).replaceAll("/", "");
	
							// The same-server test uses the same slash-stripped comparison as the
							// production handler.
							if (PrefsUtils.getServer(appState).equals(newURL))
							{
								if (SessionUtils.isSessionActive(appState))
								{
									activity.runOnUiThread(new Runnable()
									{
										public void run()
										{
											activity.showDialog(DialogID.ALREADY_ON_SELECTED_SERVER);
										}
									});
								}
								else
								{
									// On the same server with no session, the user is logged in
									// automatically only when remember-me is set.
									if (PrefsUtils.getRememberMeStatus(appState))
									{
										if (activity instanceof LoginScreen)
										{
											((LoginScreen) activity).topButtonBehavior(1);
											
											// Log in directly unless the customer requires a password prompt.
											if (appState.db != null && 
												!appState.db.getBooleanCustomerPreference(
														PrefsUtils.getCustId(appState), "cust_pref_prompt_password", false))
											{
												((LoginScreen) activity).doLogin(true);
											}
											else ((LoginScreen) activity).promptUserForSessionPassword();
										}
										else
										{
											activity.startActivity(new Intent(activity, LoginScreen.class)
					                    			                   .putExtra("com.garsavo.opmw.settings", true)
					                    			                   .putExtra("com.garsavo.opmw.changeserver", true));
											
											activity.finish();
										}
									}
									else
									{
										// Without remember-me, LoginScreen only refreshes its form
										// fields, so the user types credentials again.
										if (activity instanceof LoginScreen)
										{
											((LoginScreen) activity).topButtonBehavior(1);
											((LoginScreen) activity).updateTextFieldsAndSetLoginFormLogic(true);
										}
										else
										{
											activity.startActivity(new Intent(activity, LoginScreen.class)
				                                               		   .putExtra("com.garsavo.opmw.settings", true)
				                                               		   .putExtra("com.garsavo.opmw.changeserver", true));
											
											activity.finish();
										}
									}
								}
							}
							else 
							{
								// The switch sequence matches production: store the server, switch
								// context, refetch the environment, then log in or sync.
								PrefsUtils.setServer(appState, newURL);
	
								// By design, we switch application context upon server switch.
								appState.switchApplicationContext(PrefsUtils.getServer(appState), 
	                                   PrefsUtils.getUserId(appState), PrefsUtils.getCustId(appState));
								
								setupTitleBar(activity, appState, false);
								
								// When we change servers, we must ensure that the environment is pulled again ...
								getEnv(appState, PrefsUtils.getUsername(appState), 
	                                   PrefsUtils.getPassword(appState), PrefsUtils.getServer(appState));		
								
								if (activity instanceof LoginScreen)
								{
									((LoginScreen) activity).topButtonBehavior(1);
									
									// Log in directly unless the customer requires a password prompt.
									if (appState.db != null && 
										!appState.db.getBooleanCustomerPreference(
																			  PrefsUtils.getCustId(appState), 
																			  "cust_pref_prompt_password", false))
									{
										((LoginScreen) activity).doLogin(true);
									}
									else ((LoginScreen) activity).promptUserForSessionPassword();
								}
								else SyncUtils.sync(appState, false);
	
								Messenger.displayToast("Server is now " + appState.phrases.getPhrase(
										"settings_server_staging"), appState);
							}
						}
					});
				}
				else ((Button) activity.findViewById(R.id.button3)).setVisibility(View.GONE);
				
				// This is the show path: the balloon slides in from minus its height to zero over
				// 700 ms.
				Animation animation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, -noteBalloon.getHeight(),
						Animation.RELATIVE_TO_SELF, 0.0f);
				animation.setStartOffset(0);
				animation.setDuration(700);
				
				animation.setAnimationListener(new Animation.AnimationListener() 
				{
					public void onAnimationEnd(Animation animation) 
					{
						setAnimating(false);
					}
	
					public void onAnimationRepeat(Animation animation) 
					{
					}
	
					public void onAnimationStart(Animation animation) 
					{
						setAnimating(true);
					}				
				});
				
				// The balloon is made visible just before the animation starts, so the slide
				// begins from a visible view.
				noteBalloon.setVisibility(RelativeLayout.VISIBLE);	
				noteBalloon.startAnimation(animation);
			}
			else
			{
				// We have no other choice but to bring the login screen back and let it handle the rest ...
				Intent intent = new Intent(activity, LoginScreen.class)
	                   				 .putExtra("com.garsavo.opmw.settings", true)
	                   				 .putExtra("com.garsavo.opmw.changeserver", true);
				
				// The current screen is finished, so LoginScreen replaces it.
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}
	
	/**
	 * Decides whether the current user's session is still live, using the stored last access time.
	 * With no current group (id 0), it may first redirect to an OpenID login, and then any
	 * parsable, non-negative access time counts as active. With a group, the elapsed time is
	 * compared with cust_pref_idle_timeout minutes. A corrupt access time is cleared, a corrupt
	 * timeout is reset to 30, and any other exception yields false.
	 */
	public static boolean isSessionActive(ApplicationState appState)
	{
		if (appState == null || appState.db == null)
			return false;
		
		try
		{
			int gid = appState.db.getIntCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_current_group_id", 0);
			
			// Encoded default "30", used when the preference is missing. The parse below
			// multiplies it by 60*1000, so it is read as 30 minutes.
			String encryptedStr = appState.obfuscator.obfuscate("30");
			
			if (gid == 0)
			{
				if (appState.db == null)
					return false;
				
				// Outside LoginScreen, an expired OpenID token sends the user to LoginScreen with
				// the openid extra and finishes the current activity. The session check still goes
				// on to return a result.
				if (!(appState.getActiveActivity() instanceof LoginScreen) && !isOpenIDTokenValid(appState))
				{
					appState.getActiveActivity().startActivity(
								new Intent(appState.getActiveActivity(), LoginScreen.class)
												.putExtra("com.garsavo.opmw.openid", true)
												.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
	  				  
					appState.getActiveActivity().finish();
				}
				
				String accessTime  = appState.db.getLastAccessTime(PrefsUtils.getUserId(appState));
				String sessionTime = appState.db.getStringCustomerPreference(
						PrefsUtils.getCustId(appState), "cust_pref_session_duration", encryptedStr);
								
				// A blank access time means the session was ended by endUserSession or a logout,
				// so the session is not active.
				if (accessTime == null || accessTime.trim().length() < 1) 
					return false;
			
				if (sessionTime.trim().length() < 1) 
					return false;
		
				long last  = 0;
				
				try
				{
					last = Long.parseLong(appState.obfuscator.unobfuscate(accessTime));
				}
				catch (Exception ex)
				{
					// We have somehow gotten invalid data for the last session time so
					// reset it.
					appState.db.updateLastAccessTime(PrefsUtils.getUserId(appState), "");
					
					return false;
				}
				
				// In this branch the session duration is only checked for being non-blank. Elapsed
				// time is not compared.
				return last >= 0;
			}
			else
			{
				Group group = appState.db.getGroup(gid);
				
				// A missing group, or a group whose name equals the current username, is treated
				// as having no active session.
				if (group == null ||
					group.getName().equals(PrefsUtils.getUsername(appState)))
					return false;
				
				String accessTime  = appState.db.getLastAccessTime(PrefsUtils.getUserId(appState));
				String sessionTime = appState.db.getStringCustomerPreference(PrefsUtils.getCustId(appState), 
						                              "cust_pref_idle_timeout", encryptedStr);
								
				if (accessTime == null || accessTime.trim().length() < 1) 
					return false;
			
				if (sessionTime.trim().length() < 1)
					return false;
		
				long last  = 0;
				
				try
				{
					last = Long.parseLong(appState.obfuscator.unobfuscate(accessTime));
				}
				catch (Exception ex)
				{
					// We have somehow gotten invalid data for the last session time so
					// reset it.
					appState.db.updateLastAccessTime(PrefsUtils.getUserId(appState), "");
					
					return false;
				}
				
				try
				{
					// Example: a timeout of "30" gives 1,800,000 ms. A last access 20 minutes ago
					// (1,200,000 ms) is active; one 31 minutes ago is not.
					long duration = Long.parseLong(appState.obfuscator.unobfuscate(sessionTime)) * 60 * 1000;
					
					// A zero idle timeout means the session never expires.
					if (last >= 0 && duration == 0) return true;
					
					// Is the "current time" close enough to the last logon time to start the session?
					if (System.currentTimeMillis() - last < duration)
						return true;
					else return false;
				}
				catch (Exception ex)
				{
					// An unparsable timeout is overwritten with an encoded 30, and the method
					// falls through to false.
					try
					{
						appState.db.setCustomerPreference(PrefsUtils.getCustId(appState), 
								"cust_pref_idle_timeout", appState.obfuscator.obfuscate("30"));
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	
	/**
	 * Returns the same flag as isForceUpdate.
	 */
	public static boolean shouldForceUpdate()
	{
		return forceUpdate;
	}
	
	/**
	 * Stores the duration, in minutes and encoded, as cust_pref_session_duration.
	 * getRemainingSessionTime and the group-less branch of isSessionActive read it. Failures are
	 * ignored.
	 */
	public static void setSessionDuration(int duration, ApplicationState appState)
	{
		try
		{
			appState.db.setCustomerPreference(PrefsUtils.getCustId(appState), 
					"cust_pref_session_duration", 
					appState.obfuscator.obfuscate(duration + ""));
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Stamps the current time, encoded, as the user's last access time, so idle and duration
	 * checks count from now. Nothing is stored when db is null, and failures are ignored.
	 */
	public static void restartSession(ApplicationState appState)
	{
		String time = "";
		
		try
		{
			time = appState.obfuscator.obfuscate("" + System.currentTimeMillis());
			
			if (appState.db != null)
				appState.db.updateLastAccessTime(PrefsUtils.getUserId(appState), time);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Returns the milliseconds left in the session from cust_pref_session_duration and the last
	 * access time. Missing or blank data and parse failures return 0.
	 */
	public static long getRemainingSessionTime(ApplicationState appState)
	{
		if (appState.db == null)
			return 0;
		
		try
		{
			String encryptedStr = appState.obfuscator.obfuscate("30");
			String accessTime  = appState.db.getLastAccessTime(PrefsUtils.getUserId(appState));
			String sessionTime = appState.db.getStringCustomerPreference(
					                              PrefsUtils.getCustId(appState), 
					                              "cust_pref_session_duration", encryptedStr);
								
			if (accessTime == null || accessTime.trim().length() < 1) 
				return 0;
			
			if (sessionTime.trim().length() < 1)
				return 0;
			
			long last  = 0;
			
			try
			{
				last = Long.parseLong(appState.obfuscator.unobfuscate(accessTime));
			}
			catch (Exception ex)
			{
				// We have somehow gotten invalid data for the last session time so
				// reset it.
				appState.db.updateLastAccessTime(PrefsUtils.getUserId(appState), "");
				
				return 0;
			}
			
			try
			{
				long duration = Long.parseLong(appState.obfuscator.unobfuscate(sessionTime)) * 60 * 1000;
				
				// Example: a duration of 30 gives 1,800,000 ms. A last access 10 minutes ago
				// leaves 1,200,000. After expiry the result is negative, not clamped to 0.
				return (duration - (System.currentTimeMillis() - last));
			}
			catch (Exception ex)
			{
				// An unparsable duration is reset to an encoded 30, and 0 is returned.
				try
				{
					appState.db.setCustomerPreference(PrefsUtils.getCustId(appState), 
							"cust_pref_session_duration", 
							appState.obfuscator.obfuscate("30"));
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return 0;
	}
	
	/* Fetch the environment from the server and parse it. */
	public static void getEnv(ApplicationState appState, String username,
							  String password, String serverURL)
	{
		// registerGetEnvironment can return null. obj.getString then throws inside the try, and
		// the method returns without effect.
		JSONObject obj = registerGetEnvironment(appState, username, password, serverURL);
		
		try
		{
			// Only a "200" status parses the "environment" object into appState. A "-100" status
			// is matched but has no handling.
			String status = obj.getString("status");
			if (status.equals("200"))
				Parser.parseEnvironment(obj.getJSONObject("environment"), appState);
			else if (status.equals("-100"))
			{
			}
			
			// A successful fetch also clears the failed-login count and calls resetUK.
			if (obj.getString("status").equals("200"))
			{
				resetFailedLoginAttemptCount();
				appState.resetUK();
			}
		}
		catch (Exception ex)
		{ 
		}
	}
	
	public static int getFailedLogins() {
		return failedLogins;
	}
	
	public static boolean isTokenReauthInitiated()
	{
		return tokenReauthInitiated;
	}
	
	public static void setTokenReauthInitiated(boolean initiated)
	{
		tokenReauthInitiated = initiated;
	}
	
	public static void resetTokenReauthInitiated()
	{
		tokenReauthInitiated = false;
	}
	
	/**
	 * Starts reauthentication against the SSO token service. If a run is already marked in
	 * progress, the call only clears the mark and returns false, so the next call can proceed.
	 * With a non-automatic setting and reqCode other than 12, control passes to StartActivity with
	 * overrideAction=tokenAuth. Otherwise a token is fetched on a new thread. Both paths store the
	 * intent as appState.pendingAction and return true.
	 */
	public static boolean tokenReauth(final int action, final int reqCode, final int resCode, final Intent intent, 
		  final boolean notRunningFromContext, final ApplicationState appState)
	{
		if (tokenReauthInitiated)
		{
			tokenReauthInitiated = false;
			return false;
		}

    	tokenReauthInitiated = true;
	
    	// Marks the user as needing reauthentication. The stored value is the user id with "1"
    	// appended, parsed as a long, for example id 42 gives 421.
    	appState.db.setEncryptedUserPreference(PrefsUtils.getUserId(appState), 
    			                               "user_pref_requires_reauth", 
    			                               Long.parseLong(PrefsUtils.getUserId(appState) + "1"), appState);
    	
    	// Both URLs are read up front. The shared mobile SSO URL is used when it is non-empty,
    	// otherwise cust_pref_sso_url.
    	final String ssoURL = appState.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(appState), 
																		"cust_pref_sso_url", "", appState);
    	final String mobileSharedSSO = appState.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(appState), 
    			                                        "cust_pref_mobile_shared_sso_url", "", appState);
    	
    	if (!PrefsUtils.getTokenReauth(appState).equals(SessionUtils.TOKEN_REAUTH_AUTOMATIC) && 
    		 reqCode != 12)
    	{
    		if (appState.getActiveActivity() != null)
			{
				// With an intent, StartActivity starts in a cleared task and carries that intent's
				// extras. Without one, the current activity is finished after the launch.
				Intent start = new Intent(appState, StartActivity.class);
				
				if (intent != null)
				{
					start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					start.putExtras(intent);
				}
				
	    		start.putExtra("overrideAction", "tokenAuth");
				
				if (appState.getActiveActivity() != null)
				{
				    appState.getActiveActivity().startActivity(start);
				}
				else
				{
					if (notRunningFromContext)
					{
						start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appState.startActivity(start);
					}
				}
				
				if (intent == null && appState.getActiveActivity() != null) 
					appState.getActiveActivity().finish();
				
				// StartActivity takes over here, so the in-progress mark is cleared at once.
				tokenReauthInitiated = false;
			}
    	}
    	else
    	{
			// The token request and its handling run on a new thread. The UI work inside is posted
			// back with runOnUiThread.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
			        	String url = Request.getTokenURL(appState,
				    		                             mobileSharedSSO.equals("") ? ssoURL : mobileSharedSSO);
			        	
			    		SyncUtils.genericDownloadAndParse(appState, url, new SyncUtils.RunnableArg()
			    		{
			    			public void run(JSONObject obj)
			    			{
			    				try
			    				{
			    					// A missing or non-200 status clears the mark and sends the
			    					// user to interactive token auth in StartActivity.
			    					if (!obj.has("status") || obj.getInt("status") != 200)
			    					{
			    						// Something is wrong with the user's information ...
			    						SessionUtils.resetTokenReauthInitiated();
			    						
			    						final Intent start = new Intent(appState, StartActivity.class);
			    						
										if (intent != null)
										{
											start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											start.putExtras(intent);
										}
										
			    			    		start.putExtra("overrideAction", "tokenAuth");
			    			    		
			    						if (appState.getActiveActivity() != null)
										{
			    							appState.getActiveActivity().runOnUiThread(new Runnable()
			    							{
			    								public void run()
			    								{
			    									appState.getActiveActivity().startActivity(start);
			    								}
			    							});
										}
	    								
										if (intent == null && appState.getActiveActivity() != null) 
											appState.getActiveActivity().finish();
								
										return;
			    					}
			    
			    					// An empty token posts TokenEmptyEvent for other components
			    					// and stops without saving anything.
			    					if (!obj.has("token") || obj.getString("token").equals(""))
			    					{
			    						EventBus.getDefault().post(new TokenEmptyEvent());
			    						
			    						SessionUtils.resetTokenReauthInitiated();
			    						return;
			    					}
			    					
			    					// The token is saved to preferences and to the user's db row,
			    					// then resetUK is called, the same step getEnv takes on
			    					// success.
			    					String token = obj.getString("token");
			    
			    					// Save the token to preferences
			    					PrefsUtils.setToken(token, appState);
			    
			    					// Update db with token
			    					appState.db.updateUserToken(PrefsUtils.getUserId(appState), token);
			    					appState.resetUK();
			    
			    					SessionUtils.resetTokenReauthInitiated();
			    					
			    					// The end action chosen by the caller runs here: SYNC starts a
			    					// sync, and NO_LOCAL_USER posts its follow-up event just
			    					// below.
			    					if (action != TOKEN_REAUTH_NO_LOCAL_USER)
			    					{
                                        if (action == TOKEN_REAUTH_END_ACTION_SYNC) SyncUtils.doSync(appState);
                                    }
	    							
			    					try 
			    					{
			    						if (action == TOKEN_REAUTH_NO_LOCAL_USER)
			    							EventBus.getDefault().post(new NextStepAfterFinishingEvent(10, null));
		    						}
		    						catch (Exception ex) 
		    						{ 
		    						}
			    
			    					// Sync listeners receive "success". pinPromptSetCorrectly
			    					// waits for exactly this value before showing PIN setup.
			    					SyncUtils.notifyOfSyncProgress("success", appState);	    					
			    					
			    					// START_INTENT needs a non-null intent, because its extras are
			    					// read here.
			    					if (action == SessionUtils.TOKEN_REAUTH_END_ACTION_START_INTENT)
		    							EventBus.getDefault().post(new NextStepAfterFinishingEvent(3, intent.getExtras()));

			    				}
			    				catch (JSONException ex)
			    				{
			    					// A malformed response only clears the mark. Other exceptions
			    					// are swallowed and leave it set.
			    					SessionUtils.resetTokenReauthInitiated();
			    				}
			    				catch (Exception ex)
			    				{
			    				}
			    			}
			    		});				    	
		        	}
		        	catch (OnPointParseException ex)
		        	{
		        		// If parsing fails during the token request, the user is routed to
		        		// StartActivity, and the current activity is finished unless it is
		        		// StartActivity. The sync engine is stopped and assignment downloads are
		        		// cancelled before the mark is cleared.
		        		final Intent start = new Intent(appState, StartActivity.class);
		        		
	        			if (intent != null)
	        			{
	        				start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        				start.putExtras(intent);
	        			}
	        			
	    			    start.putExtra("overrideAction", "tokenAuth");
	    				
	    				if (appState.getActiveActivity() != null)
	    				{
	    				    appState.getActiveActivity().runOnUiThread(new Runnable()
	    				    {
	    				    	public void run()
	    				    	{
				    	        	if (appState.getActiveActivity() != null) 
				  	    				appState.getActiveActivity().startActivity(start);
	    				    	}
	    				    });
	    				}
	    		    	
	    		    	if (appState.getActiveActivity() != null && !(appState.getActiveActivity() instanceof StartActivity))
	    		    	{
	    		    		try
	    		    		{
	    		    			appState.getActiveActivity().finish();
	    		    		}
	    		    		catch (Exception e)
	    		    		{
	    		    		}
	    		    	}
					    
	    				// stop syncing and downloads
	    				if (appState != null)
	    				{
							if (appState.syncEngine != null)
							{
								appState.syncEngine.stopSelf();
								appState.syncEngine.stopSyncing(true);
							}
	
	    					if (appState != null && appState.assignmentPool != null)
	    					{
	    						appState.assignmentPool.cancelAllAssignmentDownloads();
	    					}
	    				}
		        		
		        		SessionUtils.resetTokenReauthInitiated();
		        	}
					catch (Exception ex)
					{
						SessionUtils.resetTokenReauthInitiated();
					}
				}
			}).start();
    	}
    	
    	// Set before the background thread finishes, so the caller's intent is kept for resuming
    	// after reauthentication.
    	appState.pendingAction = intent;
    	
    	return true;
	}
	
	public static void resetFailedLoginAttemptCount()
	{
		failedLogins = 0;
	}
	
	/**
	 * Records one more failed login and applies the customer's lockout or inactivity wipe. The
	 * count goes up on every call, even when db is null. Example: with cust_pref_login_attempts at
	 * 3, calls one and two fall through to the inactivity check, and the third triggers the
	 * failure action. A value of 0 disables the limit. Returns true only when a wipe or shutdown
	 * was started.
	 */
	public static boolean hasExceededNumberOfLoginAttempts(ApplicationState appState)
	{
		++failedLogins;
		
		try
		{
			if (appState.db == null)
				return false;
				
			int loginAttempts = appState.db.getIntCustomerPreference(PrefsUtils.getCustId(appState), 
															"cust_pref_login_attempts", 0);
			
			if (loginAttempts != 0 && failedLogins >= loginAttempts)
			{
				String actionOnAttempt = appState.db.getStringCustomerPreference(
						                                   PrefsUtils.getCustId(appState), 
						                                   "cust_pref_login_failure_action", "Wipe");
				// "Wipe", the default, reopens LoginScreen with the wipe extra, or does nothing if
				// there is no active activity. Any other value shuts the application down. Both
				// cases return true.
				if (actionOnAttempt.equals("Wipe"))
				{
					Activity activity = appState.getActiveActivity();

					if (activity != null)
					{
						Intent intent = new Intent(activity, LoginScreen.class)
										     .putExtra("com.garsavo.opmw.wipe", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						activity.startActivity(intent);
					}
				}
				else ValidationUtils.shutdownApplication();

				return true;
			}

			// Inactivity limit in days, read from an encrypted preference. 0 disables it, and -1
			// wipes whenever a last login time is known (lastTime not -1).
			int inactiveUserWipe = appState.db.getEncryptedIntCustomerPreference(
					                                 PrefsUtils.getCustId(appState), 
					                                 "cust_pref_inactive_wipe", 0, appState);

			if (inactiveUserWipe != 0)
			{
				long lastTime = SyncUtils.getLastLoginTime(appState);
				long currTime = System.currentTimeMillis();

				if (lastTime != -1)
				{
					// Example: 10 days and 5 hours since the last login gives 10 after integer
					// division. A setting of 10 does not wipe, because the test is strictly
					// greater; a setting of 9 does.
					long diffInSec = (currTime - lastTime) / 1000;
					
					if (inactiveUserWipe == -1 || diffInSec / 60 / 60 / 24 > inactiveUserWipe)
					{
						Activity activity = appState.getActiveActivity();

						Intent intent = new Intent(activity, LoginScreen.class)
				    					    .putExtra("com.garsavo.opmw.wipe", true);
						
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						
						activity.startActivity(intent);
						activity.finish();

						return true;
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		return false;
	}
	
	/**
	 * Uses the fragment's own FragmentManager, so the dialog attaches where the fragment lives.
	 */
	public static void handleNewAppVersionUpdates(final Activity activity, final ApplicationState appState, final Fragment fragment)
	{
		handleNewAppVersionUpdates(activity, appState, fragment.getFragmentManager());
	}
	
	/**
	 * Shows the WIDGET_VERSION dialog only when cust_pref_widget_version is newer than the
	 * installed version. An empty stored version, equal versions or an unparsable part return
	 * quietly.
	 */
	public static void handleNewAppVersionUpdates(final Activity activity, final ApplicationState appState, final FragmentManager fragmentManager)
	{
		try
		{
			String pVersion = appState.db.getStringCustomerPreference(
					PrefsUtils.getCustId(appState), "cust_pref_widget_version", "");
			
			if (pVersion.trim().length() == 0)
				return;
			
			String cVersion = InfoUtils.getVersionNumber(appState);
			// Everything from the first '-' on is dropped, for example "2.4.9-beta" becomes
			// "2.4.9".
			if (cVersion.contains("-"))
				cVersion = cVersion.substring(0, cVersion.indexOf("-"));
			
			String[] pVersions = pVersion.split("\\.");
			String[] cVersions = cVersion.split("\\.");
			
			// Only as many parts as the shorter version has are compared, so "2.5" and "2.5.1"
			// count as equal and no dialog appears.
			int numIter = pVersions.length < cVersions.length ? 
					pVersions.length : cVersions.length;
			
			int i = 0;
			for (; i < numIter; i++)
			{
				int pCurrent = Integer.parseInt(pVersions[i]);
				int cCurrent = Integer.parseInt(cVersions[i]);
				
				// Example: stored "2.5.1" against installed "2.4.9". 2 equals 2, then 4 is less
				// than 5, so the loop breaks at i=1 and the dialog is shown.
				if (cCurrent < pCurrent)
					break;
				else if (cCurrent > pCurrent)
					return;
				
			}
			
			// All compared parts are equal, so there is no newer version.
			if (i >= numIter)
				return;
		}
		catch (Exception ex)
		{
			// We dont know the version on the phone, so i guess there isn't a new version.
			return;
		}
		
		// The tag "dialog18" is the one the update dialog's negative button looks up to dismiss
		// it.
		CustomDialogFragment dialogFragment = 
				CustomDialogFragment.newInstance(DialogID.WIDGET_VERSION, null, fragmentManager);
		
		dialogFragment.show(fragmentManager, "dialog18");
	}
	
	/* Returns false when a PIN or password prompt is required but no local password hash exists yet. */
	public static boolean pinPromptSetCorrectly(final ApplicationState appState, final FragmentActivity activity)
	{
		try
		{
			User user = appState.db.getUserById(PrefsUtils.getUserId(appState));
			// A prompt applies when cust_pref_prompt_password is set, or on a group device whose
			// cust_pref_shared_device_reauth is "pin", ignoring case. A missing user throws into
			// the catch and yields true.
			String hash = user.getPasswordHash();
			
			// If we are using pin login but don't have a pin ...
			if (appState.db != null && (appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_prompt_password", false) || 
                        (appState.db.getIntCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_current_group_id", 0) > 0 && 
                         appState.db.getStringCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_shared_device_reauth", "auto").equalsIgnoreCase("pin"))) )
            {
                if ((hash == null || hash.length() == 0))
                {
                	// With no local hash, token reauth starts (action 0 matches no end action). A
                	// one-shot sync listener then opens PinFragment in setpin mode once progress
                	// reports "success".
                	SessionUtils.tokenReauth(0, 0, 0, null, true, appState);
                	
                	SyncUtils.addSyncListener(new SyncListener()
					{
						public void onSyncStatusChanged(String[] messages, Bundle extras, int size)
						{
							if (extras.containsKey("progress") && extras.getString("progress").equals("success"))
							{
								Bundle pinExtras = new Bundle();
								pinExtras.putBoolean("setpin", true);

								PinFragment pin = PinFragment.newInstance(pinExtras);                           
								pin.show(activity.getSupportFragmentManager(), "dialog39");
							}
							
							// The listener removes itself after its first status change, whatever
							// that status is, so a first update other than "success" means PIN
							// setup never appears.
							SyncUtils.removeSyncListener(this);
						}
					});
                	
                    return false;
                }
            }
		}
		catch (Exception e) { }
		
		return true;
	}
	
	/**
	 * All three must hold: a stored token, a non-empty encrypted cust_pref_sso_url, and
	 * cust_pref_use_tokens. Any exception yields false.
	 */
	public static boolean isAuthUsingTokens(ApplicationState appState)
	{
		try
		{
			if (!PrefsUtils.getToken(appState).equals("") &&
				!appState.db.getEncryptedStringCustomerPreference(PrefsUtils.getCustId(appState), 
						"cust_pref_sso_url", "", appState).equals("") &&
				appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_use_tokens", false))
				return true;
		}
		catch (Exception ex)
		{
		}
		
		return false;
	}
	
	public static boolean isCiscoCius()
	{
		// Exact, case-sensitive match on Build.MODEL.
		if (("CIUS-7").equals(Build.MODEL))
			return true;
		
		return false;
	}
	
	public static boolean isJellyBeanAndAbove() 
	{
		// Returns true on every device.
		return true;
	}
	
	public static boolean isKindleFire() 
	{
		// Matches either of two exact model strings.
		if ("Kindle Fire".equals(Build.MODEL) || "KFSOWI".equals(Build.MODEL))
			return true;
		
		return false;
	}
	
	/**
	 * Returns false only when OpenID is enabled for the customer, the username is "openid", and
	 * the stored expiry is missing or not in the future. Every other case returns true.
	 */
	public static boolean isOpenIDTokenValid(ApplicationState appState)
	{
		boolean hasOpenID = appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), 
													"cust_pref_use_openid", false);
		boolean usingOpenID = hasOpenID && PrefsUtils.getUsername(appState).equals("openid");
		
        if (hasOpenID && usingOpenID)
        {
        	Date exp = getOpenIDTokenExpirationDate(appState);
			if (exp != null)
        	{
        		Date now = new Date();
        		return exp.after(now);
        	}
        	else return false;
        }
        
        // If the user has not OpenID, we can say the OpenID Token is valid ...
        return true;
	}
	
	public static Date getOpenIDTokenExpirationDate(ApplicationState appState)
	{
		// Stored as epoch milliseconds. The default -1 means nothing is stored, so null is
		// returned.
		long exp = appState.db.getEncryptedLongUserPreference(
				PrefsUtils.getUserId(appState), "user_pref_openid_expiration", 
				-1, appState);
		
		if (exp > -1)
			return new Date(exp);
			
		else return null;
	}
	
	/**
	 * Builds a change-password dialog. Cancelling it shuts the application down. OK checks the
	 * current password against the stored one, sends the new password to the server on a new
	 * thread, and on NO_ERROR saves it in preferences and the db and dismisses the dialog.
	 */
	public static Dialog promptToChangePassword(final Activity activity, final Validation validation, final ApplicationState appState)
	{
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.password_change_dialog);
		dialog.setTitle(appState.phrases.getPhrase("password_change_header"));
		dialog.setCancelable(true);
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog) 
			{
				ValidationUtils.shutdownApplication();
			}			
		});
		
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(appState.phrases.getPhrase("password_change_message"));
		
		final EditText password = (EditText) dialog.findViewById(R.id.password);
		password.setHint(appState.phrases.getPhrase("password_current"));
		
		final EditText password2 = (EditText) dialog.findViewById(R.id.password2);
		password2.setHint(appState.phrases.getPhrase("password_new"));
		
		Button button = (Button) dialog.findViewById(R.id.ok);
		button.setText(appState.phrases.getPhrase("ok"));
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// Verify old password is correct.
				if (!password.getText().toString().equals(PrefsUtils.getPassword(appState)))
				{
					Messenger.displayToast("password_invalid", appState);
					return;
				}
				
				String payload;
				
				try
				{
					// The payload carries the user id as user_login and the new password. If JSON
					// building fails, the click does nothing.
					payload = new JSONObject()
							.put("user_login", "" + PrefsUtils.getUserId(appState))
							.put("password", password2.getText().toString())
							.toString();
				}
				catch (JSONException ex)
				{
					return;
				}
				
				new Thread(new Runnable()
				{
					public void run()
					{
						// The blocking request runs on the new thread. The result is applied on
						// the UI thread, because it touches the dialog and shows toasts.
						final int recvCode = 
							appState.connector.sendUpdateRequest(Request.getChangePasswordURL(appState), payload, 0);
						
						activity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if (recvCode == ErrorCode.NO_ERROR)
								{
									String password = password2.getText().toString();
									PrefsUtils.setPassword(appState, password);
									
									appState.db.updateUserPassword(PrefsUtils.getUserId(appState), PrefsUtils.getCustId(appState), password);
									
									dialog.dismiss();
								}
								else if (recvCode == ErrorCode.CONNECTION_GENERAL_NO_INTERNET)
								{
									// Offline failures get their own message. Any other non-zero
									// code gets the generic failure toast.
									Messenger.displayToast("password_change_failed_in_offline", recvCode, appState);
								}
								else // Display generic password change error toast.
								{
									Messenger.displayToast("password_change_failed", recvCode, appState);
								}
							}
						});
					}
				}).start();
			}
		});
		
		return dialog;
	}
	
	public static Dialog promptToUpdateToLatestAppVersion(ApplicationState appState, FragmentManager fragmentManager, Activity activity)
	{
		// Null parameters make the full overload read the URL and version from customer
		// preferences.
		return promptToUpdateToLatestAppVersion(appState, fragmentManager, activity, null, null);
	}
	
	public static Dialog promptToUpdateToLatestAppVersion(final ApplicationState appState, final FragmentManager fragmentManager, final Activity activity,
														String widgetURLParam, String widgetVersionParam)
	{
		final String widgetURLPreference = widgetURLParam == null ? 
											appState.db.getStringCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_widget_url", "") : widgetURLParam;
	
		final String widgetURL = "http://" + Converter.INSTANCE.removeProtocol(widgetURLPreference.trim());
		
		// Updates the static forceUpdate flag as a side effect. The button handlers read it later
		// through isForceUpdate and shouldForceUpdate.
		forceUpdate = appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_update_required", false);
		
		String currWidgetVersion = widgetVersionParam == null ? 
									appState.db.getStringCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_widget_version", "") : widgetVersionParam;
		
		boolean marketInstallAllowed = InfoUtils.canInstallNonMarketApps(appState);
		
		AlertDialog dialog =
				new AlertDialog.Builder(activity)
		   	       		.setCancelable(false) 
		       	       	.setTitle(appState.phrases.getPhrase("widget_version"))
		       	       	.setMessage(String.format((forceUpdate ? 
		       	       		       appState.phrases.getPhrase("new_widget_version_required") : 
		       	       		       appState.phrases.getPhrase("new_widget_version")), 
		       	       		       InfoUtils.getVersionNumber(appState), currWidgetVersion))
		       	       	.setPositiveButton(appState.phrases.getPhrase("update_app"), new DialogInterface.OnClickListener()
		       	       	{
				            public void onClick(DialogInterface dialog, int whichButton)
				            {
				            	try
				            	{
				            		boolean allowUpdate = InfoUtils.canInstallNonMarketApps(appState);
				            		
				            		// The app store or stored URL opens when direct installs are
				            		// not allowed, when the URL starts with "market", or when it
				            		// is empty. The stored URL is used only if installs are
				            		// allowed and it is non-empty; otherwise the store page for
				            		// this package opens. The application then shuts down.
				            		if (!allowUpdate || widgetURLPreference.trim().startsWith("market") || widgetURLPreference.equals(""))
				            		{
				            			Uri uri =
				            					Uri.parse(allowUpdate && widgetURLPreference.length() != 0 ?
				            						      widgetURLPreference : "market://details?id=com.garsavo.opmw");
				            			
				            			Intent updateAppIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
				            			appState.getActiveActivity().startActivity(updateAppIntent);
				            			ValidationUtils.shutdownApplication();
				            		}
				            		else
				            		{
				            			Thread downloadThread = new Thread(new Runnable()
										{
											public void run()
											{							
												// The id is the current epoch seconds cast to int.
												// It ties the remote size lookup and the queued
												// download together.
												int id = (int) (System.currentTimeMillis() / 1000);
												File file = 
														new File(Path.CONTENT_DIRECTORY + "/update.apk");
												DownloadFile download = new DownloadFile(id, "raw", "brand", file, -1);
												
									    		Bundle data = new Bundle();
									    		data.putBoolean("appUpdate", true);
									    		
									    		CustomDialogFragment dialogFragment = 
									    				CustomDialogFragment.newInstance(DialogID.DIALOG_LOADING_FILE, data, 
									    						                         new DialogEventListener()
									    			{
													    		@Override
													    		public void onButtonClicked(int buttonType, Bundle data)
													    		{
													    			switch (buttonType)
													    			{
														    			// Button 0 cancels the current download. Button 1
														    			// exits only when the update is forced. Both then
														    			// remove the "dialog15" loading dialog.
														    			case 0:
														    		    {
														    				appState.filePool.cancelCurrentDownload();
														    				break;
														    			}
														    			case 1:
														    			{
														    				if (shouldForceUpdate())
														    					ValidationUtils.shutdownApplication();
														    				break;
														    			}
													    			}
													    			
													    			Fragment prev = fragmentManager.findFragmentByTag("dialog15");
													    			if (prev != null)
													    			{
													    			    FragmentTransaction ft = fragmentManager.beginTransaction();
													    			    ft.remove(prev);
													    			    ft.commit();
													    			}
													    		}
									    			});
									    			
									    			// The progress listener is registered with EventBus
									    			// when the dialog instance is delivered, and it
									    			// unregisters itself once state 10 arrives.
									    			dialogFragment.subscribeToDataEvents(new DialogDataListener()
													{
														public void onReceiveDialog(final Dialog d)
														{
															FileTransferProgressListener listener = new FileTransferProgressListener()
															{
																@Subscribe
																public void onFileDownloadProgress(DownloadFileProgressEvent event)
																{
																	int progress = event.getProgress();
																	int state = event.getState();
																	DownloadFile downloadFile = event.getDownloadFile();
																	
																	try
																	{
																		// On state 10 for a "raw" download, the APK is
																		// handed to the package installer through a
																		// FileProvider URI with read permission, and the
																		// application shuts down.
																		if (state == 10)
																		{
																			if (state == 10 
																				&& downloadFile.getType().equals("raw"))
																			{
																				Intent intent = new Intent(Intent.ACTION_VIEW)
																						.setDataAndType(FileProvider.getUriForFile(appState, Path.FILE_PROVIDER, downloadFile.getFile()), 
																								"application/vnd.android.package-archive")
																						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
																				
																				// Run the installer
																				appState.getActiveActivity().startActivity(intent);
																				ValidationUtils.shutdownApplication();
																			}
																			
																			EventBus.getDefault().unregister(this);
																		}
																		else if (downloadFile.getType().equals("raw")) // make sure its the right download
																		{
																			// Other states update the progress bar for "raw"
																			// downloads only. Any exception, including a failed
																			// cast, is swallowed.
																			ProgressDialog nDialog = (ProgressDialog) d;
																			if (progress > -1)
																			{
																				nDialog.setMax((int) downloadFile.getFileSize());
																				nDialog.setProgress(progress);
																			}
																		}
																	}
																	catch (Exception ex) { }
																}
															};
															EventBus.getDefault().register(listener);
														}
									    		});
									    			
									    		// Shown under the tag that the button handler
									    		// removes. The download is queued only after the
									    		// dialog is shown.
									    		dialogFragment.show(fragmentManager, "dialog15");
												
									    		appState.connector.updateRemoteFileSize(widgetURL, download, id);
									    		download.setTag(widgetURL);
									    		
												appState.filePool.addDownload(download, true);
											}
										});
										downloadThread.start();
				            		}
				            	}
				            	catch (Exception ex)
				            	{
				            		Logger.log(LOG_TAG, ex);
				            	}
				            }
		       	       	})
		       	       	.setNegativeButton(forceUpdate ? appState.phrases.getPhrase("exit") : appState.phrases.getPhrase("cancel"), 
		       	       		               new DialogInterface.OnClickListener()
		       	       	{
				            public void onClick(DialogInterface dialog, int id)
				            {
				            	try
				            	{
				            		// When the update is forced, exit replaces cancel. Otherwise
				            		// the "dialog18" fragment from handleNewAppVersionUpdates is
				            		// removed.
				            		if (isForceUpdate())
				            		{
				            			ValidationUtils.shutdownApplication();
				            		}
				            		else
				            		{
						    			Fragment prev = fragmentManager.findFragmentByTag("dialog18");
						    			if (prev != null)
						    			{
						    			    FragmentTransaction ft = fragmentManager.beginTransaction();
						    			    ft.remove(prev);
						    			    ft.commit();
						    			}
				            		}
				            	}
				            	catch (Exception ex)
				            	{
				            		Logger.log(LOG_TAG, ex);
				            	}
				            }
		       	       	}).create();
		
		// If third party installs are not allowed, show the update dialog and ask the user to enable them.
		if (!marketInstallAllowed)
		{
			// When third-party installs are off, the update dialog is shown here. The method then
			// returns a second dialog asking the user to open application settings, which the
			// caller must show.
			dialog.show();
			
			dialog = new AlertDialog.Builder(appState.getActiveActivity())
						.setTitle(appState.phrases.getPhrase("please_enable_third_party_apps_title"))
						.setMessage(appState.phrases.getPhrase("please_enable_third_party_apps"))
						
						// Create the buttons here
						.setNegativeButton(appState.phrases.getPhrase("cancel"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) { }
						})
						.setPositiveButton(appState.phrases.getPhrase("open_settings"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
							   Intent intent_security = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
							   intent_security.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							   appState.getActiveActivity().startActivity(intent_security);
							}
						}).create();
		}
		
		return dialog;
	}
	
	/**
	 * Shows the password-entry dialog for one user on a shared device. Button 0 checks the
	 * password, button 1 starts the unregister flow behind the group password, and button 2 opens
	 * the user list. When restartSession is true, a correct password only refreshes the session
	 * instead of switching users.
	 */
	public static void showPasswordDialog(final int selectedUserId, final FragmentActivity activity, final ApplicationState appState, final boolean restartSession)
	{
		try
		{
			Logger.log(LOG_TAG, "showPasswordDialog() called");
			
			Bundle data = new Bundle();
			data.putString("title", appState.phrases.getPhrase("login_user_password"));
			
			// The expired-session wording is used when the dialog is reopening a session, not
			// starting one.
			if (restartSession)			
				data.putString("message", appState.phrases.getPhrase("login_user_password_dialog_expired"));
			else data.putString("message", appState.phrases.getPhrase("login_user_password_dialog"));
			
			// The button indices set here match the cases in the listener: 0 OK, 1 unregister, 2
			// switch users.
			data.putBoolean("enable2", true);
			data.putString("button2text", appState.phrases.getPhrase("switch_users"));
			data.putBoolean("enable1", true);
			data.putString("button1text", appState.phrases.getPhrase("device_unregister"));
			data.putBoolean("enable0", true);
			data.putString("button0text", appState.phrases.getPhrase("ok"));
			data.putInt("userid", selectedUserId);
			
			CustomDialogFragment dialog = 
					CustomDialogFragment.newInstance(DialogID.DIALOG_PASSWORD_ENTRY, data);
			dialog.setCancelable(false);

   		 	dialog.subscribeToDialogEvents(new DialogEventListener()
      		{
    			public void onButtonClicked(int buttonType, final Bundle data) 
    			{
      				try
      				{
	    				switch (buttonType)
	    				{
	    					case 0:
		        	   		{
		        				final User u = appState.db.getUserById(selectedUserId);
		        				String oldHash = u.getPasswordHash();
		        				
		        				// With no local hash, the password is checked online on a new
		        				// thread with LoginScreen.validate. A zero result selects the user
		        				// and restarts LoginScreen in group-device mode.
		        				if (oldHash == null || oldHash.equals(""))
		        				{
			        				new Thread(new Runnable()
									{
										public void run()
										{
											if (LoginScreen.validate(u.getUserLogin(), data.getString("password"), true, 
													PrefsUtils.getServer(appState), appState) == 0)
											{
												removeDialog(DialogID.DIALOG_PASSWORD_ENTRY, activity);
												PrefsUtils.setUserId(appState, u.getUserID());
												
												activity.startActivity(new Intent(activity, LoginScreen.class)
													.putExtra("com.garsavo.opmw.group_device_login", true));
												
												activity.finish(); 
											}
											else
											{
												Messenger.displayToast("password_incorrect", appState);
											}
										}
									}).start();
	    			    		}
		        				else
		        				{
		        					String oPassword = data.getString("password");
		        					
			        				// With a local hash, the typed password is hashed and compared
			        				// offline. A mismatch shows a toast and leaves the dialog
			        				// open.
			        				if (!oldHash.equals(Hash.getHash(oPassword)))
			        				{
			        					Messenger.displayToast("password_incorrect", appState);
			        	    			return;
			        				}
			        				
				       				removeDialog(DialogID.DIALOG_PASSWORD_ENTRY, activity);
			        				
			        				// Without restartSession, the stored identity becomes this
			        				// user with remember-me on, and LoginScreen restarts. With it,
			        				// only the session time is refreshed and fragment access is
			        				// rechecked.
			        				if (!restartSession)
			        				{
			        					PrefsUtils.setUserId(appState, selectedUserId);
						       			PrefsUtils.setCustId(appState, u.getCustID());
						       			PrefsUtils.setUsername(appState, u.getUserLogin());
						       			PrefsUtils.setPassword(appState, data.getString("password"));
						       			PrefsUtils.setRememberMeStatus(appState, true);

						       			activity.startActivity(new Intent(activity, LoginScreen.class)
						       				.putExtra("com.garsavo.opmw.group_device_login", true));
						       			activity.finish(); 	
			        				}
			        				else
			        				{
			        					SessionUtils.restartSession(appState);
			        					
			       				 		appState.controlFragmentAccess(appState.getActiveFragment());
			        				}
		        				}
		        				break;
		        			}
	        				case 1:
	        				{
	        					SessionUtils.showGroupPasswordDialog(activity, "unregister", appState);
	        					break;
	        				}
	        				case 2:
	        				{
	        					// The user list opens as a new, cleared task, and this activity is
	        					// finished before the dialog is removed.
	        					Intent intent = new Intent(activity, FullScreenFragmentActivity.class)
					       							   .putExtra("fragment", "UserListFragment")
					       							   .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
					       							             Intent.FLAG_ACTIVITY_CLEAR_TOP |
					       							             Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        					activity.startActivity(intent);
	        					activity.finish();
	        					
	        					removeDialog(DialogID.DIALOG_PASSWORD_ENTRY, activity);
	        					
	        					break;	
	        				}
	    				}
    				}
    				catch (Exception ex)
    				{
    				}
    			}
  		   	});
		   	
		   	dialog.show(activity.getSupportFragmentManager(), "dialog39");
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Asks for the group administrator password before an action. Only the "unregister" action is
	 * handled: a correct password leads to the unregister confirmation dialog.
	 */
	public static void showGroupPasswordDialog(final FragmentActivity activity, final String action, final ApplicationState appState)
	{
		Logger.log(LOG_TAG, "showGroupPasswordDialog() called");
		
		Bundle data = new Bundle();
		data.putString("title", appState.phrases.getPhrase("mud_admin"));
		data.putString("message", appState.phrases.getPhrase("mud_password_prompt"));
		data.putBoolean("enable2", true);
		data.putString("button2text", appState.phrases.getPhrase("cancel"));
		data.putBoolean("enable1", false);
		data.putBoolean("enable0", true);
		data.putString("button0text", appState.phrases.getPhrase("ok"));
		data.putString("action", action);
		
		CustomDialogFragment dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_PASSWORD_ENTRY, data);
   		dialog.subscribeToDialogEvents(new DialogEventListener()
  		{
			public void onButtonClicked(int buttonType, Bundle data) 
			{
				if (buttonType == 0) 
				{
					if (action.equals("unregister"))
					{
						Group group = appState.db.getGroup(
		    					appState.db.getIntCustomerPreference(PrefsUtils.getCustId(appState), 
		    								"cust_pref_current_group_id", 0));
				
						if (group != null)
						{
							String userPass  = data.getString("password");
							
							// The password is accepted if its encrypted form matches the stored
							// group password, or if it matches the stored value as typed.
							if (!Encryption.encryptString(userPass).equals(group.getPassword()) &&
									!userPass.equals(group.getPassword()))
							{
								// Invalid password.
								Messenger.displayToast("password_incorrect", appState);
							}
							else SessionUtils.showFragmentDialogConfirmUnregister(activity);
						}
						else 
			   			{
			   				// With no current group, there is nothing to unregister, so
			   				// LoginScreen opens in settings mode.
			   				Intent intent = new Intent(activity, LoginScreen.class)
				   				.putExtra("com.garsavo.opmw.settings", true);
			   				
			   				activity.startActivity(intent);
			   				activity.finish();
			   			}
					}
				}
				else if (buttonType == 2)
				{
					// Cancel removes the dialog by its id-based tag.
					SessionUtils.removeDialog(DialogID.DIALOG_PASSWORD_ENTRY, activity);
				}
			}
  		});
	   	
   		dialog.show(activity.getSupportFragmentManager(), "dialog39");
	}
	
	/**
	 * Removes the fragment tagged "dialog" followed by the id, for example id 39 gives "dialog39".
	 * Nothing is committed if no such fragment is attached.
	 */
	public static void removeDialog(int dialogId, Fragment fragment) 
	{
		// DialogFragment.show() will take care of adding the fragment
	    // in a transaction.  We also want to remove any currently showing
	    // dialog, so make our own transaction and take care of that here.
	    FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
	    Fragment newF = fragment.getFragmentManager().findFragmentByTag("dialog" + dialogId);
	    if (newF != null)
	    {
	    	ft.remove(newF);
	    	ft.commit();
	    }
	}
	
	/**
	 * Same as the Fragment overload, but it looks up the activity's support FragmentManager.
	 */
	public static void removeDialog(int dialogId, FragmentActivity activity) 
	{
		// DialogFragment.show() will take care of adding the fragment
	    // in a transaction.  We also want to remove any currently showing
	    // dialog, so make our own transaction and take care of that here.
	    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
	    Fragment newF = activity.getSupportFragmentManager().findFragmentByTag("dialog" + dialogId);
	    if (newF != null)
	    {
	    	ft.remove(newF);
	    	ft.commit();
	    }
	}
	
	public static void showFragmentDialogConfirmUnregister(final FragmentActivity activity)
	{
		CustomDialogFragment dialog = 
				CustomDialogFragment.newInstance(DialogID.DEVICE_UNREGISTER_CONFIRM, null);
		dialog.show(activity.getSupportFragmentManager(), "dialog16");
	}
	
	public static void exitApp(final ApplicationState appState, boolean finishAll)
	{
		// finishAll closes every activity in the task's affinity and keeps the process. Otherwise
		// the process is killed at once.
		if (finishAll)
		{
			if (appState.getActiveActivity() != null)
				appState.getActiveActivity().finishAffinity();
		}
		else
		{
			int pid = Process.myPid();
			Process.killProcess(pid);
		}
	}
	
	
	/**
	 * A group id of 0 sends isSessionActive down its group-less branch. finishTransaction runs in
	 * the finally block even when the write fails.
	 */
	public static void resetGroupId(ApplicationState appState)
	{
		if (appState == null || appState.db == null)
			return;
		
		try
		{
			appState.db.startTransaction();
			
			appState.db.setCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_current_group_id", 0);
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				appState.db.finishTransaction();
			}
			catch (Exception ex) { }
		}
	}
	
	public static void endUserSession(ApplicationState appState)
	{
		// A blank last access time is how the rest of this class recognises an ended session.
		if (appState.db != null) 
			appState.db.updateLastAccessTime(PrefsUtils.getUserId(appState), "");
	}
	
	public static JSONObject registerGetEnvironment(ApplicationState appState, String username, String password, String serverURL)
	{
		return registerGetEnvironment(appState, false, username, password, serverURL);
	}
	
	/**
	 * Requests "<server>/opmgw/rst/getenvironment/<temp key><wifi string>". On success it returns
	 * the parsed JSON body. A failed request returns an object holding only a status: the
	 * no-internet code, or GENERAL_ITEM_NOT_RETRIEVED for any other error. An empty body or any
	 * exception returns null.
	 */
	public static JSONObject registerGetEnvironment(ApplicationState appState, boolean ukFlag, String username, String password, String serverURL)
	{
		// Convert URL to the way it should be used.
		String serverName = Converter.INSTANCE.removeProtocol(serverURL);
			
		// Register with the server to get an environment.
		String url = serverName + "/opmgw/rst/getenvironment/" + 
				     appState.getTempUK(ukFlag, username, password) + 
					 Request.getWifiString(appState);
		
		try
		{
			// The initial 200 is overwritten by downloadString with the request's result code.
			ValueHolder<Integer> rcvStatus = new ValueHolder<Integer>(200);
			String json = 
					appState.connector.downloadString(url, rcvStatus, 0, true);
			
			int response = rcvStatus.getValue().intValue();
			
			if (response != ErrorCode.NO_ERROR)
			{
				if (response == ErrorCode.CONNECTION_GENERAL_NO_INTERNET)
				{
					// no connection
					JSONObject obj = new JSONObject();
					obj.put("status", ErrorCode.CONNECTION_GENERAL_NO_INTERNET);
					
					return obj;
				}
				
				// Return error.
				JSONObject obj = new JSONObject();
				obj.put("status", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED);
				
				return obj;
			}
			
			if (json != null && json.length() != 0)
				return new JSONObject(json);
		}
		catch(Exception ex)
		{	
			return null;
		}
		
		return null;
	}
	
	public static void goHome(Activity instance)
	{
		instance.finish();
	}
	
	public static void setTitle(Activity activity, CharSequence title)
	{
		// Without the "col" extra, the custom title view shows the title. With it, the title goes
		// to the parent activity, and nothing is set if there is none.
		if (!activity.getIntent().hasExtra("col"))
			((TextView) activity.findViewById(R.id.app_title)).setText(title);
		else if (activity.getParent() != null)
			activity.getParent().setTitle(title);
	}
	
	public static void extendSession(ApplicationState appState)
	{
		// Only a live session is extended, so an expired session is never revived here.
		if (isSessionActive(appState))
			restartSession(appState);
	}
	
	public static void notifyOfPasswordEntry(String password)
	{
		// Several dialogs below also use this channel to report choices such as "yes", "no",
		// "single" and "all", not just passwords.
		if (pListener != null)
			pListener.onPasswordEntry(password);
	}
	
	public static void subscribeToPasswordEntryEvent(PasswordEntryListener listener)
	{
		pListener = listener;
	}
	
	public static void notifyOfCancel()
	{
		if (uEventListener != null)
			uEventListener.onUserEvent("cancel");
	}
	
	public static void subscribeToUserEvent(UserEventListener listener)
	{
		uEventListener = listener;
	}
		
	/**
	 * Builds the dialogs for the legacy showDialog ids used in this class. Unknown ids, a null
	 * appState or any exception return null.
	 */
	public static Dialog getSessionDialog(int dialogId, final Bundle data, final ApplicationState appState)
	{	
		if (appState == null)
			return null;
		
		try
		{
			if (dialogId == DialogID.DEVICE_UNREGISTER_CONFIRM)
			{
				return new AlertDialog.Builder(appState.getActiveActivity())
				.setTitle(appState.phrases.getPhrase("device_unregister"))
				.setMessage(appState.phrases.getPhrase("device_unregister_confirm"))
				.setPositiveButton(appState.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Removing the dialog and finishing the activity are posted to the UI
						// thread. The group reset and validation request 6 run right away on the
						// click thread.
						appState.getActiveActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								appState.getActiveActivity().removeDialog(DialogID.DEVICE_UNREGISTER_CONFIRM);
								appState.getActiveActivity().finish();	
							}
						});

						SessionUtils.resetGroupId(appState);
						
						ValidationUtils.processActivityValidationRequest(appState.getActiveActivity(), 
							6, "", true, appState);
					}
	
				})
				.setNegativeButton(appState.phrases.getPhrase("cancel"), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {}
				}).create();
			}
			else if (dialogId == DialogID.ALREADY_ON_SELECTED_SERVER)
			{
				// Show the dialog
				return new AlertDialog.Builder(appState.getActiveActivity())
					.setTitle(appState.phrases.getPhrase("already_on_specified_server_title"))
					.setMessage(appState.phrases.getPhrase("already_on_specified_server"))
					
					// Create the buttons here
					.setPositiveButton(appState.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							
						}
		
					}).create();
			}
			else if (dialogId == DialogID.FINAL_FAILURE_TO_LAUNCH_FILE)
			{	
				// Show the dialog
				return new AlertDialog.Builder(appState.getActiveActivity())
					.setTitle(appState.phrases.getPhrase("failed_to_get_dependency_title"))
					.setMessage(appState.phrases.getPhrase("failed_to_get_dependency"))
					
					// Create the buttons here
					.setPositiveButton(appState.phrases.getPhrase("ok"), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							
						}
		
					}).create();
				
			}
			else if (dialogId == DialogID.REMOVING_FILES)
			{
				final ProgressDialog pDialog = new ProgressDialog(appState.getActiveActivity());
				pDialog.setTitle(appState.phrases.getPhrase("clear_working_directory"));
				pDialog.setMessage(appState.phrases.getPhrase("loading_wait"));
				pDialog.setCancelable(false);
				pDialog.setIndeterminate(true);
				
				// Dismissing also removes the managed dialog, so the next showDialog builds a
				// fresh one.
				pDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						if (appState != null && appState.getActiveActivity() != null)
						{
							appState.getActiveActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									if (appState == null || appState.getActiveActivity() == null)
										return;
									
									appState.getActiveActivity().removeDialog(DialogID.REMOVING_FILES);
								}
							});
						}
					}			
				});

				return pDialog;
			}
			else if (dialogId == DialogID.SESSION_PIN)
			{
				final Dialog dialog = new Dialog(appState.getActiveActivity());
				dialog.setContentView(R.layout.password_dialog);
				
				String tempTitle = null;
				String tempMsg   = null;
				
				// Optional "dialog_title" and "dialog_msg" extras replace the default phrases.
				if (data != null)
				{
					if (data.containsKey("dialog_title"))
						tempTitle = data.getString("dialog_title");
					if (data.containsKey("dialog_msg"))
						tempMsg = data.getString("dialog_msg");
				}
				
				String title = tempTitle == null ? appState.phrases.getPhrase("password_prompt_header") : tempTitle;
				String msg   = tempMsg == null   ? appState.phrases.getPhrase("password_message") : tempMsg;
				
				dialog.setTitle(title);
				
				dialog.setCancelable(true);
				
				// Cancelling the PIN prompt shuts the application down.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						ValidationUtils.shutdownApplication();
					}			
				});
				
				TextView text = (TextView) dialog.findViewById(R.id.text);
				text.setText(msg);
				
				final EditText password = (EditText) dialog.findViewById(R.id.password);
				
				// The switch-user button appears when cust_pref_change_password is true, which is
				// the default, or when there is no db.
				if (appState.db == null || appState.db.getBooleanCustomerPreference(
							PrefsUtils.getCustId(appState), "cust_pref_change_password", true))
				{
					Button sBtn = (Button) dialog.findViewById(R.id.switchBtn);
					sBtn.setText(appState.phrases.getPhrase("switch_users"));
			    	sBtn.setVisibility(View.VISIBLE);
			    	sBtn.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							// The session is ended first, so LoginScreen starts without a live
							// session.
							if (appState.db != null && isSessionActive(appState))
							{
								appState.db.updateLastAccessTime(PrefsUtils.getUserId(appState), "");
							}
							
							appState.getActiveActivity().startActivity(
						       new Intent(appState.getActiveActivity(), LoginScreen.class)
	                  				.putExtra("com.garsavo.opmw.settings", true)
	                  				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
							
							appState.getActiveActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									appState.getActiveActivity().removeDialog(DialogID.SESSION_PIN);
									appState.getActiveActivity().finish();	
								}
							});
						}
					});
				}
					
				Button cBtn = (Button) dialog.findViewById(R.id.cancel);
				cBtn.setText(appState.phrases.getPhrase("device_unregister"));
				cBtn.setVisibility(View.VISIBLE);
				// The cancel button is relabelled as unregister and opens the unregister
				// confirmation instead of cancelling.
				cBtn.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						appState.getActiveActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								appState.getActiveActivity().removeDialog(DialogID.SESSION_PIN);
								appState.getActiveActivity().showDialog(DialogID.DEVICE_UNREGISTER_CONFIRM);	
							}
						});
					}
				});
				
				Button okBtn = (Button) dialog.findViewById(R.id.ok);
				okBtn.setVisibility(View.VISIBLE);
				okBtn.setText(appState.phrases.getPhrase("ok"));
				okBtn.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// The typed password is stored in SESSION_PASSWORD, then delivered to the
						// current password-entry listener.
						setSessionPassword(password.getText().toString());
						SessionUtils.notifyOfPasswordEntry(SessionUtils.getSessionPassword());
						
						if (appState.getActiveActivity() != null)
						{
							appState.getActiveActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									appState.getActiveActivity().removeDialog(DialogID.SESSION_PIN);
								}
							});
						}
						else dialog.dismiss();
					}
				});
					
				return dialog;
			}
			else if (dialogId == DialogID.SIGNING_IN)
			{
				final ProgressDialog pDialog = new ProgressDialog(appState.getActiveActivity());
				pDialog.setMessage(appState.phrases.getPhrase("logging_in"));
				
				pDialog.setCancelable(true);
				pDialog.setIndeterminate(true);
				
				// The cancel button reports "cancel" through the user-event listener. It does not
				// stop the login itself.
				pDialog.setButton(Dialog.BUTTON_POSITIVE, appState.phrases.getPhrase("cancel"), new DialogInterface.OnClickListener() 
				{
			        public void onClick(DialogInterface dialog, int which) 
			        {
			        	SessionUtils.notifyOfCancel();
			        }

			    });
	
				return pDialog;
			}
			else if (dialogId == DialogID.DIALOG_SKILLPROFILE_DOWNLOAD)
			{
				// The yes and no answers reach the caller through the password-entry listener.
				return new AlertDialog.Builder(appState.getActiveActivity())
				   .setTitle(appState.phrases.getPhrase("assignment_message_download_header"))
			       .setMessage(appState.phrases.getPhrase("lp_add_to_sync"))
			       .setPositiveButton(appState.phrases.getPhrase("yes"), new DialogInterface.OnClickListener()
			       {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	SessionUtils.notifyOfPasswordEntry("yes");
			            }
			       })
			       .setNegativeButton(appState.phrases.getPhrase("no"), new DialogInterface.OnClickListener()
			       {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	SessionUtils.notifyOfPasswordEntry("no");
			            }
			       }).create();
			}
			else if (dialogId == DialogID.DIALOG_SKILLPROFILE_DOWNLOAD_NOT_IN_ORDER)
			{				
				// The positive button reports "single" and the negative button reports "all".
				return new AlertDialog.Builder(appState.getActiveActivity())
	  		       .setTitle(appState.phrases.getPhrase("assignment_message_download_header"))
			       .setMessage(appState.phrases.getPhrase("lp_item_download"))
			       .setPositiveButton(appState.phrases.getPhrase("lp_item_download_btn"), new DialogInterface.OnClickListener()
			       {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	SessionUtils.notifyOfPasswordEntry("single");
			            }
			       })
			       .setNegativeButton(appState.phrases.getPhrase("lp_all_download_btn"), new DialogInterface.OnClickListener()
			       {
			            public void onClick(DialogInterface dialog, int whichButton)
			            {
			            	SessionUtils.notifyOfPasswordEntry("all");
			            }
			       }).create();
			}
			else if (dialogId == DialogID.DIALOG_LP_PROBLEM)
			{				
				return new AlertDialog.Builder(appState.getActiveActivity())
	  		       .setTitle(appState.phrases.getPhrase("learning_path"))
			       .setMessage(appState.phrases.getPhrase("lp_problem"))
			       .setPositiveButton(appState.phrases.getPhrase("ok"), new DialogInterface.OnClickListener()
			       {
			            public void onClick(DialogInterface dialog, int whichButton) { }
			       }).create();
			}
		}
		catch (Exception ie)
		{
		}
		
		return null;
	}
}
