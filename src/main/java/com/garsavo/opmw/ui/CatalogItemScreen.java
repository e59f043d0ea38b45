/*
 * Shows one catalog item passed in through intent extras and lets the user add it to their
 * assignments from the options menu. onCreate checks that all eight item extras are present,
 * builds a LibraryItem from them and fills the value views, while i18n() fills the labels and
 * title from rec.phrases. The activity registers itself as rec's active activity on create and
 * resume, and unregisters on a finishing pause. As an ApplicationEventListener it also receives
 * language and validation callbacks. The options menu opens by itself half a second after each
 * resume.
 */
package com.garsavo.opmw.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.ActivityHelper;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.SessionUtils;
import com.garsavo.opmw.util.ValidationUtils;

@Deprecated
public class CatalogItemScreen extends OnPointFragmentActivity implements ApplicationEventListener {
  private static final String LOG_TAG = "CatalogItemScreen";   
  private static final boolean DBG = false;
  /**
   * Application object cast to ApplicationState; set in onCreate, set again in onResume if null,
   * and checked for null in the listener callbacks before use.
   */
  private ApplicationState rec;
  
  /**
   * Built only in onCreate from the intent extras; read again when the add-to-assignments item is
   * chosen.
   */
  LibraryItem libraryItem;
  
  /**
   * Becomes true at the end of the first onResume, so i18n() is skipped on that first resume
   * because onCreate has just run it.
   */
  private boolean started = false;
	
  /**
   * Fills the title and the static field labels from rec.phrases; runs after setContentView, on
   * language changes and on later resumes, so the labels follow the current language.
   */
  private void i18n() {
    // Title    
    this.setTitle(rec.phrases.getPhrase("search_item_header"));
    ((TextView) findViewById(R.id.id)).setText(rec.phrases.getPhrase("id"));
    ((TextView) findViewById(R.id.name)).setText(rec.phrases.getPhrase("name"));  
    ((TextView) findViewById(R.id.description)).setText(rec.phrases.getPhrase("description"));  
    ((TextView) findViewById(R.id.duration)).setText(rec.phrases.getPhrase("duration"));  
  }
  
  @Override
  public synchronized void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    rec = (ApplicationState)getApplication();    
    rec.setActiveActivity(this); 

    // A window feature must be requested before setContentView, hence this comes first; it is
    // requested only for the custom title bar case and only when ActivityHelper.isHoneycomb() is
    // false.
    if (!getIntent().hasExtra("col") && !ActivityHelper.isHoneycomb()) {
      requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    setContentView(R.layout.catalogitem);
            
    // Without the "col" extra the custom title bar is used, otherwise only a white background
    if (!getIntent().hasExtra("col")) {
        SessionUtils.setupTitleBar(this, rec, true);
    } else {
        ScrollView sv = (ScrollView)findViewById(R.id.parent);
        sv.setBackgroundResource(R.drawable.onpoint_white);
    }
    
    final Intent intent = getIntent();
    
    // All eight extras must be present; otherwise a toast is shown and the activity finishes, and
    // the return stops the rest of onCreate from building an item out of absent data.
    if (!(intent.hasExtra("com.garsavo.opmw.catalogitem.id")) || !(intent
        .hasExtra("com.garsavo.opmw.catalogitem.name")) || !(intent.hasExtra("com.garsavo.opmw.catalogitem.desc"))
        || !(intent.hasExtra("com.garsavo.opmw.catalogitem.meta"))
        || !(intent.hasExtra("com.garsavo.opmw.catalogitem.type"))
        || !(intent.hasExtra("com.garsavo.opmw.catalogitem.mimeType"))
        || !(intent.hasExtra("com.garsavo.opmw.catalogitem.duration"))
        || !(intent.hasExtra("com.garsavo.opmw.catalogitem.assignmentType"))) {
      Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
      finish();
      return;
    }

    libraryItem =
        new LibraryItem(intent.getIntExtra("com.garsavo.opmw.catalogitem.id", 0),
            intent.getStringExtra("com.garsavo.opmw.catalogitem.name"), intent
                .getStringExtra("com.garsavo.opmw.catalogitem.desc"), intent
                .getStringExtra("com.garsavo.opmw.catalogitem.meta"), 0.0, intent.getIntExtra(
                "com.garsavo.opmw.catalogitem.duration", 0), intent
                .getStringExtra("com.garsavo.opmw.catalogitem.type"), intent
                .getStringExtra("com.garsavo.opmw.catalogitem.mimeType"),
                intent.getStringExtra("com.garsavo.opmw.catalogitem.assignmentType"));

    TextView libraryItemId = (TextView) findViewById(R.id.catalogitemid_value);
    // Concatenating with an empty string turns the int id into text, since setText with a bare int
    // would be taken as a string resource id.
    libraryItemId.setText("" + libraryItem.getId());

    TextView libraryItemName = (TextView) findViewById(R.id.catalogitemname_value);
    libraryItemName.setText(libraryItem.getName());

    TextView libraryItemDescription = (TextView) findViewById(R.id.catalogitemdescription_value);
    libraryItemDescription.setText(libraryItem.getDescription());

    TextView libraryItemDuration = (TextView) findViewById(R.id.catalogitemduration_value);
    // The singular phrase is used only for exactly 1, and any other value, including 0, uses the
    // plural; both are format strings that receive the duration, e.g. 5 goes into the "minutes"
    // phrase.
    String minutes = libraryItem.getDuration() == 1 ? String.format(rec.phrases.getPhrase("minute"), libraryItem.getDuration()) : 
                                                                                                      String.format(rec.phrases.getPhrase("minutes"), libraryItem.getDuration());
    libraryItemDuration.setText(minutes);
    
    // i18n
    i18n();
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    /* Inflate the menu; this adds items to the action bar if it is present. */
    this.getMenuInflater().inflate(R.menu.catalog_item_menu, menu);
    
    MenuItem item = menu.findItem(R.id.catalog_item_add_assignment);
    // Replaces the title from the menu resource with the localized phrase.
    item.setTitle(rec.phrases.getPhrase("search_item_header_add_to_assignments"));

    return true;
  }

