/*
 * Declares a getter and setter pair for a type string.
 */
package com.garsavo.opmw.containers;

public interface AssignmentWithType {
    String getType();
    void setType(String type);
}
