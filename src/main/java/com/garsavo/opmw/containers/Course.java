package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Course extends Assignment {

	public Course(int id, int class_id, String name, String title, int status,
			int maxAttempts, boolean visible, String desc, boolean hidden,
			int sort, String type, int min_duration, int max_duration,
			String thumbnail, String thumbnail_file, String image,
			boolean showDetails, double percentComplete, double startPercent,
			int currentAttempt, int catalogStatus, String obj_dagent,
			boolean company_only, String begin_date, String end_date,
			String semester, boolean enable_lockers, String certs,
			String cert_title_override, int certid, boolean keep_cert,
			String certificate_type,
			ArrayList<Integer> linkedTo, ArrayList<TestInfo> tests,
			String thumbFile1, String startUrl, String startUrl1,
			String startUrl2, boolean certificate, int corsequiz,
			String startPage1, String startPage2, String startPage3,
			boolean brandLayout, String layoutId, String chapterFile,
			String tocFiles, int currentPage, String courseDetails,
			JsonObject jsonObj) {
		// The literal "course" goes in the slot after visible, and desc goes after hidden. So the
		// argument order differs from this constructor's own order. Keep this mapping when adding
		// or moving parameters.
		super(id, class_id, name, title, status, maxAttempts, visible,
				"course", hidden, desc, sort, type, min_duration, max_duration,
				thumbnail, thumbnail_file, image, showDetails, percentComplete,
				startPercent, currentAttempt, catalogStatus, obj_dagent,
				company_only, begin_date, end_date, semester,
				enable_lockers, certs, cert_title_override, certid,
				keep_cert, certificate_type, linkedTo, tests,
				thumbFile1, startUrl, startUrl1, startUrl2, certificate,
				corsequiz, startPage1, startPage2, startPage3, brandLayout,
				layoutId, chapterFile, tocFiles, currentPage, courseDetails,
				jsonObj);
	}
}