  @Override
  public synchronized void onLanguageUpdate() {
    if (rec == null)
      // Activity is destroyed (closing the application),
      // meanwhile the ApplicationState object does the job without reference of rec.
      return;

    try {
      i18n();
    }
    catch (Exception ex) {
      // Avoiding crash when closing the application. during onPause
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {

    case R.id.catalog_item_add_assignment:
      // Items of type "cellcast" are ignored without a toast; other types are added to the
      // assignments and flagged for the sync playlist, and the toast says the change applies on
      // sync.
      final String assignmentType = libraryItem.getAssignmentType();
      
      if (!assignmentType.equals("cellcast")) {
        Updater.addAssignment(libraryItem.getId(), assignmentType, rec);
        Updater.updateAssignmentAddedToSyncPlaylist(libraryItem.getId(), assignmentType, rec);
        Messenger.displayToast("search_item_messages_changes_upon_sync", rec);  
      }
      
      break;

    }
    
    // True is returned for every item, including ones the switch does not handle.
    return true;
  }

  @Override
  public synchronized void onPause() {
    super.onPause();
    
    // Only a finishing pause clears rec's active activity; an ordinary pause leaves it set, and
    // onResume sets it again anyway.
    if (isFinishing())
      rec.resetActiveActivity(this);
  }

  @Override
  public synchronized void onResume() {
    super.onResume();
    
    if (rec == null) {
      rec = (ApplicationState)getApplication();
    }
    
    rec.setActiveActivity(this);

    // If we have started previously, re-run i18n
    if (started) {
    
      i18n();
    }
    
    // Open the menu automatically after a very short delay
    Handler handler = new Handler();
    // Runs on the main thread after 500 ms and opens the menu unless the activity is finishing by
    // then; each resume posts a new runnable.
    handler.postDelayed(new Runnable() {
       public void run() {
         if (!isFinishing()) {
           CatalogItemScreen.this.openOptionsMenu(); 
         } 
       }
    }, 500);
    
    started = true;
  }

  @Override
  public synchronized void onValidationUpdate(int type, String message) {
    if (rec == null)
      // Activity is destroyed (closing the application),
      // meanwhile the ApplicationState object does the job
      // without reference of rec.
      return;

    try {
      // Hands type and message to ValidationUtils together with this activity.
      ValidationUtils.processActivityValidationRequest(this, type, message, rec);
    }
    catch (Exception ex) {
      // Avoiding crash when closing the application. during onPause
    }     
  }
      
  @Override
  public void onStateUpdate(int type, Bundle message) {
    // State updates have no effect on this screen.
    return;
  }

  /**
   * Empty body, so thumbnail download notices are ignored.
   */
  public void onThumbnailDownload(String photoURL, int position) {
  }

  /* Routes the title through SessionUtils */
  @Override
  public void setTitle(CharSequence title){
    // The call from i18n() also lands here, so the localized title goes through SessionUtils and
    // not Activity.setTitle.
    SessionUtils.setTitle(this, title);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {     
    // Returning true lets the menu show each time it opens, including the automatic opening from
    // onResume.
    return true;
  }
}
