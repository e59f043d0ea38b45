/*
 * Holds a media category's id, name, description and tag, each with a getter and setter that store
 * values as given without checks.
 */
package com.garsavo.opmw.containers;

public class MediaCategory {
    private int media_category_id;
    private String media_category_name;
    private String media_category_description;
    private String media_category_tag;

    public MediaCategory(int media_category_id, String media_category_name, String media_category_description, String media_category_tag) {
        // Null strings are accepted here and returned unchanged by the getters.
        this.media_category_id = media_category_id;
        this.media_category_name = media_category_name;
        this.media_category_description = media_category_description;
        this.media_category_tag = media_category_tag;
    }

    public String getDescription() {
        return media_category_description;
    }

    /**
     * MediaCategoryBaseAdapter.getItemId returns this value as the row id for the category's
     * position.
     */
    public int getId() {
        return media_category_id;
    }

    public String getName() {
        return media_category_name;
    }

    public String getTag() {
        return media_category_tag;
    }

    public void setDescription(String media_category_description) {
        this.media_category_description = media_category_description;
    }

    public void setId(int media_category_id) {
        this.media_category_id = media_category_id;
    }

    public void setName(String media_category_name) {
        this.media_category_name = media_category_name;
    }

    public void setTag(String media_category_tag) {
        this.media_category_tag = media_category_tag;
    }
}
