/*
 * Holds one library entry's descriptive data together with a three-slot tally of search matches,
 * and that tally alone drives both sorting and equality. Search code increments slots by relative
 * match position and resets them with clearAllMatches between searches. compareTo ranks items with
 * more slot-0 matches first, then slot 1, then slot 2, and falls back to the name ignoring case.
 * equals compares only the three tallies, so items with different ids or names are equal whenever
 * their counts match.
 */
package com.garsavo.opmw.containers;

import com.google.gson.annotations.SerializedName;

public class LibraryItem implements Comparable<LibraryItem> {
    private String assignmentType;
    private String description;
    private int duration;
    private int id;
    private String metaTags;
    /**
     * Gson reads and writes this field under the JSON key mime_type rather than its Java name.
     */
    @SerializedName("mime_type")
    private String mimeType;
    private String name;
    private double rating;
    private String type;
    /**
     * Starts true for every item; the constructor does not set it, so only setCatalogItem can make
     * it false.
     */
    private boolean isCatalogItem = true;

    /**
     * Match counts by search position: index 0 outranks 1, which outranks 2, in compareTo.
     */
    private int [] numberOfMatchesFoundInSearchPosition = new int[3];
    public void addOneToNumberOfMatchesFoundInSearchPosition(int relativePositionOfMatch) {
        // Positions outside 0 to 2 are ignored, so a call with 3 or -1 leaves every count
        // unchanged.
        if (relativePositionOfMatch <= (numberOfMatchesFoundInSearchPosition.length - 1) && relativePositionOfMatch >= 0) {
            numberOfMatchesFoundInSearchPosition[relativePositionOfMatch]++;
        }
    }

    public void clearAllMatches() {
        // Zeroes every slot so counts from an earlier search do not carry over into the next sort.
        for (int index = 0; index < numberOfMatchesFoundInSearchPosition.length; index++) {
            numberOfMatchesFoundInSearchPosition [index] = 0;
        }
    }

    public boolean equals(Object object) {
        // Any non-LibraryItem, including null, is unequal; for two LibraryItems only the counts
        // matter, e.g. two fresh items with counts {0,0,0} are equal.
        if (object instanceof LibraryItem) {
            if ((this.numberOfMatchesFoundInSearchPosition[0] == ((LibraryItem) object).numberOfMatchesFoundInSearchPosition[0])
                    && this.numberOfMatchesFoundInSearchPosition[1] == ((LibraryItem) object).numberOfMatchesFoundInSearchPosition[1]
                    && this.numberOfMatchesFoundInSearchPosition[2] == ((LibraryItem) object).numberOfMatchesFoundInSearchPosition[2]) {
                return true;
            }
        }
        return false;
    }

    public LibraryItem(int itemId, String itemName, String itemDescription, String itemMetaTags, double itemRating, int itemDuration,  String itemType, String itemMimeType, String itemAssignmentType) {
        id = itemId;
        name = itemName;
        description = itemDescription;
        metaTags = itemMetaTags;
        setRating(itemRating);
        duration = itemDuration;
        type = itemType;
        mimeType = itemMimeType;
        assignmentType = itemAssignmentType;
    }

    public String getAssignmentType() {
        return assignmentType;
    }

    public void setAssignmentType(String itemAssignmentType) {
        assignmentType = itemAssignmentType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String itemDescription) {
            description = itemDescription;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int itemDuration) {
        duration = itemDuration;
    }

    public int getId() {
        return id;
    }

    public void setId(int library_item_id) {
        id = library_item_id;
    }

    public String getMetaTags() {
        return metaTags;
    }

    public void setMetaTags(String metaTagsString) {
        metaTags = metaTagsString;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String itemMimeType) {
        mimeType = itemMimeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String itemName) {
        name = itemName;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double itemRating) {
        rating = itemRating;
    }

    public String getType() {
        return type;
    }

    public void setType(String itemType) {
        type = itemType;
    }

    public boolean isCatalogItem() {
        return isCatalogItem;
    }

    public void setCatalogItem(boolean catalogItem) {
        isCatalogItem = catalogItem;
    }

    public int compareTo(LibraryItem compareItem) {
        // The higher count at the first slot that differs wins and returns -1, so this item sorts
        // earlier; e.g. this {2,0,0} against {1,5,5} returns -1 because slot 0 decides before
        // slots 1 and 2 are read.
        if (this.numberOfMatchesFoundInSearchPosition[0] == compareItem.numberOfMatchesFoundInSearchPosition[0]) {
            if (this.numberOfMatchesFoundInSearchPosition[1] == compareItem.numberOfMatchesFoundInSearchPosition[1]){
                if (this.numberOfMatchesFoundInSearchPosition[2] == compareItem.numberOfMatchesFoundInSearchPosition[2]){
                    // All three counts tie, so the name decides ignoring case, e.g. "apple" sorts
                    // before "Banana".
                    return this.getName().compareToIgnoreCase(compareItem.getName());
                } else if (this.numberOfMatchesFoundInSearchPosition[2] > compareItem.numberOfMatchesFoundInSearchPosition[2]) {
                    return -1;
                }
                else  {
                    return 1;
                }
            } else if (this.numberOfMatchesFoundInSearchPosition[1] > compareItem.numberOfMatchesFoundInSearchPosition[1]) {
                return -1;
            } else {
                return 1;
            }
        } else if (this.numberOfMatchesFoundInSearchPosition[0] > compareItem.numberOfMatchesFoundInSearchPosition[0]) {
            return -1;
        } else  {
            return 1;
        }
    }
}
