/*
 * Checks new passwords against customer policy, confirms a server-side password change and routes
 * an activity by a numeric validation code. constructValidationObject reads the length, strong and
 * complex settings from the local database for the stored customer id and packs them with the
 * stored user, customer and server values. doesPasswordConform applies those settings in order and
 * stops at the first failure. vCode7 asks the server to confirm a change and, on "Success", stores
 * the new password both in preferences and in the local user record.
 * processActivityValidationRequest maps a code to token reauthentication, the login screen or a
 * restart at the start activity.
 */
package com.garsavo.opmw.util;

import android.app.Activity;
import android.content.Intent;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.Request;
import com.garsavo.opmw.containers.Validation;
import com.garsavo.opmw.containers.ValueHolder;
import com.garsavo.opmw.ui.LoginScreen;
import com.garsavo.opmw.ui.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationUtils
{
    private static final String LOG_TAG = "ValidationUtils";
    private static final boolean DBG = false;
    
    /**
     * Return values of vCode7: zero for success and negative values for the two failure kinds.
     */
    public static final int VCODE7_PASSWORD_CHANGE_SUCCESS = 0;
    public static final int VCODE7_USER_MUST_ENTER_NEW_PASSWORD = -1;
    public static final int VCODE7_PASSWORD_CHANGE_FAILED = -2;
    
	/**
	 * The preferences are read with 0 and false as the fallback arguments, and the customer id is
	 * fetched from preferences again for each lookup.
	 */
	public static Validation constructValidationObject(int result, String message, ApplicationState appState)
	{
		return new Validation(200, result, message, appState.db.getIntCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_password_length", 0),
				appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_password_strong", false), appState.db.getBooleanCustomerPreference(PrefsUtils.getCustId(appState), "cust_pref_password_complex", false),
				PrefsUtils.getUserId(appState), PrefsUtils.getCustId(appState), PrefsUtils.getServer(appState), "");
	}
	
	/**
	 * Length runs first, and is skipped when the policy length is 0. The strong and complex checks
	 * run only while ok is still true. Example: with a length of 8 and strong required, "abc"
	 * fails on length and strength is never tested. A complex failure returns false without a
	 * toast.
	 */
	public static boolean doesPasswordConform(Validation _validation, String password, ApplicationState appState)
	{
		boolean ok = true;
		
		if (_validation.getPasswordLength() > 0 && _validation.getPasswordLength() > password.length())
		{
			ok = false;
			String msg = appState.phrases.getPhrase("password_change_failed_not_long_enough");
			// The phrase text is expected to hold a format placeholder that receives the required
			// length.
			msg = String.format(msg, _validation.getPasswordLength());
			Messenger.displayToastString(msg, appState);
		}
		
		if (_validation.requiresStrongPassword())
		{
			if (ok)
			{
				ok = isPasswordStrong(_validation, password, appState);
			}
		}
		
		if (_validation.requiresComplexPassword())
		{
			if (ok)
			{
				ok = isPasswordComplex(_validation, password, appState);
			}
		}
		
		return ok;
	}
	
	/**
	 * Score: 2 if both upper and lower case appear, 1 per listed special character, and 1 if any
	 * digit appears; the password passes at 3. Examples: "Abc1" scores 3 and passes, "abc!1"
	 * scores 2 and fails, "ab!!!" scores 3 and passes. Characters not in specialCharList, such as
	 * '/' or '(', add nothing, and an empty password scores 0.
	 */
	public static boolean isPasswordComplex(Validation _validation, String password, ApplicationState appState)
	{
		int len = password.length();
		boolean ok = false;
		int score = 0;
		boolean hasLowercase = false;
		boolean hasUppercase = false;
		int nSpecialChars = 0;
		int nNumbers = 0;
		String specialCharList = "~!@#$%^&*_+=-?`.,<>;:' ";
		
		for (int i = 0; i < len; i++)
		{
			int sch = specialCharList.indexOf(password.charAt(i));
			if (sch > -1)
			{
				nSpecialChars++;
			}
			if (Character.isDigit(password.charAt(i)))
			{
				nNumbers++;
			}
			if (Character.isUpperCase(password.charAt(i)))
			{
				hasUppercase = true;
			}
			if (Character.isLowerCase(password.charAt(i)))
			{
				hasLowercase = true;
			}
		}
		
		
		if (hasLowercase && hasUppercase)
		{
			score += 2;
		}
		
		if (nSpecialChars > 0)
		{
			score += nSpecialChars;
		}
		
		if (nNumbers > 0)
		{
			score++;
		}
		
		if (score >= 3)
		{
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Returns false for a null validation and true when strength is not required. Otherwise the
	 * password needs at least one digit and one non-digit, and the digit is checked first. "abcd"
	 * shows the not_strong_enough toast, "1234" shows the no_char toast, and an empty password
	 * fails on the missing digit.
	 */
	public static boolean isPasswordStrong(Validation _validation, String password, ApplicationState appState)
	{
		if (_validation != null)
		{
			if (_validation.requiresStrongPassword())
			{
				int len = password.length();
				boolean hasNumber = false;
				boolean hasCharacter = false;
				
				for (int i = 0; i < len; i++)
				{
					if (Character.isDigit(password.charAt(i)))
					{
						hasNumber = true;
					}
					else
					{
						hasCharacter = true;
					}
				}
				
				if (!hasNumber)
				{
					Messenger.displayToast("password_change_failed_not_strong_enough", appState);
					return false;
				}
				if (!hasCharacter)
				{
					Messenger.displayToast("password_change_failed_not_strong_enough_no_char", appState);
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Treats the request as not user-initiated.
	 */
	public static void processActivityValidationRequest(Activity activity, int vcode, String messageText, ApplicationState appState)
	{
		processActivityValidationRequest(activity, vcode, messageText, false, appState);
	}

	public static void shutdownApplication()
	{
		// Ends the whole process with status 3 without finishing activities.
		System.exit(3);
	}

	/**
	 * An empty password returns -1 before any network call. Success requires an HTTP 200 response
	 * whose JSON has "vmsg" equal to "Success". Unparseable JSON leaves status null, so it counts
	 * as a failure.
	 */
	public static int vCode7(String password, ApplicationState appState)
	{
		if (password.equals(""))
		{
			return VCODE7_USER_MUST_ENTER_NEW_PASSWORD;
		}
		
		String result = null;
		// The holder is handed to downloadString so that the call can report the response code
		// back.
		ValueHolder<Integer> resultCode = new ValueHolder<Integer>(200);
		String url = Request.getPasswordChangedConfirmationURL(appState);
		result = appState.connector.downloadString(url, resultCode, 0, true);
		String status = null;
		if (resultCode.getValue() == 200)
		{
			//process validation logic
			try
			{
				JSONObject obj = new JSONObject(result);
				status = obj.getString("vmsg");
			}
			catch (JSONException ex)
			{}
		}
		if (status != null && status.equals("Success"))
        {
			// Preferences and the local user record are both updated so that the two stored copies
			// of the password agree.
			PrefsUtils.setPassword(appState, password);
            appState.db.saveUser(PrefsUtils.getUserId(appState), PrefsUtils.getUserId(appState), PrefsUtils.getCustId(appState), PrefsUtils.getUsername(appState), "", "", null, "", password, null, null, 0, 0, 0);
            return VCODE7_PASSWORD_CHANGE_SUCCESS;
        }
		else
		{
			return VCODE7_PASSWORD_CHANGE_FAILED;
		}
	}
	
	/**
	 * Code 0 returns at once. Codes 11 and 12 run token reauthentication on the calling thread.
	 * Code 1 posts to the UI thread to open the login screen. Every other code starts
	 * StartActivity, ends the user session and finishes the activity on the calling thread.
	 * Exceptions from any branch are caught here and not rethrown.
	 */
	public static void processActivityValidationRequest(Activity activity, int vcode, String messageText, boolean isUserRequestedAction, ApplicationState appState)
	{
        try
        {
			// Copied into final locals so that the anonymous Runnable can capture them.
			final int validationCode = vcode;
			final String validationMessage = messageText;

			if (vcode == 0)
			{
				return;
			}
			
			final boolean userAction = isUserRequestedAction;
			switch (vcode)
			{
				case 12:
				case 11:
					SessionUtils.tokenReauth(2, vcode, 200, null, SyncUtils.isManualSync(), appState);
					break;
				case 1:
					activity.runOnUiThread(
						new Runnable()
						{
							public void run()
							{
								Intent intent = new Intent(activity, LoginScreen.class);
								intent.putExtra("com.garsavo.opmw.action", validationCode);
								intent.putExtra("com.garsavo.opmw.actionmsg", validationMessage);
								// CLEAR_TASK with NEW_TASK empties the existing task, so the login
								// screen becomes its root and Back cannot return to the finished
								// activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);
								activity.finish();
							}
						}
					);
					break;
					
				default:
					Intent intent = new Intent(activity, StartActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.putExtra("com.garsavo.opmw.useraction", userAction);
					intent.putExtra("com.garsavo.opmw.action", vcode);
					intent.putExtra("com.garsavo.opmw.actionmsg", validationMessage);
					IntentUtils.startActivityWithIntentClearAll(activity, intent, "StartActivity", 0);
					// The session is ended only after the start activity has been launched, and
					// then the calling activity is closed.
					SessionUtils.endUserSession(appState);
					activity.finish();
					break;
			}
		}
		catch (Exception ex)
		{}
	}
}
