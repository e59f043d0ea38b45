package com.garsavo.opmw.json;
import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.Assignment;
import com.garsavo.opmw.containers.Hierarchy;
import com.garsavo.opmw.containers.SkillProfile;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.PrefsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility used to interpret JSON retrieved from the cloud service.  Exposes functions for transferring/saving
 * to the local database as well.
 *
 */
public class Parser {
    public static ArrayList<String> queuedThumbnailNames;

    /*
    The parseHierarchy function reads the hierarchy json file and fills our Hierachy class arraylist.
     */
    public static ArrayList<Hierarchy> parseHierarchy(File raw_json, ApplicationState rec) {
        // The shared thumbnail queue is reset on every hierarchy parse.
        queuedThumbnailNames = new ArrayList<String>();
        ArrayList<Hierarchy> hierachy = new ArrayList<>();

        long start = System.currentTimeMillis();
        try {

            // A missing file yields null, which the JSONObject constructor rejects, so the method
            // returns null.
            String rawJSON = Parser.readStringFromFile(raw_json.getAbsolutePath(), rec, false);

            JSONObject jsonHierachyObj = new JSONObject(rawJSON);
            JSONArray hierachy_nodes = jsonHierachyObj.getJSONArray("nodes");

            // "thumbnail_zip" is required. The zip is fetched only when a hash is also present.
            boolean hasZipThumbnails = jsonHierachyObj.getBoolean("thumbnail_zip");
            if(hasZipThumbnails && jsonHierachyObj.has("thumbnail_hash")){
                String thumbnail_hash = jsonHierachyObj.getString("thumbnail_hash");
                downloadHierarchyZip(rec, thumbnail_hash);
            }

            for (int i = 0; i < hierachy_nodes.length(); i++) {

                JSONObject cur_hierarchy = hierachy_nodes.getJSONObject(i);
                Hierarchy node_hierarchy = rec.gson.fromJson(cur_hierarchy.toString(), Hierarchy.class);

                hierachy.add(node_hierarchy);

                //Parse the children of the current node
                parseHierarchyChildren(node_hierarchy, rec, true);
            }
        } catch (Exception ex) {
            // Any failure returns null rather than the nodes parsed so far.
            return null;
        }
        return hierachy;
    }

    public static boolean parseEvents(JSONArray raw_json, ApplicationState rec, boolean replaceall){
        return false;
    }

