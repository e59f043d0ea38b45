/*
 * Runs a full-screen, non-cancellable dialog for entering or creating a four-digit PIN using ten
 * keypad buttons (b0 to b9), four display fields (pin0 to pin3) and a back button. The keypad
 * handlers fill the pin array at activePosition, and after the fourth digit they call checkPin. In
 * create mode, checkPin asks for the PIN twice and, on a match, saves it to the database and its
 * hash to preferences. In verify mode, it compares the hash of the entry with the stored password.
 * Failed attempts are persisted in the default SharedPreferences. Reaching MAX_ALLOWED_FAILED
 * wipes the password and restarts StartActivity for token authentication.
 */
package com.garsavo.opmw.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.containers.NextStepAfterFinishingEvent;
import com.garsavo.opmw.security.Hash;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;

import org.greenrobot.eventbus.EventBus;

public class PinFragment extends DialogFragment {
	private static final boolean DBG = false;
	private static final String LOG_TAG = "PinFragment";

	/**
	 * Attempt limit; checkPin compares failedCount against it with >=, and the failure label shows
	 * it as the denominator.
	 */
	private static int MAX_ALLOWED_FAILED = 5;
	/**
	 * Key in the default SharedPreferences, so the count survives this dialog being dismissed and
	 * shown again.
	 */
	private static final String FAILED_COUNT_KEY = "pin_failed_count";

	private Dialog mDialog = null;
	private ApplicationState rec;

	// pin entry
	private int activePosition = 0;
	/**
	 * Each slot holds "" or a single digit string; getPin joins slots 0 to 3 in order.
	 */
	private String[] pin = new String[4];
	/**
	 * In-memory copy of the persisted counter, loaded in onCreateView and updated only through
	 * storeFailedCount.
	 */
	private int failedCount = 0;
    /**
     * Switched on by setupViewsForOrientation when the arguments ask for a new PIN, or when there
     * are no arguments.
     */
    private boolean setPinMode = false;
    /**
     * 0 while the first entry of a new PIN is awaited and 1 while its confirmation is awaited.
     */
    private int setCount = 0;
    private String firstPin = "";

