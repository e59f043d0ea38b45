/*
 * Builds a Course as an Assignment whose type slot always holds the literal "course", and hands
 * every other constructor argument to the Assignment constructor unchanged. It adds no fields or
 * methods, so all state and behaviour live in Assignment.
 */
package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Course extends Assignment {

	/**
	 * courseType is a separate argument passed through as is, so it never replaces the fixed
	 * "course" value. tests, test_info and ext_survey are handed over as the same object
	 * references, not copies, so later changes to them show through the Course.
	 */
	public Course(int localUserId, int id, String name, String description, int duration,
			int status, boolean approved, String hash, boolean optional,
			int asset_filesize, String image, int image_size, int points,
			String gameScoreType, String metatags, String displayTags,
			boolean allowRating, double rating, double userRating,
			int linkedForumId, int attestId, String attestMsg,
			boolean wifionly, String due_date, String courseType,
			String xapiLaunchUrl, boolean favorite, String favoriteDate,
			String language, int durationSeconds, boolean requiredTime,
			String notes,
			ArrayList<Integer> tests, ArrayList<TestInfo> test_info,
			String assigned_date, String completed_date, String avail_end,
			String access_ends, boolean recommended, int recommended_by_id,
			String recommended_by_name, String recommended_date, String foreign_source,
			boolean equivalentCompletion, String userLike, String cmi5Json,
			String cmi5Html, int likes, String mobileBrowser,
			JsonObject ext_survey) {
		// The literal "course" goes in the slot after approved, and hash goes after optional. So the
		// argument order differs from this constructor's own order. Keep this mapping when adding
		// or moving parameters.
		super(localUserId, id, name, description, duration, status, approved,
				"course", optional, hash, asset_filesize, image, image_size, points,
				gameScoreType, metatags, displayTags, allowRating, rating,
				userRating, linkedForumId, attestId, attestMsg,
				wifionly, due_date, courseType, xapiLaunchUrl,
				favorite, favoriteDate, language, durationSeconds,
				requiredTime, notes, tests, test_info,
				assigned_date, completed_date, avail_end, access_ends, recommended,
				recommended_by_id, recommended_by_name, recommended_date, foreign_source, equivalentCompletion,
				userLike, cmi5Json, cmi5Html, likes, mobileBrowser,
				ext_survey);
	}
}
