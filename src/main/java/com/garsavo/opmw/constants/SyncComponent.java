/*
 * Exposes one static list of strings that starts empty and is shared by every user of the class.
 */
package com.garsavo.opmw.constants;

import java.util.ArrayList;

public class SyncComponent {
    public static final ArrayList<String> order = new ArrayList<>();
    
    
    private void registerSubComponents(ArrayList<String> orderElements)
    {
    }
    
}
