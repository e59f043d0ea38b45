/*
 * Holds one skill profile as the skillprofile kind of GenericAssignment, plus the
 * CustomFieldsAndParams it carries. Most fields use snake_case names that double as their JSON
 * keys, and two use annotations. The constructor copies its arguments and guarantees that the
 * assignment id and assignment type lists are non-null. The index helpers and getNumOfAssignments
 * read those lists without further checks. Custom slots 1 to 5 are stored, while slots 6 to 10
 * always read as empty strings and ignore writes. The nested SPItem describes a profile item and
 * can hold child items of the same type.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.NotImplementedError;

public class SkillProfile implements GenericAssignment, CustomFieldsAndParams {
    private int id;
    private String name;
    /**
     * Unlike its neighbours, this field is package-private, as are the four date strings below.
     * Other classes in this package can therefore read and write them without the accessors.
     */
    String type;
    private String description;
    private boolean in_order;
    private boolean show_prompts;
    private int skills_required;
    private int status;
    private String image;
    private int image_size;
    private String game_score_type;
    private int game_score;
    private String metatags;
    /**
     * Read by position through getAssignmentIdByIndex, while getNumOfAssignments reports its size.
     * The constructor turns a null argument into an empty list.
     */
    private ArrayList<Integer> assignmentIds;
    /**
     * Read by position through getAssignmentTypeByIndex. Nothing here keeps its length equal to
     * that of assignmentIds.
     */
    private ArrayList<String> assignmentTypes;
    private boolean favorite;
    private String favorite_date;
    private boolean recommended;
    private int recommended_by_id;
    private String recommended_by_name;
    private String recommended_date;
    private int reinforced_by_id;
    private String reinforced_by;
    private String reinforced_date;
    private String display_tags;
    private String language;
    private int percent_complete;
    private boolean optional;
    /**
     * The JSON key is equivalent_completion, while the Java side uses the camelCase name.
     */
    @SerializedName("equivalent_completion")
    private boolean equivalentCompletion;
    /**
     * Dates are kept as unparsed strings, and no format is checked here.
     */
    String due_date;
    String assigned_date;
    String term_date;
    String completed_date;
    @SerializedName("has_progressboard")
    private boolean hasProgressboard;

    /**
     * The constructor does not set this field, so it stays null until setAssignments is called.
     */
    private ArrayList<Assignment> assignments;
    /**
     * This field is also not set by the constructor and stays null until setItems. Each element
     * may carry its own nested items.
     */
    private ArrayList<SkillProfile.SPItem> items;
    /**
     * Defaults to "skillprofile" for every instance made through the constructor. Only
     * setAssignmentType changes it.
     */
    private String assignmentType = "skillprofile";
    /**
     * Starts as an empty map, so getParams returns a usable map until setParams replaces it.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Custom slots 1 to 5 start null and keep whatever their setters store. Slots 6 to 10 have no
     * fields.
     */
    private String custom1 = null;
    private String custom2 = null;
    private String custom3 = null;
    private String custom4 = null;
    private String custom5 = null;
    /**
     * Stays null until setEquivalencies is called, because the constructor does not take it.
     */
    private List<Equivalency> equivalencies;

    /**
     * Copies every argument into its field. The only adjustment is replacing null assignment lists
     * with empty ones; assignments, items, equivalencies, params and custom slots keep their
     * initial values.
     */
    public SkillProfile(int id, String name, String type, String description, boolean in_order,
                        boolean show_prompts, int skills_required, int status, String image, int image_size,
                        String game_score_type, int game_score, String metatags, ArrayList<Integer> assignmentIds,
                        ArrayList<String> assignmentTypes, boolean favorite, String favorite_date,
                        boolean recommended, int recommended_by_id, String recommended_by_name,
                        String recommended_date, int reinforced_by_id, String reinforced_by,
                        String reinforced_date, String display_tags, String language, int percent_complete,
                        boolean optional, boolean equivalentCompletion, String due_date, String assigned_date,
                        String term_date, String completed_date, boolean hasProgressboard) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.description = description;
        this.in_order = in_order;
        this.show_prompts = show_prompts;
        this.skills_required = skills_required;
        this.status = status;
        this.image = image;
        this.image_size = image_size;
        this.game_score_type = game_score_type;
        this.game_score = game_score;
        this.metatags = metatags;
        this.assignmentIds = assignmentIds;
        this.assignmentTypes = assignmentTypes;
        this.favorite = favorite;
        this.favorite_date = favorite_date;
        this.recommended = recommended;
        this.recommended_by_id = recommended_by_id;
        this.recommended_by_name = recommended_by_name;
        this.recommended_date = recommended_date;
        this.reinforced_by_id = reinforced_by_id;
        this.reinforced_by = reinforced_by;
        this.reinforced_date = reinforced_date;
        this.display_tags = display_tags;
        this.language = language;
        this.percent_complete = percent_complete;
        this.optional = optional;
        this.equivalentCompletion = equivalentCompletion;
        this.due_date = due_date;
        this.assigned_date = assigned_date;
        this.term_date = term_date;
        this.completed_date = completed_date;
        this.hasProgressboard = hasProgressboard;


        // The guards run only here, and getNumOfAssignments and the index lookups dereference both
        // lists directly. Without them, a profile built with null lists would throw on its first
        // size query.
        if (this.assignmentIds == null) {
            this.assignmentIds = new ArrayList<Integer>();
        }

        if (this.assignmentTypes == null) {
            this.assignmentTypes = new ArrayList<String>();
        }

    }

    public String getAssigned_date() {
        return assigned_date;
    }

    /**
     * Returns -1 for an index outside the list. For example, with ids [7, 9], index 1 gives 9
     * while index 2 or -1 gives -1. A stored id of -1 cannot be told apart from a miss.
     */
    public int getAssignmentIdByIndex(int index) {
        if (index >= 0 && index < assignmentIds.size()) {
            return assignmentIds.get(index);
        } else {
            return -1;
        }
    }

    /**
     * Returns the live list, so a caller's additions or removals change what the index helpers and
     * getNumOfAssignments see.
     */
    public ArrayList<Integer> getAssignmentIds() {
        return assignmentIds;
    }

    public String getAssignmentType() {
        return assignmentType;
    }

    /**
     * Returns null for an index outside assignmentTypes, checked against that list's own size
     * rather than assignmentIds.
     */
    public String getAssignmentTypeByIndex(int index) {
        if (index >= 0 && index < assignmentTypes.size()) {
            return assignmentTypes.get(index);
        } else {
            return null;
        }
    }

    public ArrayList<String> getAssignmentTypes() {
        return assignmentTypes;
    }

    public ArrayList<Assignment> getAssignments() {
        return assignments;
    }

    public String getCompleted_date() {
        return completed_date;
    }

    /**
     * Slots 1 to 5 return the stored value, which is null if never set.
     */
    @Override
    public String getCustom1() {
        return custom1;
    }

    /**
     * Always returns an empty string whatever was passed to setCustom10. Callers can therefore
     * tell an unsupported slot (returns "") from an unset supported slot (returns null).
     */
    @Override
    public String getCustom10() {
        return "";
    }

    @Override
    public String getCustom2() {
        return custom2;
    }

    @Override
    public String getCustom3() {
        return custom3;
    }

    @Override
    public String getCustom4() {
        return custom4;
    }

    @Override
    public String getCustom5() {
        return custom5;
    }

    @Override
    public String getCustom6() {
        return "";
    }

    @Override
    public String getCustom7() {
        return "";
    }

    @Override
    public String getCustom8() {
        return "";
    }

    @Override
    public String getCustom9() {
        return "";
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayTags() {
        return display_tags;
    }

    public String getDue_date() {
        return due_date;
    }

    /**
     * Returns null until setEquivalencies has been called.
     */
    @Override
    public List<Equivalency> getEquivalencies() {
        return equivalencies;
    }

    public String getFavoriteDate() {
        return favorite_date;
    }

    public int getGameScore() {
        return game_score;
    }

    public String getGameScoreType() {
        return game_score_type;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getImage_size() {
        return image_size;
    }

    /**
     * Returns null until setItems has been called.
     */
    public ArrayList<SPItem> getItems() {
        return items;
    }

    public String getLanguage() {
        return language;
    }

    public String getMetatags() {
        return metatags;
    }

    public String getName() {
        return name;
    }

    /**
     * The count comes only from assignmentIds. It can differ from the sizes of assignmentTypes and
     * assignments.
     */
    public int getNumOfAssignments() {
        return assignmentIds.size();
    }

    /**
     * Returns the live map, so entries a caller puts in are kept on this profile.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public int getPercentComplete() {
        return percent_complete;
    }

    public int getRecommendedById() {
        return recommended_by_id;
    }

    public String getRecommendedByName() {
        return recommended_by_name;
    }

    public String getRecommendedDate() {
        return recommended_date;
    }

    public String getReinforcedBy() {
        return reinforced_by;
    }

    public int getReinforcedById() {
        return reinforced_by_id;
    }

    public String getReinforcedDate() {
        return reinforced_date;
    }

    public int getSkillsRequired() {
        return skills_required;
    }

    public int getStatus() {
        return status;
    }

    public String getTerm_date() {
        return term_date;
    }

    public String getType() {
        return type;
    }

    public boolean isEquivalentCompletion() {
        return equivalentCompletion;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isHasProgressboard() {
        return hasProgressboard;
    }

    public boolean isInOrder() {
        return in_order;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public boolean isShowPrompts() {
        return show_prompts;
    }

    public void setAssigned_date(String assigned_date) {
        this.assigned_date = assigned_date;
    }

    /**
     * Stores the list as given, without the constructor's null replacement. A null here makes
     * getNumOfAssignments and getAssignmentIdByIndex throw NullPointerException, so pass an empty
     * list instead.
     */
    public void setAssignmentIds(ArrayList<Integer> assignmentIds) {
        this.assignmentIds = assignmentIds;
    }

    public void setAssignmentType(String assignmentType) {
        this.assignmentType = assignmentType;
    }

    /**
     * As with setAssignmentIds, a null here is kept. getAssignmentTypeByIndex would then throw
     * rather than return null.
     */
    public void setAssignmentTypes(ArrayList<String> assignmentTypes) {
        this.assignmentTypes = assignmentTypes;
    }

    public void setAssignments(ArrayList<Assignment> assignments) {
        this.assignments = assignments;
    }

    public void setCompleted_date(String completed_date) {
        this.completed_date = completed_date;
    }

    @Override
    public void setCustom1(String s) {
        custom1 = s;
    }

    /**
     * Discards its argument, so setCustom10 followed by getCustom10 still gives "". Slots 6 to 9
     * behave the same way.
     */
    @Override
    public void setCustom10(String s) {

    }

    @Override
    public void setCustom2(String s) {
        custom2 = s;
    }

    @Override
    public void setCustom3(String s) {
        custom3 = s;
    }

    @Override
    public void setCustom4(String s) {
        custom4 = s;
    }

    @Override
    public void setCustom5(String s) {
        custom5 = s;
    }

    @Override
    public void setCustom6(String s) {

    }

    @Override
    public void setCustom7(String s) {

    }

    @Override
    public void setCustom8(String s) {

    }

    @Override
    public void setCustom9(String s) {

    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes the snake_case field display_tags, which getDisplayTags reads.
     */
    public void setDisplayTags(String displayTags) {
        this.display_tags = displayTags;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    @Override
    public void setEquivalencies(List<Equivalency> equivalencies) {
        this.equivalencies = equivalencies;
    }

    public void setEquivalentCompletion(boolean equivalentCompletion) {
        this.equivalentCompletion = equivalentCompletion;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setFavoriteDate(String favorite_date) {
        this.favorite_date = favorite_date;
    }

    public void setGameScore(int game_score) {
        this.game_score = game_score;
    }

    public void setGameScoreType(String game_score_type) {
        this.game_score_type = game_score_type;
    }

    public void setHasProgressboard(boolean hasProgressboard) {
        this.hasProgressboard = hasProgressboard;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImage_size(int image_size) {
        this.image_size = image_size;
    }

    public void setInOrder(boolean in_order) {
        this.in_order = in_order;
    }

    public void setItems(ArrayList<SPItem> items) {
        this.items = items;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMetatags(String metatags) {
        this.metatags = metatags;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * Replaces the whole map, and a null argument is stored as null.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setPercentComplete(int percent_complete) {
        this.percent_complete = percent_complete;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public void setRecommendedById(int recommended_by_id) {
        this.recommended_by_id = recommended_by_id;
    }

    public void setRecommendedByName(String recommended_by_name) {
        this.recommended_by_name = recommended_by_name;
    }

    public void setRecommendedDate(String recommended_date) {
        this.recommended_date = recommended_date;
    }

    public void setReinforcedBy(String reinforced_by) {
        this.reinforced_by = reinforced_by;
    }

    public void setReinforcedById(int reinforced_by_id) {
        this.reinforced_by_id = reinforced_by_id;
    }

    public void setReinforcedDate(String reinforced_date) {
        this.reinforced_date = reinforced_date;
    }

    public void setShowPrompts(boolean show_prompts) {
        this.show_prompts = show_prompts;
    }

    public void setSkillsRequired(int skills_required) {
        this.skills_required = skills_required;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTerm_date(String term_date) {
        this.term_date = term_date;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Describes one item inside a profile as an EquivalencyHolder. The type field also serves as
     * the assignment type: getType and getAssignmentType return it, and setType and
     * setAssignmentType both write it. Images are not supported, so getImage returns null,
     * getImage_size returns 0, and both image setters throw NotImplementedError.
     * NotImplementedError is an Error, so catch (Exception) does not stop it.
     */
    public static class SPItem implements EquivalencyHolder {
        private int id;
        private String type;
        private int sequence;
        private boolean mobile;
        private String name;
        private String description;
        private int status;
        @SerializedName("equivalent_completion")
        private boolean equivalentCompletion;
        private List<Equivalency> equivalencies;
        /**
         * Child items of the same type allow a tree of any depth. The field stays null unless
         * setItems is called.
         */
        private ArrayList<SkillProfile.SPItem> items ;

        /**
         * Leaves equivalencies and items null, since neither is a constructor argument.
         */
        public SPItem(int id, String type, int sequence, boolean mobile, String name, String description, int status,
                      boolean equivalentCompletion) {
            this.id = id;
            this.type = type;
            this.sequence = sequence;
            this.mobile = mobile;
            this.name = name;
            this.description = description;
            this.status = status;
            this.equivalentCompletion = equivalentCompletion;
          }

        /**
         * Returns the same type field as getType.
         */
        @Override
        public String getAssignmentType() {
            return type;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public List<Equivalency> getEquivalencies() {
            return equivalencies;
        }

        @Override
        public int getId() {
            return  id;
        }

        /**
         * Items carry no image. Callers get null here rather than an exception, unlike the image
         * setters below.
         */
        @Override
        public String getImage() {
            return null;
        }

        @Override
        public int getImage_size() {
            return 0;
        }

        public ArrayList<SkillProfile.SPItem> getItems() {
            return items;
        }

        @Override
        public String getName() {
          return name;
        }

        public int getSequence() {
            return sequence;
        }

        public int getStatus() {
            return status;
        }

        public String getType() {
            return type;
        }

        public boolean isEquivalentCompletion() {
            return equivalentCompletion;
        }

        public boolean isMobile() {
            return mobile;
        }

        @Override
        public void setAssignmentType(String type) {
            this.type = type;
        }

        @Override
        public void setDescription(String description) {
             this.description = description;
        }

        @Override
        public void setEquivalencies(List<Equivalency> equivalencies) {
           this.equivalencies = equivalencies;
        }

        public void setEquivalentCompletion(boolean equivalentCompletion) {
            this.equivalentCompletion = equivalentCompletion;
        }

        @Override
        public void setId(int id) {
              this.id = id;
        }

        /**
         * Throws on every call. Code that copies image data generically onto an EquivalencyHolder
         * must skip SPItem.
         */
        @Override
        public void setImage(String s) {
            throw new NotImplementedError();
        }

        /**
         * Throws on every call, just as setImage does.
         */
        @Override
        public void setImage_size(int i) {
            throw new NotImplementedError();
        }

        public void setItems(ArrayList<SkillProfile.SPItem> items) {
            this.items  = items ;
        }

        public void setMobile(boolean mobile) {
            this.mobile = mobile;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