    /**
     * Called from typePinValue once the fourth digit is in. In create mode it runs the
     * enter-then-confirm cycle; otherwise it checks the entry against the stored hash and counts
     * failures.
     */
    private void checkPin(){
        if(setPinMode){
          // Example: first entry 1234 is saved to firstPin, the fields are cleared and setCount
          // becomes 1. A second 1234 then saves the PIN, while 1243 shows "pin_mismatch" and
          // restarts from setCount 0.
          if(setCount == 0){
              ((TextView)getView().findViewById(R.id.pin_text)).setText(rec.phrases.getPhrase("pin_confirm_title_subheader"));
              firstPin = getPin();
              clearPin();
              setCount++;
          } else {
              if(firstPin.equals(getPin())){
                  rec.db.updateUserPassword(
                          PrefsUtils.getUserId(rec),
                          PrefsUtils.getCustId(rec),
                          firstPin);
                  // Preferences keep only the hash, which is the value isCorrect later compares
                  // against.
                  PrefsUtils.setPassword(rec, Hash.getHash(firstPin));
                  storeFailedCount(0);
                  this.dismiss();
                  // Only when StartActivity hosts the dialog is it asked to authenticate straight
                  // away with the new PIN.
                  if(getActivity() instanceof StartActivity) {
                      ((StartActivity)getActivity()).tokenAuthentication(firstPin,false,false);
                  }
              } else {
                  ((TextView)getView().findViewById(R.id.pin_text)).setText(rec.phrases.getPhrase("pin_mismatch"));
                  clearPin();
                  setCount = 0;
                  firstPin = "";
              }
          }
        } else {
            // A correct PIN is accepted only while failedCount is below the limit; once the limit
            // is reached, even a correct entry goes through increaseFailures.
            if (isCorrect() && failedCount < MAX_ALLOWED_FAILED) {
                // we found the correct pin
                pinCorrect();
            } else {
                // we need to ask again
                increaseFailures();
                // show the pin for how many times it has failed, with possibility of up to 5 times
                // after that make the user use the Forgot PIN feature
                if (failedCount >= MAX_ALLOWED_FAILED) {
                    // Example: with failedCount at 4, a wrong entry raises it to 5, which meets
                    // the limit. The password is then cleared in preferences and in the database,
                    // and the counter is reset to 0 for the next cycle.
                    PrefsUtils.setPassword(rec,"");
                    storeFailedCount(0);
                    rec.db.updateUserPassword(
                            PrefsUtils.getUserId(rec),
                            PrefsUtils.getCustId(rec),
                            "");
                    // The task is cleared so StartActivity starts alone, and the "overrideAction"
                    // extra tells it to run token authentication.
                    Intent intent = new Intent(rec, StartActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("overrideAction", "tokenAuth");
                    getActivity().startActivity(intent);
                    this.dismiss();
                    Messenger.displayToast("pin_failed_attempts", rec);
                }
            }
        }
    }

	/**
	 * Field ids are looked up by name as "pin0" to "pin3", so the layout must define them. Any
	 * exception stops the loop and leaves the later slots unchanged.
	 */
	private void clearPin() {
		try {
			Resources resources = getResources();
			for (int a = 0; a < pin.length; a++) {
				int id = resources.getIdentifier("pin" + a, "id",
						rec.getPackageName());
				((TextView) getView().findViewById(id)).setText("");
				pin[a] = "";
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts StartActivity in a cleared task with the token-auth override and the "forgotPIN"
	 * flag; unlike the menu path, it does not clear the stored password here.
	 */
	private void forgotPin() {
		try {
			Intent intent = new Intent(getActivity(), StartActivity.class);
			intent.putExtra("overrideAction", "tokenAuth");
			intent.putExtra("forgotPIN", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// Passing 0 for both animations suppresses the transition into the restarted activity.
			getActivity().overridePendingTransition(0, 0);
		} catch (Exception e) {
		}
	}

	private String getPin() {
		return pin[0] + pin[1] + pin[2] + pin[3];
	}

	/**
	 * Moves focus to field "pin" + position; a missing view is ignored.
	 */
	private void highlightPinEntry(int position) {
		try {
			int id = getResources().getIdentifier("pin" + position, "id",
					rec.getPackageName());
			EditText edit = (EditText) getView().findViewById(id);
			edit.requestFocus();
		} catch (Exception e) {
		}
	}

	/**
	 * The field changes at once, while apply() writes the preference asynchronously.
	 */
	private void storeFailedCount(int count) {
		failedCount = count;
		PreferenceManager.getDefaultSharedPreferences(rec).edit()
				.putInt(FAILED_COUNT_KEY, count).apply();
	}

	/**
	 * Example: the third failure stores 3, shows "3/5", clears all four digits and shows the
	 * "pin_incorrect" toast.
	 */
	private void increaseFailures() {
		try {
			storeFailedCount(failedCount + 1);
			((TextView) getView().findViewById(R.id.failure_count))
					.setText(failedCount + "/" + MAX_ALLOWED_FAILED);
			getView().findViewById(R.id.failure_count).setVisibility(
					View.VISIBLE);
			clearPin();
            Messenger.displayToast("pin_incorrect", rec);
		} catch (Exception e) {
		}
	}

	private boolean isCorrect() {
		//stored password will be either set to "" from
		// forgot pin or stored as a real value
		String userInputedPin = Hash.getHash(getPin());
		if (userInputedPin.equals(PrefsUtils.getPassword(rec))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A supplied bundle becomes the arguments as it is; null gives an empty bundle, which
	 * setupViewsForOrientation treats as enter mode.
	 */
	public static PinFragment newInstance(Bundle b) {
		PinFragment fragment = new PinFragment();
		Bundle args = new Bundle();
		if(b != null){
			args = b;
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The counter is reset before anything else. Only under StartActivity is event 12 posted,
	 * carrying the entered PIN under "pin"; any other host just dismisses.
	 */
	private void pinCorrect() {
		try {
			storeFailedCount(0);
			Bundle bundle = new Bundle();
			bundle.putString("pin", getPin());
			if (getActivity() instanceof StartActivity) {
				EventBus.getDefault().post(
						new NextStepAfterFinishingEvent(
								12,
								bundle));
				this.dismiss();
			} else {
				this.dismiss();
			}
		} catch (Exception e) {
		}
	}

    /**
     * Example: tapping field "pin2" gives position 2, clears only that slot and makes it active.
     * Digits in the other slots are kept.
     */
    private void selectPinDigit(View v){
        try {
            // get the new id shown for the current edit field
            String tag = getResources().getResourceEntryName(v.getId());
            int position = Integer.parseInt(tag.replace("pin", ""));
            // remove any old numbers in the pin
            pin[position] = "";
            // update the position
            this.activePosition = position;
            // get the resource for the new active field
            int id = getResources().getIdentifier(
                    "pin" + activePosition, "id", rec.getPackageName());
            // update the textfield with no visible text
            ((EditText) getView().findViewById(id)).setText("");
            // highlight the new active field
            highlightPinEntry(activePosition);
        } catch (Resources.NotFoundException e) {

        } catch (NumberFormatException e){

        }
    }

	/**
	 * Binds all listeners and restores on-screen state, and runs again after each reinflation in
	 * onConfigurationChanged. A "setpin" value of true selects create mode, and false or an absent
	 * key selects enter mode. Null arguments select create mode.
	 */
	private void setupViewsForOrientation() {
        Bundle args = getArguments();
        if(args != null){
            if(args.containsKey("setpin")){
                if(args.getBoolean("setpin")){
                    ((TextView)getView().findViewById(R.id.pin_text)).setText(rec.phrases.getPhrase("pin_create_title_subheader"));
                    setPinMode = true;
                } else {
                    ((TextView)getView().findViewById(R.id.pin_text)).setText(rec.phrases.getPhrase("pin_enter_title_subheader"));
                }
            } else {
                ((TextView)getView().findViewById(R.id.pin_text)).setText(rec.phrases.getPhrase("pin_enter_title_subheader"));
            }
        } else {
            ((TextView)getView().findViewById(R.id.pin_text)).setText(rec.phrases.getPhrase("pin_create_title_subheader"));
            setPinMode = true;
        }
		// label
		((TextView) getView().findViewById(R.id.forgot_pin)).setText(rec.phrases.getPhrase("pin_forgot"));
		((TextView) getView().findViewById(R.id.forgot_pin))
				.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                forgotPin();
                            }
                        }
                );
		// buttons
		Resources resources = getResources();
		// Button ids "b0" to "b9" are resolved by name; typePinValue later reads the digit back
		// from that same name.
		for (int i = 0; i < 10; i++) {
			int id = resources.getIdentifier(
					"b"+i, "id", rec.getPackageName());
            getView().findViewById(id).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							typePinValue(v, false);
						}
					});
            getView().findViewById(id).setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							// Vibrates briefly on touch-down; returning false leaves the event
							// unconsumed, so the click listener still fires.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								try {
									Vibrator vibrator = (Vibrator) getContext()
											.getSystemService(Context.VIBRATOR_SERVICE);
									// Vibrate for 50 milliseconds
									vibrator.vibrate(50);
								} catch (Exception e) {
								}
							}
							return false;
						}
					});
		}

		// edit fields
		for (int i = 0; i < 4; i++) {
			// TYPE_NULL stops the fields from taking text input, so digits arrive only through the
			// keypad buttons.
			int id = resources.getIdentifier(
					"pin"+i, "id", rec.getPackageName());
			((EditText)getView().findViewById(id)).setInputType(InputType.TYPE_NULL);
            getView().findViewById(id).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectPinDigit(v);
						}
					});
		}
		// back button
        getView().findViewById(R.id.bback).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						typePinValue(v, true);
					}
				});
		// back button
        getView().findViewById(R.id.bback).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							try {
								Vibrator vibrator = (Vibrator) getContext()
										.getSystemService(Context.VIBRATOR_SERVICE);
								// Vibrate for 50 milliseconds
								vibrator.vibrate(50);
							} catch (Exception e) {
							}
						}
						return false;
					}
				});
		// copy in any previous values
		if (pin != null && pin.length > 0) {
			for (int i = 0; i < pin.length; i++) {
				if (pin[i] != null && !pin[i].equals("")) {
					int id = resources.getIdentifier(
							"pin"+i, "id", rec.getPackageName());
					EditText temp = (EditText)getView().findViewById(id);
					temp.setText("\u2022");
				}
			}
		}
		// failures
		if (failedCount > 0) {
			((TextView) getView().findViewById(R.id.failure_count))
					.setText(failedCount + "/" + MAX_ALLOWED_FAILED);
            // The failure label is shown only once at least one failure has been counted.
            getView().findViewById(R.id.failure_count)
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles both a digit press and a delete press, then moves focus to the resulting
	 * activePosition; a name that fails to parse or resolve is ignored.
	 */
	private void typePinValue(View v, boolean isDelete) {
		try {
			Resources resources = getResources();
			if (isDelete) {
				// moving back
                if (activePosition > 0) {
                    // Delete first steps back a slot and then clears it; at position 0 it stays
                    // there and clears slot 0.
                    activePosition--;
                    activePosition %= 4;
                    if (activePosition < 0) {
                        activePosition += 4;
                    }
                }
                // delete whatever was in the pin and update the screen
                pin[activePosition]= "";
                // get the resource id of the pin we are updating
                int id = resources.getIdentifier(
                        "pin" + activePosition, "id", rec.getPackageName());
                // get refernce to the view that we are updating
                // clear the shown text of that view
                ((EditText)getView().findViewById(id)).setText("");
            } else {
				// get the value of the pin from the button
				String tag = getResources().getResourceEntryName(v.getId());
				// Example: button id "b7" becomes "7" after stripping "b", so 7 goes into the
				// active slot.
				int position = Integer.parseInt(tag.replace("b", ""));
				// set the value of the current field
				pin[activePosition]= ""+position;
				// get the resource id of the pin we are on
				int id = resources.getIdentifier(
						"pin"+activePosition, "id", rec.getPackageName());
				// get refernce to the view that we are updating
				// set the shown text of that view of black dot
				((EditText)getView().findViewById(id)).setText("\u2022");
				// check if we need to verify the pin
				if (activePosition==3) {
                    // The check runs before the cursor advances. Because checkPin clears the slots
                    // on a retry or a mismatch, the next entry starts again from slot 0.
                    this.checkPin();
				}
				// move to the next position
				activePosition++;
				// Wraps 3 + 1 back to 0, so after the fourth digit the cursor returns to the first
				// field.
				activePosition %= 4;
			}
			// update the position for next pin
			this.highlightPinEntry(activePosition);
		} catch (NumberFormatException e) {

		} catch (Resources.NotFoundException e) {

		}
	}

	/**
	 * The view exists by now, so setupViewsForOrientation can look up the fields and buttons.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (rec == null) {
			rec = (ApplicationState) getActivity().getApplication();
			rec.setActiveFragment(PinFragment.this);
		}
		setupViewsForOrientation();
        setHasOptionsMenu(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((ViewGroup)getView()).removeAllViewsInLayout();
        LayoutInflater
				.from(getActivity())
				.inflate(R.layout.pin_screen, (ViewGroup) getView());
		setupViewsForOrientation();
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.menu_pin, menu);
            MenuItem item = menu.findItem(R.id.forgot_pin);
            item.setTitle(rec.phrases.getPhrase("pin_forgot"));

        } catch (Exception ex) {
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflates through a wrapper themed with StyledIndicators, so the layout takes that style
        // without changing the activity theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);
        LayoutInflater localInflater = (LayoutInflater) contextThemeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = localInflater.inflate(R.layout.pin_screen,
                container, false);
        if (rec == null) {
            rec = (ApplicationState) getActivity().getApplication();
            rec.setActiveFragment(this);
        }
        // Restores the persisted failure count so that reopening the dialog does not reset the
        // attempts.
        failedCount = PreferenceManager.getDefaultSharedPreferences(rec)
                .getInt(FAILED_COUNT_KEY, 0);
        // Back presses and outside touches do not dismiss the dialog; it closes only through
        // dismiss() calls in this class.
        setCancelable(false);
        setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			super.onDismiss(dialog);
            if(getArguments() != null && !getArguments().containsKey("multiuser")){
			    isCorrect();
            }
		} catch (Exception e) {
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle presses on the action bar items
            if(item.getItemId() == R.id.forgot_pin){
                // Choosing the menu's forgot item clears the password in preferences and in the
                // database before posting event 9 and dismissing.
                PrefsUtils.setPassword(rec,"");
                rec.db.updateUserPassword(
                        PrefsUtils.getUserId(rec),
                        PrefsUtils.getCustId(rec),
                        "");

                EventBus.getDefault().post(new NextStepAfterFinishingEvent(9, null));
                this.dismiss();
            }
        } catch (Exception ex){
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public void onResume() {
		try {
			// Stretches the dialog window to fill the screen in both directions before the normal
			// resume runs.
			final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			getDialog().getWindow().setAttributes(params);
		} catch (Exception e) {
		}
		super.onResume();
	}
}
