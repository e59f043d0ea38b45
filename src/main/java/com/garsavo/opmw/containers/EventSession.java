/*
 * Gson-mapped data object for one event session. SerializedName maps snake_case JSON keys onto
 * camelCase fields, and unannotated fields such as timezone, custom1 to custom5, instructors,
 * resources and params match keys by their own names. Fields are package-private and have no
 * accessors, so only code in this package reads them.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventSession {

    @SerializedName("event_id")
    int eventId;

    @SerializedName("session_id")
    int sessionId;

    @SerializedName("class_id")
    int classId;

    @SerializedName("audience_field")
    String audienceField;

    @SerializedName("audience_value")
    String audienceValue;

    /**
     * A missing key leaves a field at its Java default: false here, 0 for the ints, and null for
     * the strings and lists.
     */
    @SerializedName("session_started")
    boolean sessionStarted;

    @SerializedName("session_status")
    String sessionStatus;

    @SerializedName("session_duration")
    int sessionDuration;

    @SerializedName("location_id")
    int locationId;

    @SerializedName("location")
    String location;

    @SerializedName("location_info")
    String locationInfo;

    @SerializedName("session_title")
    String sessionTitle;

    @SerializedName("session_date")
    String sessionDate;

    @SerializedName("session_end")
    String sessionEnd;

    @SerializedName("seats_available")
    int seatsAvailable;

    @SerializedName("linked_sessions")
    ArrayList<Integer> linkedSessions;

    String timezone;

    String custom1;

    String custom2;

    String custom3;

    String custom4;

    String custom5;

    /**
     * This is a single EventInstructor, so the instructors JSON value must be an object; Gson
     * rejects an array here.
     */
    EventInstructor instructors;

    ArrayList<EventSessoinResources> resources;

    public class EventInstructor {

        @SerializedName("instructor_id")
        int instructorId;

        @SerializedName("instructor_name")
        String instructorName;

        @SerializedName("instructor_extra")
        String instructorExtra;

    }

    public class EventSessoinResources {

        @SerializedName("resource_type")
        String resourceType;

        @SerializedName("resource_name")
        String resourceName;

    }

    /**
     * Gson builds this class through its implicit no-arg constructor, so when the params key is
     * absent the map stays empty rather than null.
     */
    private Map<String, String> params = new HashMap<String, String>();

}
