/*
 * Represents one activity assignment mapped from JSON by Gson: constructor fields annotated with
 * `@SerializedName` take the named keys, and the unannotated ones keep their defaults unless set
 * in code. The class fills the GenericAssignment and CustomFieldsAndParams contracts with
 * overriding properties that forward to the activity fields. Reading or writing id, name,
 * description, image or image_size therefore changes the same stored value. Null writes through
 * these nullable properties become empty strings, or "activity" for assignmentType.
 */
package com.garsavo.opmw.containers

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, which Gson can
 * use to build an instance before filling the keys present in the JSON.
 */
data class Activity(
    @field:SerializedName("user_id") var userId: Int = 0,

    @field:SerializedName("id") var activityId: Int = 0,

    @field:SerializedName("activity_name") var activityName: String = "",

    @field:SerializedName("activity_desc") var activityDescription: String = "",

    @field:SerializedName("closure") var activityClosure: String = "",

    @field:SerializedName("due_date") var activityDateDue: String = "",

    @field:SerializedName("duration") var duration: Int = 0,

    @field:SerializedName("duration_secs") var activityDurationInSeconds: Int = 0,

    @field:SerializedName("activity_type") var activityType: String = "",

    @field:SerializedName("upload_file") var activityUploadFile: String = "",

    @field:SerializedName("game_score") var activityGameScore: Int = 0,

    @field:SerializedName("image_size") var activityImageSize: Int = 0,

    @field:SerializedName("image") var activityImage: String = "",

    @field:SerializedName("metatags") var metatags: String = "",

    @field:SerializedName("user_status") var activityStatus: String = "",

    @field:SerializedName("activity_comment") var userActivityComment: String = "",

    @field:SerializedName("updated") var userActivityUpdate: String = "",

    @field:SerializedName("activity_action") var activityAction: String = "",

    @field:SerializedName("can_user_complete") var canUserComplete: Boolean = true,

    var userActivityUploadFileStatus: Int = 0,

    var userActivityUploadFile: String = "",

    var activityLanguage: String = "en",

    var equivalentCompletion: Boolean = false,

    var whiteboardId: Int = 0,

    var whiteboardStatus: String = "",

    override var custom1: String = "",
    override var custom2: String = "",
    override var custom3: String = "",
    override var custom4: String = "",
    override var custom5: String = "",
    override var custom6: String = "",
    override var custom7: String = "",
    override var custom8: String = "",
    override var custom9: String = "",
    override var custom10: String = "",

    var recommended: Boolean = false,

    var recommended_by_id: Int = 0,

    var recommended_by_name: String = "",

    var recommended_date: String = "",

    var assigned_by: String = "",

    var user_rating: Boolean = false,

    var rating: Int = 0,

    var rating_user: Int = 0,

    var likes: Int = 0,

    var user_like: String = "",

    var linked_forum: Int = 0,

    var category_code: Int = 0,

    override var params: MutableMap<String, String> = mutableMapOf(),

    override var equivalencies: MutableList<Equivalency>? = mutableListOf(),

    var comments: MutableList<Comment>? = mutableListOf()

) : GenericAssignment, CustomFieldsAndParams {

    override var id: Int
        get() = activityId
        set(value) {activityId = value}

    // The setter turns null into "", so activityName stays non-null and this getter never actually
    // returns null despite the nullable type.
    override var name: String?
        get() = activityName
        set(value) {activityName = value ?: ""}

    override var description: String?
        get() = activityDescription
        set(value) {activityDescription = value ?: ""}

    override var image: String?
        get() = activityImage
        set(value) {activityImage = value ?: ""}

    override var image_size: Int
        get() = activityImageSize
        set(value) {activityImageSize = value}

    // Backed by mAssignmentType, which is declared in the class body, so it takes no part in the
    // data class equals, hashCode, toString or copy; a copy gets "activity" again.
    override var assignmentType: String?
        get() = mAssignmentType
        set(value) {mAssignmentType = value ?: "activity"}


    // Initializers and init blocks run in textual order, so this default is set before init
    // assigns assignmentType.
    var mAssignmentType: String = "activity"

    // The first five assignments copy each backing field onto itself through the forwarding
    // setters, so they change nothing; only assignmentType is actually set here.
    init {
        id = activityId
        name = activityName
        description = activityDescription
        image_size = activityImageSize
        image = activityImage
        assignmentType = "activity"
    }


    // UPLOAD_SUCCESSFUL, UPLOAD_FAILED and UPLOAD_NOT_ATTEMPTED are Ints, the type of
    // userActivityUploadFileStatus, whose default 0 equals UPLOAD_NOT_ATTEMPTED. TYPE_OPTIONAL and
    // UPLOAD_OPTIONAL are the same string, "Optional", so a value can only be told apart by which
    // field it came from.
    companion object {
        const val TYPE_REQUIRED = "Required"
        const val TYPE_RECOMMENDED = "Recommended"
        const val TYPE_OPTIONAL = "Optional"
        const val UPLOAD_NONE = "None"
        const val UPLOAD_OPTIONAL = "Optional"
        const val UPLOAD_REQUIRED = "Required"
        const val STATUS_COMPLETE = "Completed"
        const val STATUS_NOT_COMPLETE = "Not Completed"
        const val STATUS_PENDING = "Pending"
        const val STATUS_PARTICIPATED = "Participated"
        const val UPLOAD_SUCCESSFUL = 1
        const val UPLOAD_FAILED = -1
        const val UPLOAD_NOT_ATTEMPTED = 0
    }
}
