/*
 * Wraps a list of LibraryItem with index-checked access and in-place sorting. The constructor
 * keeps the given list itself, not a copy, and substitutes an empty list for null, so later calls
 * never see a null list. getLibraryItems returns that same list, so sorting or removal here is
 * visible to anyone holding it.
 */
package com.garsavo.opmw.containers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LibraryItems {
    private ArrayList<LibraryItem> libraryItems;

    public LibraryItems(ArrayList<LibraryItem> items){
        libraryItems = items;
        if (null == libraryItems){
            libraryItems = new ArrayList<>();
        }
    }

    private boolean isValidIndex(int index) {
        // Valid indexes run from 0 to size minus 1; with three items, 3 is rejected.
        if (index >= 0 && index < libraryItems.size()) {
            return true;
        } else {
            return false;
        }
    }

    public void add(LibraryItem item) {
        libraryItems.add(item);
    }

    public LibraryItem getAssignmentByIndex(int index) {
        // Out-of-range indexes yield null instead of an exception; remove and replace below do
        // nothing for them.
        return (isValidIndex(index)) ? libraryItems.get(index) : null;
    }

    public ArrayList<LibraryItem> getLibraryItems() {
        return libraryItems;
    }

    public int getNumberOfItems(){
        return libraryItems.size();
    }

    public void removeAssignmentByIndex(int index) {
        if (isValidIndex(index)) {
            libraryItems.remove(index);
        }
    }

    public void replaceAssignmentByIndex(LibraryItem item, int index) {
        if (isValidIndex(index)) {
            libraryItems.set(index, item);
        }
    }

    public void sortAssignments(Comparator<LibraryItem> comparator) {
        Collections.sort(libraryItems, comparator);
    }

    public void sortAssignmentsByNameAsc() {
        // Delegates to LibraryItem.compareTo, so more matches come first and the name only breaks
        // ties.
        sortAssignments(new Comparator<LibraryItem>() {
            @Override
            public int compare(LibraryItem thisAssignment, LibraryItem compareAssignment) {
                return thisAssignment.compareTo(compareAssignment);
            }
        });
    }

    public void sortAssignmentsByNameDesc() {
        sortAssignments(new Comparator<LibraryItem>() {
            @Override
            public int compare(LibraryItem thisAssignment, LibraryItem compareAssignment) {
                // Swapped arguments reverse that order: fewest matches first, ties from Z to A.
                return compareAssignment.compareTo(thisAssignment);
            }
        });
    }
}
