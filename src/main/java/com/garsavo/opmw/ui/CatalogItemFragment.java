package com.garsavo.opmw.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.containers.LibraryItem;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.SyncUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.util.Set;

/**
 * Shows one catalog item built from the fragment arguments and lets the user add it to their
 * assignments, from either the button or the options menu.
 */
public class CatalogItemFragment extends OnPointFragment implements ApplicationEventListener
{
    private final static String LOG_TAG       = "CatalogItemFragment";
    private final static boolean DBG          = false;
    private ApplicationState rec              = null;
    LibraryItem libraryItem                   = null;
    private boolean started = false;

    /**
     * Creates a new instance of the CatalogItemFragment object.
     *
     * @param bundle The arguments to be used.
     *
     * @return The newly created {@link CatalogItemFragment} object
     *
     */
    public static CatalogItemFragment newInstance(Bundle bundle) 
    {
        // A null bundle leaves the arguments unset; onActivityCreated then builds no item.
        final CatalogItemFragment fragment = new CatalogItemFragment();
        if (bundle != null) fragment.setArguments(bundle);
        return fragment;
    }
    
    /**
     * This is a convenience method that is called when the activity is created and
     * can be safely interacted with (its window is attached.)
     *
     * @param savedInstanceState - The saved instance state for the activity.
     *
     */
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        // Get a reference to the application state
        if (rec == null)
        {
            rec = (ApplicationState)getActivity().getApplication(); 
            rec.setActiveFragment(this);
        }

        // Without this, onCreateOptionsMenu is never called and the add item does not appear in
        // the menu.
        setHasOptionsMenu(true);
        Bundle args = getArguments();

        try
        {
            Set<String> keys = args.keySet();
            for (String key : keys)
            {
                if (args.get(key) instanceof String) args.getString(key);
                else if (args.get(key) instanceof Double) args.getDouble(key);
            }
        }
        catch (Exception exc)
        {
        }
        
