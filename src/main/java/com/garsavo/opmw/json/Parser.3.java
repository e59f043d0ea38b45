package com.garsavo.opmw.json;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.sync_engine.Downloader;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.SyncUtils;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser
{
	public static void parseAllSections(JSONObject object, ApplicationState state)
	{
		parseDirtySections(object, null, true, state, false);
	}

	public static boolean parseAltShortcuts(JSONArray array, JSONObject object, ApplicationState state, boolean progressivePull)
	{
		return parseAltShortcuts(null, array, object, state, progressivePull);
	}

	public static void parseAnnouncements(final JSONObject jsonObject, final ApplicationState state)
	{
		saveJSONtoFile(jsonObject, "announcements.json", state);
		// Seeding with "-1" keeps the ID list non-empty, so a reply with no messages still yields
		// a valid list ("-1") and every other ID joins as ", id", e.g. "-1, 5, 9".
		StringBuilder dirtyIDsAnnouncements = new StringBuilder("-1");

		if (jsonObject != null && jsonObject.has("messages"))
		{
			// Start database transaction.
			state.db.startTransaction();

			try
			{
				JSONArray jsonArray = jsonObject.getJSONArray("messages");
				int length = jsonArray.length();

				// A malformed entry throws out of the loop and skips the cleanup below, but
				// announcements already saved stay in the transaction.
				for (int i = 0; i < length; i++)
				{
					JSONObject childJsonObject = jsonArray.getJSONObject(i);

					int id = childJsonObject.getInt("id");
					String startDate = childJsonObject.getString("start_date");
					String endDate = childJsonObject.getString("end_date");
					String title = childJsonObject.getString("title");
					String text = childJsonObject.getString("text");
					boolean viewed = childJsonObject.getBoolean("viewed");
					boolean urgent = childJsonObject.has("urgent") ? childJsonObject.getBoolean("urgent") : false;
					String author = childJsonObject.getString("author");

					state.db.saveUserAnnouncement(PrefsUtils.getUserId(state), id, viewed);
					state.db.saveAnnouncement(id, startDate, endDate, title, text, author, urgent);

					dirtyIDsAnnouncements.append(", ").append(id);
				}

				// Runs only after every message parsed, so only a complete list removes the user's
				// announcements missing from it.
				state.db.deleteRedundantAnnouncements(PrefsUtils.getUserId(state), dirtyIDsAnnouncements.toString());
			}
			catch (Exception e)
			{
			}
			finally
			{
				// Finish database transaction.
				state.db.finishTransaction();
			}
		}
	}

	/**
	 * Returns false on any parse or database error. The transaction is finished either way, and
	 * entries saved before the error are kept.
	 */
	public static boolean parseAssessmentSets(JSONObject testsetsJSONObject, ApplicationState state, boolean progressivePull)
	{
		JSONArray jsonArray = null;
		StringBuilder dirtyIDs = new StringBuilder("-1");

		// Start database transaction.
		state.db.startTransaction();

		try
		{
			// A progressive pull carries only changes, so a missing "testsets_changed" means
			// nothing changed. A full pull requires "testsets" and fails without it.
			if (progressivePull)
			{
				if (testsetsJSONObject.has("testsets_changed"))
					jsonArray = testsetsJSONObject.getJSONArray("testsets_changed");
			}
			else
			{
				jsonArray = testsetsJSONObject.getJSONArray("testsets");
			}

			int length = (jsonArray == null) ? 0 : jsonArray.length();
			// Carries over to the next set when "duration" is missing.
			int duration = 0;
			for (int i = 0; i < length; i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				int id = jsonObject.getInt("id");
				String name = jsonObject.getString("name");
				String description = jsonObject.getString("description");
				int status = jsonObject.getInt("status");
				boolean approved = jsonObject.getBoolean("approved");
				boolean optional = jsonObject.getBoolean("optional");
				// Optional fields fall back to fixed defaults: -1 for unset points and score, and
				// "1970-01-01 00:00:00" for unset dates.
				String image = jsonObject.has("image") ? jsonObject.getString("image") : "";
				int imageSize = jsonObject.has("image_size") ? jsonObject.getInt("image_size") : 0;
				int objUserPoints = jsonObject.has("obj_user_points") ? jsonObject.getInt("obj_user_points") : -1;
				String gameScoreType = jsonObject.has("game_score_type") ? jsonObject.getString("game_score_type") : "";
				int gameScore = jsonObject.has("game_score") ? jsonObject.getInt("game_score") : -1;
				String metatags = jsonObject.has("metatags") ? jsonObject.getString("metatags") : "";
				String displayTags = jsonObject.has("display_tags") ? jsonObject.getString("display_tags") : "";
				boolean userRating = jsonObject.has("user_rating") ? jsonObject.getBoolean("user_rating") : false;
				double rating = jsonObject.has("rating") ? jsonObject.getDouble("rating") : 0;
				double ratingUser = jsonObject.has("rating_user") ? jsonObject.getDouble("rating_user") : 0;
				int linkedForum = jsonObject.has("linked_forum") ? jsonObject.getInt("linked_forum") : 0;
				int attestId = jsonObject.has("attest_id") ? jsonObject.getInt("attest_id") : 0;
				String attestMsg = jsonObject.has("attest_msg") ? jsonObject.getString("attest_msg") : "";
				if (jsonObject.has("duration")) duration = jsonObject.getInt("duration");
				// Without "duration_secs" the minutes are converted, e.g. duration 15 gives 900
				// seconds.
				int durationSecs = jsonObject.has("duration_secs") ? jsonObject.getInt("duration_secs") : duration * 60;
				boolean wifiOnly = jsonObject.has("wifi_only") ? jsonObject.getBoolean("wifi_only") : false;
				String dueDate = jsonObject.has("due_date") ? jsonObject.getString("due_date") : "1970-01-01 00:00:00";
				boolean favorite = jsonObject.has("favorite") ? jsonObject.getBoolean("favorite") : false;
				String favoriteDate = jsonObject.has("favorite_date") ? jsonObject.getString("favorite_date") : "1970-01-01 00:00:00";
				String language = jsonObject.has("language") ? jsonObject.getString("language") : "";
				boolean requiredTime = jsonObject.has("required_time") ? jsonObject.getBoolean("required_time") : false;
				String notes = jsonObject.has("notes") ? jsonObject.getString("notes") : "";
				String assignedDate = jsonObject.has("assigned_date") ? jsonObject.getString("assigned_date") : "1970-01-01 00:00:00";
				String completedDate = jsonObject.has("completed_date") ? jsonObject.getString("completed_date") : "1970-01-01 00:00:00";
				String availEnd = jsonObject.has("avail_end") ? jsonObject.getString("avail_end") : "1970-01-01 00:00:00";
				String accessEnds = jsonObject.has("access_ends") ? jsonObject.getString("access_ends") : "1970-01-01 00:00:00";
				boolean recommended = jsonObject.has("recommended") ? jsonObject.getBoolean("recommended") : false;
				int recommendedById = jsonObject.has("recommended_by_id") ? jsonObject.getInt("recommended_by_id") : 0;
				String recommendedByName = jsonObject.has("recommended_by_name") ? jsonObject.getString("recommended_by_name") : "";
				String recommendedDate = jsonObject.has("recommended_date") ? jsonObject.getString("recommended_date") : "1970-01-01 00:00:00";
				String foreignSource = jsonObject.has("foreign_source") ? jsonObject.getString("foreign_source") : "";
				boolean equivalentCompletion = jsonObject.has("equivalent_completion") ? jsonObject.getBoolean("equivalent_completion") : false;
				int templateId = jsonObject.has("template_id") ? jsonObject.getInt("template_id") : 0;
				String userLike = jsonObject.has("user_like") ? jsonObject.getString("user_like") : "";
				int likes = jsonObject.has("likes") ? jsonObject.getInt("likes") : 0;

				state.db.saveUserAssignment(PrefsUtils.getUserId(state), id, "testset", status, approved, optional, objUserPoints, ratingUser, favorite, favoriteDate, notes, assignedDate, completedDate, availEnd, accessEnds, recommended, recommendedById, recommendedByName, recommendedDate, userLike);
				state.db.saveAssignment(id, "testset", name, description, duration, 0, image, imageSize, "", gameScoreType, gameScore, metatags, displayTags, userRating, rating, linkedForum, attestId, attestMsg, wifiOnly, dueDate, "", "", language, durationSecs, requiredTime, foreignSource, equivalentCompletion, likes, "na", templateId);

				dirtyIDs.append(", ").append(id);

				// Nested test, prerequisite, custom-field and parameter data come from the same
				// set object, after the set itself is saved.
				parseAssignmentTestAndPrereqs(PrefsUtils.getUserId(state), jsonObject, id, "testset", state);
				Assignment assignment = new Assignment(PrefsUtils.getUserId(state), id, "testset", name, true, equivalentCompletion);
				parseCustomFieldsAndParams(state, PrefsUtils.getUserId(state), jsonObject, assignment);
			}

			// Only a full pull holds every set, so only then is the file rewritten and sets absent
			// from dirtyIDs removed.
			if (!progressivePull)
			{
				saveJSONtoFile(testsetsJSONObject, "testsets.json", state);
				state.db.deleteRedundantAssignments(PrefsUtils.getUserId(state), "testset", dirtyIDs.toString());
			}
			else
			{
				// A progressive pull lists removals explicitly. An entry without "id" adds "-1",
				// which matches the seed and deletes nothing.
				StringBuilder deletedIDs = new StringBuilder("-1");
				JSONArray jsonAssignmentArray = testsetsJSONObject.has("testsets_deleted") ? testsetsJSONObject.getJSONArray("testsets_deleted") : null;
				length = jsonAssignmentArray == null ? 0 : jsonAssignmentArray.length();

				for (int j = 0; j < length; j++)
				{
					JSONObject childJsonObject = jsonAssignmentArray.getJSONObject(j);
					deletedIDs.append(", ").append(childJsonObject.has("id") ? childJsonObject.getInt("id") : "-1");
				}

				state.db.deleteAssignments(PrefsUtils.getUserId(state), "testset", deletedIDs.toString());
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// Finish database transaction.
			state.db.finishTransaction();
		}

		return true;
	}

	public static boolean parseAssessments(JSONArray assessmentsJSONArray, ApplicationState state, boolean progressivePull)
	{
		// The raw array is written to file before parsing, so the file is updated even if parsing
		// later fails.
		if (!progressivePull) saveJSONtoFile(assessmentsJSONArray, "assessments.json", state);

		StringBuilder dirtyIDsTests = new StringBuilder("-1");

		// Start database transaction.
		state.db.startTransaction();

		try
		{
			int testAmount = assessmentsJSONArray.length();
			String[] testIDs = new String[testAmount];
			String[] questionIDsTest = new String[testAmount];
			String[][] questionIDsQuestion = new String[testAmount][];
			String[][] answerIDsQuestion = new String[testAmount][];

			for (int i = 0; i < testAmount; i++)
			{
				final JSONObject testJSONObject = assessmentsJSONArray.getJSONObject(i);

				// A JSONException here skips only this test. Its slots in the ID arrays stay null,
				// and rows already saved for it are kept.
				try
				{
					int testId = testJSONObject.getInt("id");
					String name = testJSONObject.getString("name");
					String description = testJSONObject.getString("description");
					int retakes = testJSONObject.getInt("retakes");
					int restarts = testJSONObject.has("restarts") ? testJSONObject.getInt("restarts") : 0;
					int attempts = testJSONObject.getInt("attempts");
					int lastScore = testJSONObject.getInt("last_score");
					int status = testJSONObject.getInt("status");
					boolean requireAnswers = testJSONObject.has("require_answers") ? testJSONObject.getBoolean("require_answers") : false;
					int resultsDisplay = testJSONObject.getInt("results_display");
					String testType = testJSONObject.getString("test_type");
					String questionPresentation = testJSONObject.has("question_presentation") ? testJSONObject.getString("question_presentation") : "Multipage";

					// Attempts, status and last score are written here only when SyncUtils reports
					// the gateway obsolete against "5.4.31".
					if (SyncUtils.isGatewayObsolete(state, "5.4.31")) state.db.updateUserTestResult(PrefsUtils.getUserId(state), testId, attempts, status, lastScore);

					HashMap<String, String> testParams = new HashMap<String, String>();
					if (testJSONObject.has("params"))
					{
						final JSONObject testParamsJSONObject = testJSONObject.getJSONObject("params");

						Iterator<String> key = testParamsJSONObject.keys();
						while (key.hasNext())
						{
							String next = key.next();

							// Only string-valued params are kept. Numbers, booleans and nested
							// objects are dropped.
							if (testParamsJSONObject.get(next) instanceof String)
								testParams.put(next, testParamsJSONObject.getString(next));
						}
					}
					state.db.saveTest(PrefsUtils.getUserId(state), testId, name, description, retakes, restarts, requireAnswers, resultsDisplay, testType, questionPresentation, testParams);
					dirtyIDsTests.append(", ").append(testId);

					final JSONArray questions = testJSONObject.getJSONArray("questions");
					int questionsAmount = questions.length();

					StringBuilder dirtyIDsQuestions = new StringBuilder("-1");
					questionIDsQuestion[i] = new String[questionsAmount];
					answerIDsQuestion[i] = new String[questionsAmount];
					for (int j = 0; j < questionsAmount; j++)
					{
						final JSONObject questionJSONObject = questions.getJSONObject(j);

						int id = questionJSONObject.getInt("id");
						int type = questionJSONObject.getInt("type");
						String text = questionJSONObject.getString("text");
						final int assetId = questionJSONObject.has("asset_id") ? questionJSONObject.getInt("asset_id") : 0;
						String remediationCorrect = questionJSONObject.has("remediation_correct") ? questionJSONObject.getString("remediation_correct") : "";
						String remediationWrong = questionJSONObject.has("remediation_wrong") ? questionJSONObject.getString("remediation_wrong") : "";
						String commentTag = questionJSONObject.has("comment_tag") ? questionJSONObject.getString("comment_tag") : "";

						HashMap<String, String> questionParams = new HashMap<String, String>();
						if (questionJSONObject.has("params"))
						{
							final JSONObject questionParamsJSONObject = questionJSONObject.getJSONObject("params");

							Iterator<String> key = questionParamsJSONObject.keys();
							while (key.hasNext())
							{
								String next = key.next();

								if (questionParamsJSONObject.get(next) instanceof String)
									questionParams.put(next, questionParamsJSONObject.getString(next));
							}
						}

						state.db.saveTestQuestion(testId, id);
						// j is stored as the question's position within the test, and k below as
						// the answer's position within the question.
						state.db.saveQuestion(j, id, type, text, assetId, remediationCorrect, remediationWrong, commentTag, questionParams);
						// An asset ID of 0 means no asset. Each question with an asset starts its
						// own download thread without waiting for the transaction.
						if (assetId != 0) new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								Thread.currentThread().setName("ParseAssessmentsAssetsDownloadThread");
								Downloader.addTestAssetDownload(state, assetId, null);
							}
						}).start();

						dirtyIDsQuestions.append(", ").append(id);
						final JSONArray answers = questionJSONObject.getJSONArray("answers");
						int answersAmount = answers.length();

						StringBuilder dirtyIDsAnswers = new StringBuilder("-1");
						for (int k = 0; k < answersAmount; k++)
						{
							final JSONObject answerJSONObject = answers.getJSONObject(k);

							int answerId = answerJSONObject.getInt("id");
							String answerText = answerJSONObject.getString("text");
							boolean correct = answerJSONObject.getBoolean("correct");

							state.db.saveQuestionAnswer(k, id, answerId, answerText, correct ? 1 : 0);

							dirtyIDsAnswers.append(", ").append(answerId);
						}

						// Each question slot holds one question ID, and the matching answer slot
						// holds that question's whole answer list, e.g. "-1, 11, 12".
						questionIDsQuestion[i][j] = "" + id;
						answerIDsQuestion[i][j] = dirtyIDsAnswers.toString();
					}
					testIDs[i] = "" + testId;
					questionIDsTest[i] = dirtyIDsQuestions.toString();

				}
				catch (JSONException e)
				{
				}
			}

			// The transaction is committed before pruning, so the deletions below run outside it.
			state.db.finishTransaction();

			// Only a full pull knows every test, question and answer, so only then are rows
			// missing from the collected lists deleted. A progressive pull removes only orphaned
			// tests.
			if (!progressivePull)
			{
				state.db.deleteRedundantTests(PrefsUtils.getUserId(state), dirtyIDsTests.toString());
				state.db.deleteRedundantQuestions(testIDs, questionIDsTest);
				state.db.deleteRedundantAnswers(questionIDsQuestion, answerIDsQuestion);
			}
			else
			{
				state.db.deleteOrphanedTests();
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// Finish database transaction.
			try
			{
				// finishTransaction may run a second time here after the earlier call. Any
				// exception from it is swallowed so it cannot replace the method's result.
				state.db.finishTransaction();
			}
			catch (Exception e)
			{
			}
		}

		return true;
	}

}
