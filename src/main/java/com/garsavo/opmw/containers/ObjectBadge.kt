/*
 * Stores, loads and prunes badges that are attached to an object by a type string and an id in the
 * object_badge SQLite table of the database that ApplicationState holds. parse builds a badge from
 * a JSON object's "object_badge" member through rec.gson, or an empty badge with id 0 when that
 * member is absent. save writes the badge with replace and then always runs clean, which deletes
 * badge rows whose object is no longer in assignment or skill_profile. load reads a badge back by
 * type and id.
 */
package com.garsavo.opmw.containers

import android.content.ContentValues
import com.garsavo.opmw.ApplicationState
import org.json.JSONException
import org.json.JSONObject

data class ObjectBadge(
    val id:Int,
    val title:String,
    val description:String,
    val image:String,
    val status:Boolean
){
    /**
     * Each badge row gets a key of the form type-id. A row is deleted unless the subquery produces
     * that key, either from an assignment's assign_type and assign_id or from the literal
     * "skillprofile" plus a skill_profile id. For example, a badge saved as ("skillprofile", 7)
     * survives only while skill_profile holds id 7. Any throwable is caught and turned into false.
     */
    fun clean(rec: ApplicationState): Boolean{
        return try {
            rec.db.database.compileStatement("DELETE FROM object_badge \n" +
                    "                    WHERE object_type||'-'||object_id NOT IN \n" +
                    "                    (SELECT a.assign_type||\"-\"||a.assign_id as id FROM assignment a \n" +
                    "                    LEFT JOIN object_badge ob on (ob.object_id = a.assign_id and ob.object_type = a.assign_type)\n" +
                    "                    WHERE a.assign_type IS NOT NULL AND a.assign_id IS NOT NULL\n" +
                    "                UNION ALL\n" +
                    "                    SELECT \"skillprofile\"||\"-\"||sp.skill_profile_id as id FROM skill_profile sp \n" +
                    "                    LEFT JOIN object_badge ob on (ob.object_id = sp.skill_profile_id)\n" +
                    "                    WHERE sp.skill_profile_id IS NOT NULL) ").use {
                it.executeUpdateDelete()
            }
            true
        }    catch(_: Throwable){
            false
        }
    }
    fun save(rec: ApplicationState, object_type: String, objectId: Int): Boolean{
        var saved = false
        try {
            // A badge with id 0, such as the empty one from parse, is never written, and the
            // method returns false for it.
            if(this.id == 0)return false
            val values = ContentValues().apply {
                put("id",this@ObjectBadge.id)
                put("object_type", object_type)
                put("object_id", objectId)
                put("title",this@ObjectBadge.title)
                put("description",this@ObjectBadge.description)
                put("image",this@ObjectBadge.image)
                // ContentValues stores a Boolean as 1 or 0, and load turns it back with == 1.
                put("status",this@ObjectBadge.status)
            }
            // replace returns -1 on failure. When a row clashes on a unique key, replace
            // overwrites it instead of adding a second one.
            val inserted = rec.db.database.replace("object_badge", null, values) != -1L

            //Run the clean-up query before returning the result
            if(clean(rec) && inserted) saved = true

        } catch (_:Throwable){}
        return saved
    }
    companion object{
        @JvmStatic
        fun load(rec: ApplicationState, objectType: String, objectId: Int):ObjectBadge?{
            rec.db.database.rawQuery("SELECT id, title, description, image, status FROM object_badge\n" +
                    "                    WHERE object_type = ? and object_id = ?", arrayOf(objectType, objectId.toString())).use {
                // Only the first matching row is used. The method returns null when no row
                // matches.
                if(it.moveToFirst()){
                    return ObjectBadge(
                        it.getInt(0),
                        it.getString(1),it.getString(2),it.getString(3),
                        it.getInt(4) == 1
                    )
                }
                return null
            }
        }
        @JvmStatic
        @Throws(JSONException::class)
        fun parse(obj: JSONObject, rec: ApplicationState):ObjectBadge{
            // A missing "object_badge" member gives the empty badge rather than an error. A member
            // that is present but is not an object makes getJSONObject throw JSONException.
            return when (obj.has("object_badge")) {
                true -> rec.gson.fromJson(obj.getJSONObject("object_badge").toString(), ObjectBadge::class.java)
                else -> {
                    ObjectBadge(0,"","", "",false)
                }
            }
        }
    }
}
