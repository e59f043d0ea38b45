/*
 * Holds one status entry's id, name, status code and list of test results, all fixed at
 * construction; the tests list is kept by reference and shared with whoever built it.
 */
package com.garsavo.opmw.containers.MyStatus;

import java.util.ArrayList;

public class MyStatusItem {

    private int id;
    private ArrayList<MyStatusTest> myStatusTests;
    private String name;
    private int status;

    public MyStatusItem(int id, String name, int status, ArrayList<MyStatusTest> myStatusTests) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.myStatusTests = myStatusTests;
    }

    public int getId() {
        return id;
    }

    public ArrayList<MyStatusTest> getMyStatusTests() {
        return myStatusTests;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

}