    /*
    The parseSkillProfiles function parses skill profiles and all of their items for a user and saves them.
    With changes_only set, the changed and deleted skill profiles are taken from metaInfo.
     */
    public static SkillProfileState parseSkillProfiles(JSONArray raw_json, JSONObject metaInfo, ApplicationState rec, boolean changes_only, SkillProfileState state, boolean checkDB) {
        ArrayList<String> skillProfileIdsArray = state != null ? state.skillProfileIdsArray : new ArrayList<String>();
        ArrayList<String> usedUserAssignmentConditionArray = state != null ? state.usedUserAssignmentConditionArray : new ArrayList<String>();
        // Starting the list at "-1" keeps it a valid non-empty list for the delete query even when
        // no profile arrives. For example, profiles 12 and 40 give "-1, 12, 40". The cast picks
        // the CharSequence constructor, so a passed-in builder is copied rather than shared.
        StringBuilder assignment_ids = new StringBuilder(state != null ? (CharSequence) state.assignmentIds : "-1");

        // The transaction is always closed in the finally block. Nested calls open their own
        // inside the parent's.
        rec.db.startTransaction();
        try {

            // With changes_only set but no metaInfo, the full raw_json is parsed instead.
            JSONArray jsonArray = changes_only && metaInfo != null ?
                    (metaInfo.has("skillprofiles_changed") ? metaInfo.getJSONArray("skillprofiles_changed") : null) :
                    raw_json;

            if (jsonArray != null) {
                int count = jsonArray.length();

                // a profile without a type keeps the type of the previous one
                String cur_type = "skillprofile";
                for (int i = 0; i < count; i++) {

                    JSONObject jo = jsonArray.getJSONObject(i);
                    int cur_id = jo.getInt("id");
                    String cur_title = jo.getString("name");
                    if (jo.has("type")) {
                        cur_type = jo.getString("type");
                    }
                    // "id", "name" and "description" are required, and a missing one aborts the
                    // whole parse. The fields below fall back to defaults when absent.
                    String cur_description = jo.getString("description");
                    boolean cur_in_order = jo.has("in_order") ? jo.getBoolean("in_order") : true;
                    boolean cur_show_prompts = jo.has("show_prompts") ? jo.getBoolean("show_prompts") : true;
                    int cur_skills_required = jo.has("skills_required") ? jo.getInt("skills_required") : 0;
                    int cur_status = jo.has("status") ? jo.getInt("status") : 0;
                    String cur_image = jo.has("image") ? jo.getString("image") : "";
                    int cur_image_size = jo.has("image_size") ? jo.getInt("image_size") : 0;
                    String cur_game_score_type = jo.has("game_score_type") ? jo.getString("game_score_type") : "";
                    int cur_game_score = jo.has("game_score") ? jo.getInt("game_score") : 0;
                    String cur_metatags = jo.has("metatags") ? jo.getString("metatags") : "";
                    boolean cur_favorite = jo.has("favorite") ? jo.getBoolean("favorite") : false;
                    String cur_favorite_date = jo.has("favorite_date") ? jo.getString("favorite_date") : "";
                    boolean cur_recommended = jo.has("recommended") ? jo.getBoolean("recommended") : false;
                    int cur_recommended_by_id = jo.has("recommended_by_id") ? jo.getInt("recommended_by_id") : 0;
                    String cur_recommended_by_name = jo.has("recommended_by_name") ? jo.getString("recommended_by_name") : "";
                    String cur_recommended_date = jo.has("recommended_date") ? jo.getString("recommended_date") : "";
                    int cur_reinforced_by_id = jo.has("reinforced_by_id") ? jo.getInt("reinforced_by_id") : 0;
                    String cur_reinforced_by = jo.has("reinforced_by") ? jo.getString("reinforced_by") : "";
                    String cur_reinforced_date = jo.has("reinforced_date") ? jo.getString("reinforced_date") : "";
                    String cur_display_tags = jo.has("display_tags") ? jo.getString("display_tags") : "";
                    String cur_language = jo.has("language") ? jo.getString("language") : "";
                    int cur_percent_complete = jo.has("percent_complete") ? jo.getInt("percent_complete") : 0;
                    boolean cur_has_progressboard = jo.has("has_progressboard") ? jo.getBoolean("has_progressboard") : false;
                    boolean cur_optional = jo.has("optional") ? jo.getBoolean("optional") : false;
                    boolean cur_equiv_completion = jo.has("equivalent_completion") ? jo.getBoolean("equivalent_completion") : false;

                    String cur_due_date = jo.has("due_date") ? jo.getString("due_date") : "";
                    String cur_assigned_date = jo.has("assigned_date") ? jo.getString("assigned_date") : "";
                    String cur_term_date = jo.has("term_date") ? jo.getString("term_date") : "";
                    String cur_completed_date = jo.has("completed_date") ? jo.getString("completed_date") : "";

                    assignment_ids.append(", ").append(cur_id);

                    // The per-user row is written only by the outermost call.
                    if (state == null)
                        rec.db.saveUserSkillProfile(PrefsUtils.getUserId(rec), cur_id, 
                                cur_status, cur_favorite, cur_favorite_date, 
                                cur_recommended, cur_recommended_by_id,
                                cur_recommended_by_name, cur_recommended_date, cur_reinforced_by_id, 
                                cur_reinforced_by, cur_reinforced_date, cur_percent_complete, cur_optional, cur_equiv_completion,
                                cur_due_date, cur_assigned_date, cur_term_date, cur_completed_date);

                    //Values already stored for the user's skill profile override the parsed ones
                    SkillProfile skillProfile = checkDB ? rec.db.getUserSkillProfile(PrefsUtils.getUserId(rec), cur_id) : null;
                    if (skillProfile != null) {
                        cur_in_order = skillProfile.isInOrder();
                        cur_show_prompts = skillProfile.isShowPrompts();
                        cur_skills_required = skillProfile.getSkillsRequired();
                        cur_image = skillProfile.getImage();
                        cur_image_size = skillProfile.getImage_size();
                        cur_game_score_type = skillProfile.getGameScoreType();
                        cur_game_score = skillProfile.getGameScore();
                        cur_metatags = skillProfile.getMetatags();
                        cur_display_tags = skillProfile.getDisplayTags();
                        cur_language = skillProfile.getLanguage();
                        cur_has_progressboard = skillProfile.isHasProgressboard();
                    }

                    rec.db.saveSkillProfile(cur_id, cur_title,
                            cur_type, cur_description,
                            cur_in_order, cur_show_prompts, cur_skills_required,
                            cur_image, cur_image_size, cur_game_score_type,
                            cur_game_score, cur_metatags, cur_display_tags,
                            cur_language, cur_has_progressboard);

                    Assignment skillprofile = new Assignment(PrefsUtils.getUserId(rec), cur_id, "skillprofile", cur_title, true, cur_equiv_completion);
                    parseCustomFieldsAndParams(rec, PrefsUtils.getUserId(rec), jo, skillprofile);
                    parseEquivalencies(rec, PrefsUtils.getUserId(rec), jo, skillprofile);

                    // The base term is always true, so the AND chain stays valid with no items. A
                    // course with id 5 adds ' AND (assign_id != 5 OR assign_type != "course")'.
                    StringBuilder usedUserAssignmentCondition = new StringBuilder("(assign_id != -1 OR assign_type != \"\")");

                    JSONArray items = jo.getJSONArray("items");
                    int itemCount = items.length();
                    for (int ii = 0; ii < itemCount; ii++) {

                        JSONObject item = items.getJSONObject(ii);
                        String sp_item_type = item.getString("type");
                        int sp_item_id = item.getInt("id");
                        // The optional flag is read from the "mobile" key and defaults to true.
                        boolean sp_item_optional = item.has("mobile") ? item.getBoolean("mobile") : true;

                        String sp_item_name = item.has("name") ? item.getString("name") : "";
                        // Without "sequence", the position in the items array is the order.
                        int sp_item_order = item.has("sequence") ? item.getInt("sequence") : ii;
                        String sp_item_description = item.has("description") ? item.getString("description") : "";
                        Assignment checkCompletion = rec.db.getUserAssignment(PrefsUtils.getUserId(rec), sp_item_id, sp_item_type);
                        // The status comes from "sco_status" when present. Otherwise it comes from
                        // the stored assignment, but only if its type is supported, and it falls
                        // back to 6 after that.
                        int sp_item_status = item.has("sco_status") ? item.getInt("sco_status") :
                                checkCompletion != null && checkCompletion.isTypeSupported() ?
                                        checkCompletion.getStatus() : 6;

                        boolean sp_item_equiv_completion = item.has("equivalent_completion") ? item.getBoolean("equivalent_completion") : false;

                        if (sp_item_type.equals("nugget")) {
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, "nugget");
                        } else if (sp_item_type.equals("course")) {
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, "course");
                        } else if (sp_item_type.equals("scorm")) {
                            sp_item_type = "scorm";
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, sp_item_type);
                        } else if (sp_item_type.equals("testset")) {
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, "testset");
                        } else if (sp_item_type.equals("activity")) {
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion,  "activity");
                        } else if (sp_item_type.trim().equalsIgnoreCase("skillprofile")) {
                            // This appends the parent's id, not sp_item_id. The child's own id is
                            // appended at the top of the loop inside the recursive call.
                            assignment_ids.append(", ").append(cur_id);
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, "skillprofile");

