/*
 * Converts the app's own containers (assignments, SCORM courses, hierarchy trees and skill
 * profiles) into the opux.data objects the transport layer sends, and turns hierarchy trees back
 * into app containers. It also has small string helpers for server URLs and dates. Each converter
 * builds a new output list and copies fields one by one, recursing for nested hierarchy nodes and
 * skill profile items. No state is shared between calls except the DBG flag that gates logging,
 * and ApplicationState is used only for preferences and a database lookup of custom fields.
 */
package com.garsavo.opmw.util

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.containers.Assignment
import com.garsavo.opmw.containers.Hierarchy
import com.garsavo.opmw.containers.HierarchyChild
import com.garsavo.opmw.containers.HierarchyItem
import com.garsavo.opmw.containers.ScormCourse
import com.garsavo.opmw.containers.SkillProfile

import java.text.SimpleDateFormat
import java.util.Date

import opux.data.Assignments
import opux.data.Course
import opux.data.Note
import opux.data.Nugget
import opux.data.SkillProfileItem
import opux.data.TestSet
import opux.data.hierarchy.HierarchyNode

object Converter {
    /**
     * While this is false, every Logger call in this object is skipped, so caught exceptions and
     * unknown assignment types pass silently.
     */
    private val DBG = false
    val LOG_TAG: String = "Converter"

