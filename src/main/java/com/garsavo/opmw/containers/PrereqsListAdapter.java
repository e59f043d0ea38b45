/*
 * Binds a list of Assignment objects to rows of the assignmentsrow layout for a list view. getView
 * inflates a row, caches its child views and the row's assignment in a PrereqsItemHolder stored as
 * the view tag, then fills the title, description, rating bar, download-status icon, thumbnail and
 * completion-status icon. Rows whose assignment reports an unsupported type are instead looked up
 * in the libraryItems list and show an availability phrase from rec.phrases. The adapter keeps
 * references to the lists passed in rather than copies.
 */
package com.garsavo.opmw.containers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.constants.AssignmentStatus;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class PrereqsListAdapter  extends BaseAdapter {

	private static final String LOG_TAG = "PrereqsListAdapter";
	private static final boolean DBG = false;
	
	private LayoutInflater inflater;
	private Activity context;
	private ArrayList<Assignment> assignments;
	private ArrayList<LibraryItem> libraryItems;
	private ApplicationState rec;

	public PrereqsListAdapter(Activity context, ArrayList<Assignment> assignments, ArrayList<LibraryItem> libraryItems, ApplicationState rec) 
	{
		super();
		this.context = context;
		this.libraryItems = libraryItems;
		this.rec = rec;
		this.assignments = assignments;
		// Built from rec.getActiveActivity() rather than from the context argument, so rows are
		// inflated for whichever activity the application state reports as active when the adapter
		// is made.
		this.inflater = LayoutInflater.from(this.rec.getActiveActivity());
	}

	public int getCount() {
		return assignments.size();
	}
	
	public Object getItem(int position) {
		return assignments.get(position);
	}

	/**
	 * The id is the row position, and hasStableIds reports true, so an id follows the position
	 * rather than the assignment shown there.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Any exception while building or binding the row is caught and the row is returned as far as
	 * it was filled.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			PrereqsItemHolder holder = null;
			if(convertView != null)
			{
				holder = (PrereqsItemHolder) convertView.getTag();
			}
	
			// A recycled view without a holder is reused as it is; otherwise a fresh row is inflated
			if((convertView == null) || (holder != null))
			{
				holder = new PrereqsItemHolder();
				convertView = inflater.inflate(R.layout.assignmentsrow, null);
				holder.layoutParent = (RelativeLayout)convertView.findViewById(R.id.parent);
				holder.sc = (LinearLayout)convertView.findViewById(R.id.sc);
				holder.title = (TextView)convertView.findViewById(R.id.label);
				holder.typeIcon = (ImageView)convertView.findViewById(R.id.icon);
				holder.thumbIcon = (ImageView)convertView.findViewById(R.id.thumb);
				holder.description = (TextView)convertView.findViewById(R.id.description);
				holder.iv = (ImageView)convertView.findViewById(R.id.assignmentStatusIcon);
				holder.testStatusIcon = (ImageView)convertView.findViewById(R.id.testStatusIcon);
				holder.mDownloadStatus = (ImageView) convertView.findViewById(R.id.assignmentDownloadStatusIcon);
				// Every path that gets past this block without an exception has run it, so the
				// assignment read from the holder below is always the one at this position.
				holder.assignment = assignments.get(position);
				
				holder.gameAction = (TextView)convertView.findViewById(R.id.game_action);
				holder.ratingContainer = (LinearLayout)convertView.findViewById(R.id.ratingContainer);
				holder.rating = (RatingBar)convertView.findViewById(R.id.rating);	
				
				convertView.setTag(holder);
			}
			
			Assignment assignment = holder.assignment;
			holder.title.setText(assignment.getName());
			holder.description.setText(holder.assignment.getDescription());
			Nugget nugget=null;
			Course course=null;
			ScormCourse scormCourse=null;
			AssessmentSet assessmentSet=null;
			
			// Unsupported types skip the rating and download icons; the row is marked by whether
			// libraryItems holds an entry with both the same type string and the same id, e.g.
			// type "scorm" with id 42 matches only a library item that has both.
			if(!assignment.isTypeSupported()){
				boolean libraryFound = false;
				for(LibraryItem libraryItem:libraryItems){
					if(libraryItem.getAssignmentType().equals(holder.assignment.getAssignmentType()) 
							&& libraryItem.getId() == (holder.assignment.getId())){
						libraryFound = true;
						break;
					}
				}
				if(!libraryFound){
					holder.gameAction.setText(rec.phrases.getPhrase("prereq_unavailable"));
					holder.layoutParent.setBackgroundColor(Color.parseColor("#18000000"));
				}else{
					holder.gameAction.setText(rec.phrases.getPhrase("game_assign"));
					holder.layoutParent.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				}
 				// For these rows the action label takes the place of the sc container.
 				holder.gameAction.setVisibility(View.VISIBLE);
				holder.sc.setVisibility(View.GONE);
			}else{
				
				// The casts only happen for supported types, so for unsupported rows all four
				// typed references stay null and the thumbnail and fallback choices below go by
				// the type string alone.
				if(assignment.getAssignmentType().equals("nugget")){
					nugget = (Nugget) assignment;
				}else if(assignment.getAssignmentType().equals("course")){
					course = (Course) assignment;
				}else if(assignment.getAssignmentType().equals("scorm")){
					scormCourse = (ScormCourse) assignment;
				}else if(assignment.getAssignmentType().equals("testset")){
					assessmentSet = (AssessmentSet) assignment;
				}
				
				double rating = assignment.getRating();
				double userRating = assignment.getUserRating();
				// The bar shows when there is any rating or rating is allowed; with rating 0, user
				// rating 0 and rating allowed it shows an empty bar at 0.
				if(rating > 0 || userRating > 0 || assignment.isRatingAllowed()){
					holder.ratingContainer.setVisibility(View.VISIBLE);
					if(userRating > 0){//if the user has rated, it overrides the system rating
						holder.rating.setRating((float)userRating);
					}else{//this shows system rating whether it's nonzero.. or whether rating is allowed
						holder.rating.setRating((float)rating);
					}
				}else{
					holder.ratingContainer.setVisibility(View.GONE);
				}
				if(nugget != null){
					
					// Status 0, 1 and 2 pick the g_synced_r, g_synced_y and g_synced_g drawables;
					// any other value leaves the layout's default image.
					switch(assignment.getDownloadStatus())
					{
						case 0:
							holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
							break;
						case 1:
							holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
							break;
						case 2:
							holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
							break;
					}
					
				}else if(course != null || scormCourse != null){
					switch(assignment.getDownloadStatus())
					{
						case 0:
							holder.mDownloadStatus.setImageResource(R.drawable.g_synced_r);
							break;
						case 1:
							holder.mDownloadStatus.setImageResource(R.drawable.g_synced_y);
							break;
						case 2:
							holder.mDownloadStatus.setImageResource(R.drawable.g_synced_g);
							break;
					}
					
					
				}else if(assessmentSet != null){
					// INVISIBLE hides the icon but keeps its space in the layout.
					holder.mDownloadStatus.setVisibility(View.INVISIBLE);
				}
			}
			
			// Makes sure the thumbnail directory exists before the per-type file is looked up in
			// it.
			FileUtils.ensureDirectory(Path.THUMBNAIL_DIRECTORY);
			File file = new File(Path.THUMBNAIL_DIRECTORY);
			
			boolean useDefaultThumbnail = false;
			// Thumbnail names are a type prefix plus the assignment id: id 12 gives n12 for a
			// nugget, c12 for a course or SCORM course, a12 for a test set and activity12 for an
			// activity.
			if(nugget != null){
				file = new File(Path.THUMBNAIL_DIRECTORY, "n" + assignments.get(position).getId());	
				
			}else if(course != null || scormCourse != null){
				file = new File(Path.THUMBNAIL_DIRECTORY, "c" + assignments.get(position).getId());
			}else if(assessmentSet != null){
				file = new File(Path.THUMBNAIL_DIRECTORY, "a" + assignments.get(position).getId());	
			}else if(assignment.getAssignmentType().equals("activity")){
				file = new File(Path.THUMBNAIL_DIRECTORY, "activity" + assignments.get(position).getId());	
			}else{
				//unknown type
				useDefaultThumbnail = true;
			}
			
			//Check to see if there is a thumbnail and set it here
			boolean foundThumbnail = true;
			if(useDefaultThumbnail || !file.exists()){
				foundThumbnail = false;
				
			}else{
				try {
					// Files of 48 bytes or fewer count as missing, and any exception while loading
					// also falls back to a built-in icon.
					if(file.length() > 48){
						BitmapDrawable thumb = new BitmapDrawable(file.getAbsolutePath());
						holder.thumbIcon.setImageDrawable(thumb);
					}else{
						foundThumbnail = false;
					}
				} catch (Exception e) {
					foundThumbnail = false;
					//Use the default icon
				}
			}
			
			// Fallback icons follow the nugget's media type, then course, then test set; every
			// other case, activities included, gets notype.
			if(!foundThumbnail){
				if(nugget != null){
					if(nugget.getType().equals("video")){
						holder.thumbIcon.setImageResource(R.drawable.video_thumb);
					}else if(nugget.getType().equals("audio")){
						holder.thumbIcon.setImageResource(R.drawable.audio_thumb);
					}else if(nugget.getType().equals("powerpoint")){
						holder.thumbIcon.setImageResource(R.drawable.ppt_thumb);
					} else if(nugget.getType().equals("cellcast")){
						holder.thumbIcon.setImageResource(R.drawable.cellcast_thumb);
					}else if(nugget.getType().equals("html")){
						holder.thumbIcon.setImageResource(R.drawable.texthtml_thumb);
					}else if(nugget.getType().equals("pdf")){
						holder.thumbIcon.setImageResource(R.drawable.pdf_thumb);
					}else if(nugget.getType().equals("epub")){
						holder.thumbIcon.setImageResource(R.drawable.epub_thumb);
					}else{
						holder.thumbIcon.setImageResource(R.drawable.notype);
					}
				}else if(course != null || scormCourse != null){
					//it's a course
					holder.thumbIcon.setImageResource(R.drawable.courses_thumb);
				}else if(assessmentSet != null){
					holder.thumbIcon.setImageResource(R.drawable.test_thumb);
				}else{
					holder.thumbIcon.setImageResource(R.drawable.notype);
				}
			}
			
			
			holder.thumbIcon.setVisibility(View.VISIBLE);

			// Only the five listed statuses set an image; any other status keeps the layout's
			// default icon, which is still made visible.
			holder.iv.setVisibility(View.VISIBLE);
			if(assignment.getStatus() == AssignmentStatus.NOT_ATTEMPTED){
				holder.iv.setImageResource(R.drawable.g_not_attempted);
			}else if (assignment.getStatus() == AssignmentStatus.INCOMPLETE){
				holder.iv.setImageResource(R.drawable.g_incomplete);
			}else if (assignment.getStatus() == AssignmentStatus.COMPLETED){
				holder.iv.setImageResource(R.drawable.g_browsed);
			}else if (assignment.getStatus() == AssignmentStatus.PROVISIONALLY_COMPLETED){
				holder.iv.setImageResource(R.drawable.g_provisionally_complete);
			}else if (assignment.getStatus() == AssignmentStatus.FAILED){
				holder.iv.setImageResource(R.drawable.g_failed);
			}

		} catch (Exception e) {
			return convertView;
		}
		return convertView;
	}

	/**
	 * Caches a row's child views and the assignment bound to it; getView stores it as the row's
	 * tag.
	 */
	public static class PrereqsItemHolder
	{
		public RelativeLayout layoutParent;
		public LinearLayout sc;
		public TextView title;
		public TextView description;
		public TextView gameAction;
		public ImageView iv;
		public ImageView thumbIcon;
		public ImageView typeIcon;
		public ImageView testStatusIcon;
		public ImageView mDownloadStatus;
		public LinearLayout ratingContainer;
		public RatingBar rating;
		public Assignment assignment;
	}
	
	public boolean hasStableIds(){
		return true;
	}
}