                            // nested skill profiles are parsed recursively, sharing the collected ids and conditions
                            JSONArray jsonArray2 = new JSONArray();
                            // The item is parsed like a top-level profile, so it must carry "id",
                            // "name", "description" and "items", or the whole parse fails.
                            jsonArray2.put(item);
                            // The nested call passes a non-null state, so the user row at the top
                            // of the loop is skipped for the child. checkDB is also forced true,
                            // so stored values override parsed ones for nested profiles.
                            SkillProfileState childState = parseSkillProfiles(jsonArray2, null, rec,
                                    false, new SkillProfileState(assignment_ids, skillProfileIdsArray, usedUserAssignmentConditionArray), true);
                            // The child appended into its own copy of the builder, so the parent
                            // has to take the returned one or lose the nested ids. A failed child
                            // returns null, so this line throws and the whole call returns null.
                            assignment_ids = childState.assignmentIds;
                            skillProfileIdsArray = childState.skillProfileIdsArray;
                            usedUserAssignmentConditionArray = childState.usedUserAssignmentConditionArray;
                        } else {
                            // Only the exact lowercase names above match their branches. Any other
                            // type, including a differently cased known one, is stored trimmed and
                            // lowercased.
                            String type = sp_item_type.trim().toLowerCase();
                            rec.db.saveSkillProfileAssignment(cur_id, sp_item_id, sp_item_optional, sp_item_name, sp_item_description,
                                    sp_item_status, sp_item_order, sp_item_equiv_completion, type);
                        }
                        SkillProfile.SPItem sp_item = new SkillProfile.SPItem(sp_item_id, sp_item_type.trim().toLowerCase(),
                                sp_item_order, sp_item_optional, sp_item_name, sp_item_description, sp_item_status, sp_item_equiv_completion);

                        parseEquivalencies(rec, PrefsUtils.getUserId(rec), item, sp_item);

                        // Double quotes in the type are doubled so they stay inside the quoted
                        // literal.
                        usedUserAssignmentCondition.append(" AND (assign_id != ").append(sp_item_id).append(" OR assign_type != \"").append(sp_item_type.toLowerCase().replace("\"", "\"\"")).append("\")");
                    }

                    // The two lists grow in step, so entry n of each belongs to the same profile.
                    skillProfileIdsArray.add("" + cur_id);
                    usedUserAssignmentConditionArray.add(usedUserAssignmentCondition.toString());
                }


                // A full sync caches the list and prunes everything not collected above. A
                // changes-only sync never prunes here.
                if (!changes_only) {
                    saveJSONtoFile(jsonArray, "skillprofiles.json", rec);
                    // now, delete skill profiles and profile assignments that are no longer listed
                    int userId = PrefsUtils.getUserId(rec);
                    String assignmentIds = assignment_ids.toString();
                    rec.db.deleteRedundantSkillProfiles(userId, assignmentIds);

                    rec.db.deleteRedundantSkillProfileAssignments(userId, skillProfileIdsArray.toArray(new String[]{}), usedUserAssignmentConditionArray.toArray(new String[]{}));
                }
            }

            if (changes_only) {
                // With changes_only set, metaInfo must be non-null here or the call fails and
                // returns null.
                JSONArray deleted = metaInfo.has("skillprofiles_deleted") ? metaInfo.getJSONArray("skillprofiles_deleted") : null;

                // In changes-only mode the builder is replaced by the deleted ids, so the returned
                // state carries those instead of the parsed ones.
                assignment_ids = new StringBuilder("-1");
                int deletedAmt = deleted != null ? deleted.length() : 0;
                for (int dd = 0; dd < deletedAmt; dd++) {
                    JSONObject deletedLearningObject = deleted.getJSONObject(dd);
                    // An entry without an id contributes -1, the same value as the base entry.
                    assignment_ids.append(", ").append(deletedLearningObject.has("id") ? deletedLearningObject.getInt("id") : -1);
                }
                rec.db.deleteSkillProfiles(PrefsUtils.getUserId(rec), assignment_ids.toString());
                if (skillProfileIdsArray != null && usedUserAssignmentConditionArray != null)
                    rec.db.deleteRedundantSkillProfileAssignments(PrefsUtils.getUserId(rec), skillProfileIdsArray.toArray(new String[]{}), usedUserAssignmentConditionArray.toArray(new String[]{}));
            }

            return new SkillProfileState(assignment_ids, skillProfileIdsArray, usedUserAssignmentConditionArray);
        } catch (Exception e) {
            return null;
        } finally {

            rec.db.finishTransaction();
        }
    }

    //Reads a file and returns its decrypted content; null if the file does not exist, empty on failure.
    public static String readStringFromFile(String path_base_name, ApplicationState rec, boolean in_secure_directory) {
        String retval = "";
        try {

            File externalFile;
            //the path_base_name is relative to the secure directory
            if (in_secure_directory) {
                externalFile = new File(com.garsavo.opmw.constants.Path.SECURE_DIRECTORY
                        + "/" + path_base_name);
            }
            else {
                externalFile = new File(path_base_name);
            }
            // A missing file returns null, while a read or decrypt failure returns the empty
            // string.
            if (!externalFile.exists())
                return null;

            retval = rec.obfuscator.decryptFromFile(externalFile);

        } catch (Exception e) {
        }
        return retval;
    }

    /*
    The saveJSONtoFile function saves the json data encrypted under the secure directory with path_basename as name.
     */
    public static void saveJSONtoFile(JSONArray data, String path_basename, ApplicationState rec) {
        String data_string = data.toString();
        saveJSONtoFile(data_string, path_basename, rec, true);
    }

    /*
    The saveJSONtoFile function saves the json data encrypted under the secure directory with path_basename as name.
     */
    public static void saveJSONtoFile(String json_data_string, String path_basename, ApplicationState rec) {
        saveJSONtoFile(json_data_string, path_basename, rec, true);
    }

    /*
    The saveJSONtoFile function saves the data encrypted, either under the secure directory
    with path_basename as name or at path_basename itself.
     */
    public static void saveJSONtoFile(String data, String path_basename, ApplicationState rec, boolean inSecureDirectory) {
        try {
            if (inSecureDirectory) {
                FileUtils.ensureDirectory(com.garsavo.opmw.constants.Path.SECURE_DIRECTORY);
                // path_basename is appended directly to SECURE_DIRECTORY, with no separator added.
                new File(Path.SECURE_DIRECTORY + path_basename).createNewFile();
            } else {
                File tempFile = new File(path_basename);
                // path_basename must name a file inside a directory, since its parent is used
                // here.
                FileUtils.ensureDirectory(tempFile.getParentFile().getAbsolutePath());
                tempFile.createNewFile();
            }
        } catch (IOException ioex) {
        }

        // Encryption is attempted even if creating the file failed above.
        File outFile = inSecureDirectory ? new File(Path.SECURE_DIRECTORY + path_basename) : new File(path_basename);
        rec.obfuscator.encryptToFile(outFile, data.toString());
    }

    /**
     * This carries the ids and delete conditions collected so far between a parent profile and its
     * nested profiles.
     */
    public static class SkillProfileState {

        public StringBuilder assignmentIds;
        public ArrayList<String> skillProfileIdsArray = null;
        public ArrayList<String> usedUserAssignmentConditionArray = null;

        public SkillProfileState(StringBuilder assignmentIds, ArrayList<String> skillProfileIdsArray, ArrayList<String> usedUserAssignmentConditionArray) {
            this.assignmentIds = assignmentIds;
            this.skillProfileIdsArray = skillProfileIdsArray;
            this.usedUserAssignmentConditionArray = usedUserAssignmentConditionArray;
        }
    }
}