        // All nine keys must be present. Otherwise no item is built, a toast is shown and the
        // fragment leaves the back stack.
        if (args != null &&
            args.containsKey("com.garsavo.opmw.catalogitem.id")             &&
            args.containsKey("com.garsavo.opmw.catalogitem.name")           &&
            args.containsKey("com.garsavo.opmw.catalogitem.desc")           &&
            args.containsKey("com.garsavo.opmw.catalogitem.meta")           &&
            args.containsKey("com.garsavo.opmw.catalogitem.rating")         &&
            args.containsKey("com.garsavo.opmw.catalogitem.type")           &&
            args.containsKey("com.garsavo.opmw.catalogitem.mimeType")       &&
            args.containsKey("com.garsavo.opmw.catalogitem.duration")       &&
            args.containsKey("com.garsavo.opmw.catalogitem.assignmentType"))
        {
            // Bundle getters return the default when a value has another type. An id or duration
            // stored as a non-int reads as 0, and a rating not stored as a double reads as 0.0.
            libraryItem = new LibraryItem(args.getInt("com.garsavo.opmw.catalogitem.id", 0),
                                          args.getString("com.garsavo.opmw.catalogitem.name"),
                                          args.getString("com.garsavo.opmw.catalogitem.desc"),
                                          args.getString("com.garsavo.opmw.catalogitem.meta"),
                                          args.getDouble("com.garsavo.opmw.catalogitem.rating"),
                                          args.getInt("com.garsavo.opmw.catalogitem.duration", 0),
                                          args.getString("com.garsavo.opmw.catalogitem.type"),
                                          args.getString("com.garsavo.opmw.catalogitem.mimeType"),
                                          args.getString("com.garsavo.opmw.catalogitem.assignmentType"));
    
            final TextView itemId = (TextView) getView().findViewById(R.id.catalogitemid_value);
            // The id is turned into a String because setText(int) would treat the number as a
            // string resource id.
            itemId.setText(libraryItem.getId()+"");
            
            final ImageView thumbView = (ImageView) getView().findViewById(R.id.thumb);
            
            final TextView itemType = (TextView) getView().findViewById(R.id.type_value);
            
            final String assign = libraryItem.getAssignmentType();
            final String type = libraryItem.getType();
            
            // Label and thumbnail are chosen separately. For "nugget" both come from the content
            // type: unknown types get an empty label and the notype image, and "course" gets an
            // image but an empty label.
            if (assign.equals("nugget"))
            {
                if (type.equals("video"))
                {
                	itemType.setText(rec.phrases.getPhrase("filetype_video"));
                }
                else if (type.equals("audio"))
                {
                	itemType.setText(rec.phrases.getPhrase("filetype_audio"));
                }   
                else if (type.equals("powerpoint"))
                {
                	itemType.setText(rec.phrases.getPhrase("filetype_powerpoint"));
                }  
                else if (type.equals("cellcast"))
                {
                	itemType.setText(rec.phrases.getPhrase("type_cellcast"));
                }  
                else if (type.equals("html"))
                {
                	itemType.setText(rec.phrases.getPhrase("type_html"));
                }
                else if (type.equals("pdf"))
                {
                    itemType.setText(rec.phrases.getPhrase("type_pdf"));
                }
                else if (type.equals("epub"))
                {
                    itemType.setText(rec.phrases.getPhrase("file_ebook"));
                }
                else itemType.setText("");
        
                if (type.equals("video"))
                {
                    thumbView.setImageResource(R.drawable.g_video);
                }
                else if (type.equals("audio"))
                {
                    thumbView.setImageResource(R.drawable.g_audio);
                }   
                else if (type.equals("powerpoint"))
                {
                    thumbView.setImageResource(R.drawable.g_slides);
                }  
                else if (type.equals("cellcast"))
                {
                    thumbView.setImageResource(R.drawable.g_cellcast);
                }
                else if (type.equals("course"))
                {
                    thumbView.setImageResource(R.drawable.g_courses);
                }
                else if (type.equals("html"))
                {
                    thumbView.setImageResource(R.drawable.g_texthtml);
                }
                else if (type.equals("pdf"))
                {
                    thumbView.setImageResource(R.drawable.g_pdf);
                }
                else if (type.equals("epub"))
                {
                    thumbView.setImageResource(R.drawable.g_epub);
                }
            	else thumbView.setImageResource(R.drawable.notype);
            }
            else if (assign.equals("course"))
            {
                itemType.setText(rec.phrases.getPhrase("filetype_course"));
            } 
            else if (assign.equals("scorm"))
            {
            	itemType.setText(rec.phrases.getPhrase("filetype_course"));
            }
            else if (assign.equals("testset"))
            {
            	itemType.setText(rec.phrases.getPhrase("general_assessmentset"));
            }
            else if (assign.equals("activity"))
            {	
            	itemType.setText(rec.phrases.getPhrase("activity_type"));
            }
            else if (assign.equals("skillprofile"))
            {	
            	itemType.setText(rec.phrases.getPhrase("skillprofile_type"));
            }
            
            // This chain has no "scorm" entry, and nuggets are not matched here, so those keep the
            // image set above or the layout default.
            if (assign.equals("testset"))
            {
            	thumbView.setImageResource(R.drawable.assessment_set);
            }
            else if (assign.equals("course"))
            {
            	thumbView.setImageResource(R.drawable.course);
            }
            else if (assign.equals("activity"))
            {
            	thumbView.setImageResource(R.drawable.activity_thumb);
            }
            else if (assign.equals("skillprofile"))
            {
            	thumbView.setImageResource(R.drawable.skill_profilesthumb);
            }

            
            final TextView itemName = (TextView) getView().findViewById(R.id.catalogitemname_value);
            itemName.setText(libraryItem.getName());
            
            final TextView itemDesc = (TextView) getView().findViewById(R.id.catalogitemdescription_value);
            // The description is rendered as HTML, so markup from the item shows as formatted
            // text.
            itemDesc.setText(Html.fromHtml(libraryItem.getDescription()));

            String duration = null;
            // The singular phrase is used only for exactly 1. For example, 1 uses "minute", while
            // 0 or 45 use "minutes"; both phrases are format strings given the int duration.
            if (libraryItem.getDuration() != 1)
            {
            	duration = String.format(rec.phrases.getPhrase("minutes"), libraryItem.getDuration());
            }
            else
            {
            	duration = String.format(rec.phrases.getPhrase("minute"), libraryItem.getDuration());
            }
            
            final TextView itemDuration = (TextView) getView().findViewById(R.id.catalogitemduration_value);
            itemDuration.setText(duration);
            
            // The static labels and the button are set after the item fields; the button's click
            // action needs libraryItem to be non-null.
            i18n();
        }
        else
        {
            Messenger.displayToast("generic_error_item_not_retrieved", ErrorCode.GENERAL_ITEM_NOT_RETRIEVED, rec);
            getFragmentManager().popBackStack();
        }
    }
    
    /**
     * Sets the title, field labels and button text. It also re-binds the click listener each time,
     * replacing the previous one.
     */
    private void i18n()
    {
        getActivity().setTitle(rec.phrases.getPhrase("search_item_header"));
        
        ((TextView) getView().findViewById(R.id.id)).setText(rec.phrases.getPhrase("id"));
        ((TextView) getView().findViewById(R.id.type)).setText(rec.phrases.getPhrase("type"));
        ((TextView) getView().findViewById(R.id.duration)).setText(rec.phrases.getPhrase("duration"));
        
        final Button stepBtn = (Button) getView().findViewById(R.id.assign_button);
        stepBtn.setText(rec.phrases.getPhrase("search_item_header_add_to_assignments"));
        stepBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                runAddAssignment(CatalogItemFragment.this);
            }
        });
    }
    
    public static void runAddAssignment(CatalogItemFragment frag)
    {
        frag.addAssignment();
    }
    
    private void addAssignment()
    {
        // The assignment type, not the content type, decides both the sync path and whether
        // anything happens at all.
        final String type = libraryItem.getAssignmentType();
        
        // Items of type "cellcast" are neither added nor synced, and the screen stays open.
        if (!type.equals("cellcast"))
        {
            final int id = libraryItem.getId();
            
            // When isGatewayObsolete reports true against "6.0.0", the item is only marked in the
            // sync playlist and picked up by a sync; no toast is shown.
            if (SyncUtils.isGatewayObsolete(rec, "6.0.0"))
            {
                Updater.updateAssignmentAddedToSyncPlaylist(id, type, rec);
                SyncUtils.syncWhenUpdatesExist(rec);
            }
            else 
            {
                // The toast says the changes appear after sync, because only the local assignment
                // record is changed here.
                Updater.addAssignment(id, type, rec);
                Messenger.displayToast("search_item_messages_changes_upon_sync", rec);
                // Skill profiles on older gateways get a full sync instead of an item sync.
                if (type.equals("skillprofile") &&
                        SyncUtils.isGatewayObsolete(rec, "6.8.80.3"))
                {
                    SyncUtils.syncWhenUpdatesExist(rec);                    
                }
                else SyncUtils.syncItem(rec, type, id);  
            }
            
            // After adding, the user is returned to the previous screen; failure to pop is
            // ignored.
            try
            {
            	getFragmentManager().popBackStack();
            }
            catch (Exception exc){}
        }
    }
    
    /**
     * Creates the options menu with the add to assignments item.
     *
     * @param menu - The menu to fill.
     * @param inflater - The inflater used for the menu.
     *
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu item title comes from the phrases, so it matches the button text.
        inflater.inflate(R.menu.catalog_item_menu, menu);
        final MenuItem addItem = menu.findItem(R.id.catalog_item_add_assignment);
        if (addItem != null)
        {
            addItem.setTitle(rec.phrases.getPhrase("search_item_header_add_to_assignments"));
            addItem.setVisible(true);
        }
    }
    
    /**
     * This method creates the view that will be used for the fragment.
     *
     * @param inflater - The inflater used for the layout.
     * @param container - The view group for the container.
     * @param savedInstanceState - The saved instance state for the activity.
     * 
     * @return a reference to the view that was created
     *
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	return inflater.inflate(R.layout.catalogitem, container, false);
    }
    
    /**
     * Called when the application language changes. This method will get the values
     * for the phrases used in this fragment depending on the current language by calling
     * the i18n() method. This method is synchronized to be thread safe.
     *
     */
    @Override
    synchronized public void onLanguageUpdate()
    {
        if (rec == null) return;
        try
        {
            i18n();
        }
        catch (Exception exc){}
    }
    
    /**
     * This method is run when the user selects a menu item.
     *
     * @param item - The menu item that was selected
     *
     * @return always false
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {   
        // Returning false lets normal menu processing continue after the assignment has been
        // added.
        try
        {
            switch (item.getItemId())
            {
            case R.id.catalog_item_add_assignment:
                
                    addAssignment();
                
                break;

            default:
                break;
            }
        }
        catch (Exception exc){}

        return false;
    }

    /**
     * Called when the fragment is paused.
     *
     */
    @Override
    synchronized public void onPause()
    {
        super.onPause();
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
        }
        rec.setActiveFragment(this);
        
        // The first resume skips i18n because onActivityCreated already ran it for a valid item.
        // Later resumes refresh the phrases.
        if (started) i18n();
        
        started = true;
    }
    
    /** 
     * State updates are not handled by this fragment.
     * 
     * @param state The state that will occur.
     * @param data The data associated with the state
     *  
     */
    @Override
    public void onStateUpdate(int state, Bundle data) {}
    
    /**
     * Thumbnail downloads need no handling in this fragment.
     * 
     * @param assignmentType String type of the content.
     * @param assignmentId Integer id of the content.
     * 
     */
    public void onThumbnailDownload(String assignmentType, int assignmentId) 
    {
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
