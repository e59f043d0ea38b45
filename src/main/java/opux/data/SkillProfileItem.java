/*
 * Node of a tree of skill profile entries. Each item holds descriptive fields, a mobile flag and a
 * sequence number, and it keeps its children in items, which are SkillProfileItems themselves.
 */
package opux.data;

import java.util.List;

public final class SkillProfileItem {
   private String description;
   private int id;
   /**
    * getItems returns this stored list itself, so changes made by a caller alter this node's
    * children. The list is null until setItems is called, so a tree walk must check for null at
    * each level.
    */
   private List<SkillProfileItem> items;
   private boolean mobile;
   private String name;
   /**
    * sequence is only stored. Nothing here sorts items by it, so any ordering by sequence has to
    * happen in the caller.
    */
   private int sequence;
   private String type;

   public final String getDescription() {
      return this.description;
   }

   public final int getId() {
      return this.id;
   }

   public final List<SkillProfileItem> getItems() {
      return this.items;
   }

   public final boolean getMobile() {
      return this.mobile;
   }

   public final String getName() {
      return this.name;
   }

   public final int getSequence() {
      return this.sequence;
   }

   public final String getType() {
      return this.type;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final void setId(int id) {
      this.id = id;
   }

   public final void setItems(List<SkillProfileItem> items) {
      this.items = items;
   }

   public final void setMobile(boolean mobile) {
      this.mobile = mobile;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setSequence(int sequence) {
      this.sequence = sequence;
   }

   public final void setType(String type) {
      this.type = type;
   }
}
