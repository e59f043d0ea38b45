/*
 * Mutable holder for one prerequisite item by int id, name and a free-form String type. Setters
 * apply no validation, so any value, null included, is stored as given.
 */
package opux.data;

public final class Prerequisite {
   private int item_id;
   private String item_name;
   private String item_type;

   public final int getItem_id() {
      return this.item_id;
   }

   public final String getItem_name() {
      return this.item_name;
   }

   public final String getItem_type() {
      return this.item_type;
   }

   public final void setItem_id(int item_id) {
      this.item_id = item_id;
   }

   public final void setItem_name(String item_name) {
      this.item_name = item_name;
   }

   public final void setItem_type(String item_type) {
      this.item_type = item_type;
   }
}