    /**
     * This is a sneaky method to do a bunch of data transformations
     * to get data from the each individual lessons and otherwise and
     * turn it into data the transport layer knows how to handle
     */
    fun AndroidAssignmentToSocketObject(assignments: List<Assignment>, rec: ApplicationState): List<Assignments> {
        // Items are appended one at a time, so if an exception stops the loop, the caller still
        // gets every item converted before the one that failed.
        val result = ArrayList<Assignments>()
        try {
            //now convert all android data into transport specific data
            for (a in assignments) {
                // This starts as a plain Assignments. If no branch below replaces it, that bare
                // object still gets the common fields and is added to the result. This local
                // shadows the parameter of the same name inside the loop.
                var assignments: Assignments = Assignments()
                // The match is an exact string comparison, so a type spelled with different case
                // falls through to the else branch.
                when (a.assignmentType) {
                    "testset" -> {
                        val set = TestSet()
                        set.language = a.language
                        set.attest_id = a.attestId
                        set.attest_msg = a.attestMsg
                        set.duration = a.duration
                        set.tests.addAll(a.testIds)
                        set.approved = a.isApproved()
                        set.optional = a.isOptional()
                        // Of the date fields, only due_date carries a value. The availability,
                        // assigned, completed and access-end dates are always sent as empty
                        // strings.
                        set.avail_end = ""
                        set.due_date = a.dueDate
                        set.assigned_date = ""
                        set.completed_date = ""
                        set.access_ends = ""
                        set.custom1 = a.custom1
                        set.custom2 = a.custom2
                        set.custom3 = a.custom3
                        set.custom4 = a.custom4
                        set.custom5 = a.custom5

                        assignments = set
                    }
                    "course" -> {
                        val course = Course()
                        // If the item tagged "course" is not a containers.Course, this cast
                        // throws, the catch below ends the whole loop, and no later items are
                        // converted.
                        val assignment = a as com.garsavo.opmw.containers.Course
                        course.language = assignment.language
                        course.attest_id = assignment.attestId
                        course.attest_msg = assignment.attestMsg
                        course.duration = assignment.duration
                        course.duration_secs = assignment.durationSeconds
                        course.course_type = assignment.courseType
                        course.mobile = true
                        course.wifi_only = assignment.isWifionly()
                        course.wap = true
                        course.linked_forum = assignment.linkedForumId
                        // The container's file size is widened to Long for the transport field.
                        course.zip_filesize = assignment.filesize.toLong()
                        course.zip_hash = assignment.hash
                        course.tests.addAll(assignment.testIds)
                        course.mobile_sync = true
                        course.approved = assignment.isApproved()
                        course.optional = assignment.isOptional()
                        course.avail_end = ""
                        course.user_rating = assignment.isRatingAllowed()
                        course.rating = assignment.userRating
                        // rating and rating_user both come from userRating, the second as its Int
                        // conversion. The nugget branch uses a.rating for rating instead.
                        course.rating_user = assignment.userRating.toInt()
                        // Each prerequisite is copied into a new transport Prerequisite with only
                        // its id, name and type, and a null list adds none.
                        if (assignment.prerequisites != null) {
                            for (prerequisite in assignment.prerequisites!!) {
                                val newPre: opux.data.Prerequisite
                                newPre = opux.data.Prerequisite()
                                newPre.item_id = prerequisite.item_id
                                newPre.item_name = prerequisite.item_name
                                newPre.item_type = prerequisite.item_type
                                course.prerequisites.add(newPre)
                            }
                        }
                        course.xapi_launch_url = assignment.xapiLaunchUrl
                        course.custom1 = assignment.custom1
                        course.custom2 = assignment.custom2
                        course.custom3 = assignment.custom3
                        course.custom4 = assignment.custom4
                        course.custom5 = assignment.custom5
                        course.custom6 = assignment.custom6
                        course.custom7 = assignment.custom7
                        course.custom8 = assignment.custom8
                        course.custom9 = assignment.custom9
                        course.custom10 = assignment.custom10
                        // putAll merges into the map the new Course already holds, so a key
                        // present in both ends up with the assignment's value.
                        course.params.putAll(assignment.params)
                        course.due_date = assignment.dueDate
                        course.assigned_date = ""
                        course.completed_date = ""
                        course.access_ends = ""
                        course.required_time = assignment.isRequiredTime()

                        assignments = course
                    }
                    "nugget" -> {
                        val nugget = Nugget()
                        // The first field casts a to containers.Nugget. A "nugget" type that is
                        // another class throws on that cast.
                        nugget.language = (a as com.garsavo.opmw.containers.Nugget).language
                        // After the cast above, a is smart-cast to containers.Nugget, so this and
                        // the following reads use that class's members.
                        nugget.attest_id = a.attestId
                        nugget.attest_msg = a.attestMsg
                        nugget.duration = a.duration
                        nugget.duration_secs = a.durationSeconds
                        nugget.wifi_only = a.isWifionly()
                        nugget.linked_forum = a.linkedForumId
                        nugget.asset_filename = a.filename
                        nugget.asset_hash = a.hash
                        nugget.asset_filesize = a.filesize.toLong()
                        // where should we get the asset version from?
                        nugget.asset_version = 0
                        nugget.page_type = ""
                        nugget.type = a.type
                        nugget.tests.addAll(a.testIds)
                        nugget.mobile_sync = true
                        nugget.approved = a.isApproved()
                        nugget.optional = a.isOptional()
                        nugget.avail_end = ""
                        nugget.user_rating = a.isRatingAllowed()
                        nugget.rating = a.rating
                        nugget.rating_user = a.userRating.toInt()
                        if (a.prerequisites != null) {
                            for (prerequisite in a.getPrerequisites()!!) {
                                val newPre: opux.data.Prerequisite
                                newPre = opux.data.Prerequisite()
                                newPre.item_id = prerequisite.item_id
                                newPre.item_name = prerequisite.item_name
                                newPre.item_type = prerequisite.item_type
                                nugget.prerequisites.add(newPre)
                            }
                        }
                        nugget.custom1 = a.custom1
                        nugget.custom2 = a.custom2
                        nugget.custom3 = a.custom3
                        nugget.custom4 = a.custom4
                        nugget.custom5 = a.custom5
                        nugget.params.putAll(a.params)
                        nugget.due_date = a.dueDate
                        nugget.assigned_date = ""
                        nugget.completed_date = ""
                        nugget.access_ends = ""
                        nugget.required_time = a.isRequiredTime()
                        nugget.alt_locker_id = a.getAltLockerId()
                        nugget.alt_filename = a.getAltFileName()
                        nugget.alt_filesize = a.getAltFileSize().toLong()
                        nugget.alt_hash = a.getAltHash()


                        // Exactly one Note is added per nugget, carrying whatever a.notes holds,
                        // even when that text is empty.
                        val notesSelf = a.notes
                        val newNote = Note()
                        newNote.note_text = notesSelf
                        nugget.notes.add(newNote)

                        assignments = nugget
                    }
                    "scorm" -> {
                        // SCORM items are sent as a transport Course. It is stored in assignments
                        // first, so the common fields set after the when land on this same object.
                        assignments = Course()
                        val courseScorm = a as ScormCourse
                        val courseO = assignments as Course
                        courseO.language = courseScorm.language
                        courseO.attest_id = courseScorm.attestId
                        courseO.attest_msg = courseScorm.attestMsg
                        courseO.duration = courseScorm.duration
                        courseO.duration_secs = courseScorm.durationSeconds
                        courseO.course_type = courseScorm.courseType
                        courseO.mobile = true
                        courseO.wifi_only = courseScorm.isWifionly()
                        courseO.wap = true
                        courseO.linked_forum = courseScorm.linkedForumId
                        courseO.zip_filesize = courseScorm.filesize.toLong()
                        courseO.zip_hash = courseScorm.hash
                        courseO.tests.addAll(courseScorm.testIds)
                        courseO.mobile_sync = true
                        courseO.approved = courseScorm.isApproved()
                        courseO.optional = courseScorm.isOptional()
                        courseO.avail_end = ""
                        courseO.user_rating = courseScorm.isRatingAllowed()
                        courseO.rating = courseScorm.userRating
                        courseO.rating_user = courseScorm.userRating.toInt()
                        if (courseScorm.prerequisites != null) {
                            for (prerequisite in courseScorm.prerequisites!!) {
                                val newPre = opux.data.Prerequisite()
                                newPre.item_id = prerequisite.item_id
                                newPre.item_name = prerequisite.item_name
                                newPre.item_type = prerequisite.item_type
                                courseO.prerequisites.add(newPre)
                            }
                        }
                        courseO.xapi_launch_url = courseScorm.xapiLaunchUrl
                        courseO.custom1 = courseScorm.custom1
                        courseO.custom2 = courseScorm.custom2
                        courseO.custom3 = courseScorm.custom3
                        courseO.custom4 = courseScorm.custom4
                        courseO.custom5 = courseScorm.custom5
                        courseO.custom6 = courseScorm.custom6
                        courseO.custom7 = courseScorm.custom7
                        courseO.custom8 = courseScorm.custom8
                        courseO.custom9 = courseScorm.custom9
                        courseO.custom10 = courseScorm.custom10
                        courseO.params.putAll(courseScorm.params)
                        courseO.due_date = courseScorm.dueDate
                        courseO.assigned_date = ""
                        courseO.completed_date = ""
                        courseO.access_ends = ""
                        courseO.required_time = courseScorm.isRequiredTime()


                        // this is where the scorm data gets filled in
                        courseO.scorm = true
                        // These SCORM values are read into locals here and written to courseO only
                        // after the scos are built.
                        val version = courseScorm.getScormVersion()
                        val scormUserName = courseScorm.getUserName()
                        val scormCustId = courseScorm.getCustId()
                        val scormUserId = courseScorm.getUserId()
                        val scormCourseId = courseScorm.getScormCourseId()
                        val finishClose = courseScorm.isScormFinishClose


                        val newScos = java.util.ArrayList<opux.data.ScormSco>()

                        val scos = courseScorm.getScos()

                        // When the course has no scos, courseO.scos is still set, to an empty
                        // list.
                        if (scos != null) {
                            for (s in scos) {
                                val sco = opux.data.ScormSco()
                                // Each field is copied unchanged from the container's sco to its
                                // transport ScormSco, including suspend data and scores.
                                sco.sco_id = s.scoID
                                sco.sco_launch = s.scoLaunchPage
                                sco.sco_title = s.scoTitle
                                sco.lesson_location = s.lessonLocation
                                sco.data_from_lms = s.dataFromLms
                                sco.core_entry = s.coreEntry
                                sco.lesson_status = s.lessonStatus
                                sco.suspend_data = s.suspendData
                                sco.sco_user_score = s.scoUserScore
                                sco.sco_time_spent = s.scoTimeSpent
                                sco.sco_max_score = s.scoMaxScore
                                sco.sco_min_score = s.scoMinScore
                                sco.sco_exit_code = s.scoExitCode

                                newScos.add(sco)
                            }
                        }
                        courseO.scorm_version = version
                        courseO.user_name = scormUserName
                        // Customer and user ids are held as strings and parsed here: "42" gives
                        // 42, while null or "abc" gives 0.
                        courseO.cust_id = scormCustId?.toIntOrNull() ?: 0
                        courseO.user_id = scormUserId?.toIntOrNull() ?: 0
                        courseO.scorm_course_id = scormCourseId
                        courseO.lms_finish_close = finishClose
                        courseO.scos = newScos


                    }
                    else -> {
                        // An unknown type leaves the base Assignments chosen above, which is still
                        // filled and returned.
                        if (DBG) {
                            Logger.log(LOG_TAG, "Unknown conversion type: " + a.assignmentType)
                        }
                    }
                }

                // this is where we fill in the data that is the same for all assignments
                assignments.id = a.id
                assignments.description = a.description
                assignments.assigned = true
                assignments.status = a.status
                assignments.game_score_type = a.gameScoreType
                assignments.game_score = a.points
                assignments.metatags = a.metatags

                assignments.display_tags = a.displayTags
                assignments.image = a.image
                // image_size is widened to Long for transport.
                assignments.image_size = a.image_size.toLong()
                assignments.favorite = a.isFavorite()
                // The object goes into result only after the common fields are set, so an
                // exception in this block leaves it out of the result.
                assignments.favorite_date = a.getFavoriteDate()
                result.add(assignments)
            }
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

        return result
    }

    /**
     * Parses with the pattern "yyyy-MM-dd k:m:s", where k is hour-in-day 1 to 24, so an hour of 24
     * is read as hour 0. Single m and s still accept two-digit minutes and seconds. A new
     * formatter is made for each call, using the default locale and time zone. Any parse failure
     * returns null.
     */
    fun jsonString2Date(date: String): Date? {
        try {
            return java.text.SimpleDateFormat("yyyy-MM-dd k:m:s").parse(date)
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

        return null
    }
    /**
     * Copies the app hierarchy into transport nodes, depth first, and returns an empty list for
     * null input. The transport node also gets an empty description and the fixed thumbnail
     * directory as its thumbnail path.
     */
    fun nativeToOpuxHierarchy(kids: List<HierarchyChild>?): List<HierarchyNode> {
        val retVal = ArrayList<HierarchyNode>()

        if (kids != null) {
            for (h in kids) {
                val newNode = HierarchyNode()
                newNode.node_id = h.nodeId
                newNode.parent_id = h.parentId
                newNode.node_title = h.nodeTitle
                newNode.node_desc = ""
                newNode.node_type = h.nodeType
                newNode.sequence = h.sequence
                newNode.style = h.style
                newNode.thumbnail = h.image
                newNode.image_size = h.imageSize.toLong()
                newNode.thumbnail_path = Path.THUMBNAIL_DIRECTORY
                // The items are collected in a new list and then appended to the items the new
                // node already holds, keeping their order and sequence values.
                val newList = ArrayList<opux.data.hierarchy.HierarchyItem>()
                for (hi in h.items) {
                    val newItem = opux.data.hierarchy.HierarchyItem()
                    newItem.item_id = hi.item_id
                    newItem.item_type = hi.itemType
                    newItem.sequence = hi.sequence
                    newList.add(newItem)
                }
                newNode.items.addAll(newList)
                // Recursion happens only when children is non-null and non-empty, so a leaf keeps
                // the node's default children list and the recursion depth equals the tree's
                // depth.
                if (h.children != null && h.children.size > 0) {
                    newNode.children.addAll(nativeToOpuxHierarchy(h.children))
                }

                retVal.add(newNode)
            }
        }
        return retVal
    }

    /**
     * Reverse of nativeToOpuxHierarchy, with the same null-to-empty handling. node_desc and
     * thumbnail_path are not carried back. Unlike the other direction, h.children is read without
     * a null check.
     */
    fun opuxHierarchyToNative(kids: List<HierarchyNode>?): List<HierarchyChild> {
        val retVal = ArrayList<HierarchyChild>()

        if (kids != null) {
            for (h in kids) {
                // A Hierarchy is built but stored as a HierarchyChild, the element type of the
                // returned list.
                val newNode = Hierarchy()
                newNode.nodeId = h.node_id
                newNode.parentId = h.parent_id
                newNode.nodeTitle = h.node_title
                newNode.nodeType = h.node_type
                newNode.sequence = h.sequence
                newNode.style = h.style
                newNode.image = h.thumbnail
                // The Long size is narrowed to Int, so a value above Int.MAX_VALUE wraps to a
                // different number.
                newNode.imageSize = h.image_size.toInt()
                val newList = ArrayList<HierarchyItem>()
                for (hi in h.items) {
                    val newItem = HierarchyItem()
                    newItem.item_id = hi.item_id
                    newItem.itemType = hi.item_type
                    newItem.sequence = hi.sequence
                    newList.add(newItem)
                }
                // The items list is replaced, not appended to, so any items a new Hierarchy starts
                // with are dropped.
                newNode.items = newList
                // An empty child list becomes null here, the shape nativeToOpuxHierarchy treats as
                // a leaf.
                newNode.children = if (h.children.size > 0) opuxHierarchyToNative(h.children) else null

                retVal.add(newNode)
            }
        }
        return retVal
    }

    /**
     * The server preference without its protocol, followed by path.
     */
    fun appendServerUrl(rec: ApplicationState, path: String): String {
        return removeProtocol(PrefsUtils.getServer(rec)) + path
    }

    fun removeProtocol(server: String): String {

        var server = server

        //Remove any spaces and wrapping
        var start = 0
        var end = server.length - 1
        var started = false
        // There are two phases. While started is false, start moves past leading whitespace. After
        // the first non-space character, the end index walks back over trailing whitespace until
        // it meets a non-space.
        while (start <= end) {
            val isSpace = server[if (!started) start else end] <= ' '
            if (!started) {
                if (!isSpace) {
                    started = true
                } else {
                    start++
                }
            } else {
                if (!isSpace) {
                    break
                } else {
                    end--
                }
            }
        }
        // For an all-whitespace or empty input, start ends one past end, so this substring is
        // empty. For example, "   " gives start 3 and end 2, which yields "".
        server = server.subSequence(start, end + 1).toString()


        // The second check matters only when the first fails, so at most one prefix is removed.
        if (server.startsWith("http://")) {
            server = server.substring(7)
        } else if (server.startsWith("https://")) {
            server = server.substring(8)
        }

        // Only one slash is removed, so "host//" becomes "host/".
        if (server.endsWith("/")) {
            server = server.substring(0, server.length - 1)
        }

        return server
    }

    /**
     * Converts skill profile items recursively through their nested items. An item with an empty
     * items list ends the recursion, and the output keeps the input's order.
     */
    fun skillProfileItems(spitems : List<SkillProfile.SPItem>) : List<SkillProfileItem> {
        val newSpItems = java.util.ArrayList<SkillProfileItem>()

        for (spitem in spitems) {
            val newItem = SkillProfileItem()
            newItem.id = spitem.id
            newItem.name = spitem.name
            newItem.description = spitem.description
            newItem.type = spitem.type
            newItem.mobile = spitem.isMobile
            newItem.sequence = spitem.sequence
            newItem.items = skillProfileItems(spitem.items)
            newSpItems.add(newItem)
        }

        return newSpItems
    }
    /**
     * Turns the app's skill profiles into skill profile data
     * the transport layer knows how to handle
     */
    fun skillProfileToOpuxSkillProfile(skillprofiles: List<SkillProfile>, rec: ApplicationState): List<opux.data.SkillProfile> {
        // Each skill profile becomes one transport SkillProfile, in input order, with term and
        // completed dates sent as empty strings.
        val result = ArrayList<opux.data.SkillProfile>()
        //now convert all android data into transport specific data
        for (skillprofile in skillprofiles) {

            val sp = opux.data.SkillProfile()

            sp.language = skillprofile.language
            sp.type = skillprofile.type
            sp.in_order = skillprofile.isInOrder()
            sp.show_prompts = skillprofile.isShowPrompts()
            sp.skills_required = skillprofile.skillsRequired
            sp.items.addAll(skillProfileItems(skillprofile.items))
            sp.term_date = ""
            sp.completed_date = ""
            sp.percent_complete = skillprofile.percentComplete
            //Note: indirect mapping from Android to raw data here (custom fields )
            val newAssignment = Assignment(PrefsUtils.getUserId(rec), skillprofile.id, "skillprofile", skillprofile.name, true, false)
            // This is one database call per skill profile, so the cost grows with the input list.
            rec.db.loadUserCustomFields(newAssignment, PrefsUtils.getUserId(rec))
            sp.custom1 = newAssignment.custom1
            sp.custom2 = newAssignment.custom2
            sp.custom3 = newAssignment.custom3
            sp.custom4 = newAssignment.custom4
            sp.custom5 = newAssignment.custom5
            // The params are merged into the transport profile's existing map.
            sp.params.putAll(newAssignment.params)
            sp.recommended = skillprofile.isRecommended()
            sp.recommended_by_id = skillprofile.recommendedById
            sp.recommended_by_name = skillprofile.recommendedByName
            sp.recommended_date = skillprofile.recommendedDate
            sp.reinforced_by_id = skillprofile.reinforcedById
            sp.reinforced_by_name = skillprofile.reinforcedBy
            sp.reinforced_date = skillprofile.getReinforcedDate()
            sp.id = skillprofile.id
            sp.description = skillprofile.description
            sp.assigned = true
            sp.status = skillprofile.status
            sp.game_score_type = skillprofile.gameScoreType
            sp.game_score = skillprofile.gameScore
            sp.metatags = skillprofile.metatags
            sp.display_tags = skillprofile.displayTags
            sp.image = skillprofile.image
            sp.image_size = skillprofile.image_size.toLong()
            sp.favorite = skillprofile.isFavorite()
            sp.favorite_date = skillprofile.getFavoriteDate()

            // Unlike AndroidAssignmentToSocketObject, this method has no catch, so an exception in
            // any profile reaches the caller and no list is returned.
            result.add(sp)
        }

        return result
    }

    /**
     * Parses dateString with the caller's pattern using the default locale and time zone. An
     * invalid pattern makes the SimpleDateFormat constructor throw IllegalArgumentException, which
     * is caught, so it returns null just like unparseable text.
     */
    fun string2Date(dateString: String, format: String): Date? {
        try {
            return SimpleDateFormat(format).parse(dateString)
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

        return null
    }
}
