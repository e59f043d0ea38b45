/*
 * Builds an Assignment that describes a set of tests. Its constructor forwards the caller's
 * arguments to the parent and fills the remaining slots with fixed values. The type is the literal
 * "testset", several string slots get empty text, one int slot gets 0 and a late string slot gets
 * "na". The template id is not part of the parent call and is applied through a setter once
 * construction finishes.
 */
package com.garsavo.opmw.containers;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class AssessmentSet extends Assignment {

    /**
     * Many adjacent parameters share a type, such as rating and userRating, the dates and the
     * strings, so a misordered call still compiles.
     */
    public AssessmentSet(int localUserId,
                         int id,
                         String name,
                         String description,
                         int duration,
                         int status,
                         boolean approved,
                         boolean optional,
                         String image,
                         int image_size,
                         int points,
                         String gameScoreType,
                         String metatags,
                         String displayTags,
                         boolean allowRating,
                         double rating,
                         double userRating,
                         int linkedForumId,
                         int attestId,
                         String attestMsg,
                         boolean wifionly,
                         String due_date,
                         boolean favorite,
                         String favoriteDate,
                         String language,
                         int durationSeconds,
                         boolean requiredTime,
                         String notes,
                         ArrayList<Integer> tests,
                         ArrayList<TestInfo> test_info,
                         String assigned_date,
                         String completed_date,
                         String avail_end,
                         String access_ends,
                         boolean recommended,
                         int recommended_by_id,
                         String recommended_by_name,
                         String recommended_date,
                         String foreign_source,
                         boolean equivalentCompletion,
                         String userLike,
                         int likes,
                         int templateId,
                         JsonObject ext_survey) {

        // Arguments are passed by position in the parent's order, with the fixed values placed
        // between them. Adding, removing or moving one value shifts every later argument into the
        // wrong slot, and same-typed neighbours hide the mistake from the compiler.
        super(localUserId, id, name, description, duration, status, approved, "testset", optional, "", 0,
                image, image_size, points, gameScoreType, metatags, displayTags, allowRating,
                rating, userRating, linkedForumId, attestId, attestMsg, wifionly, due_date, "", "",
                favorite, favoriteDate, language, durationSeconds,
                requiredTime, notes, tests, test_info, assigned_date, completed_date, avail_end, access_ends,
                recommended, recommended_by_id, recommended_by_name, recommended_date, foreign_source, equivalentCompletion, userLike, "", "", likes,
                "na", ext_survey);
        // This must come after super because Java requires the parent constructor to run first.
        // The parent never receives templateId, so this setter is the only place it is stored.
        this.setTemplateId(templateId);
    }
}
