/*
 * Mutable record of one SCO's runtime state, holding identity, launch target, scores, timing,
 * lesson progress and data exchanged with the LMS. Every field is a String, including values that
 * look numeric, so callers parse and format them themselves. Nothing here checks ranges or
 * consistency between fields. For example, it does not check that the user score lies within the
 * min and max.
 */
package opux.data;

public final class ScormSco {
   private String core_entry;
   private String data_from_lms;
   private String lesson_location;
   private String lesson_status;
   private String sco_exit_code;
   /**
    * There is no equals or hashCode, so identity comes from Object. Two instances with the same
    * sco_id are therefore not equal and would both stay in a HashSet.
    */
   private String sco_id;
   private String sco_launch;
   /**
    * The score bounds and user score are Strings, so compare them only after parsing. Compared as
    * text, "10" sorts before "9".
    */
   private String sco_max_score;
   private String sco_min_score;
   /**
    * Time spent is kept unparsed. No format is enforced when it is set.
    */
   private String sco_time_spent;
   private String sco_title;
   private String sco_user_score;
   /**
    * Suspend data, like data from the LMS, is stored as an opaque String. The setter keeps
    * whatever reference it is given.
    */
   private String suspend_data;

   public final String getCore_entry() {
      return this.core_entry;
   }

   public final String getData_from_lms() {
      return this.data_from_lms;
   }

   public final String getLesson_location() {
      return this.lesson_location;
   }

   public final String getLesson_status() {
      return this.lesson_status;
   }

   public final String getSco_exit_code() {
      return this.sco_exit_code;
   }

   public final String getSco_id() {
      return this.sco_id;
   }

   public final String getSco_launch() {
      return this.sco_launch;
   }

   public final String getSco_max_score() {
      return this.sco_max_score;
   }

   public final String getSco_min_score() {
      return this.sco_min_score;
   }

   public final String getSco_time_spent() {
      return this.sco_time_spent;
   }

   public final String getSco_title() {
      return this.sco_title;
   }

   public final String getSco_user_score() {
      return this.sco_user_score;
   }

   public final String getSuspend_data() {
      return this.suspend_data;
   }

   public final void setCore_entry(String core_entry) {
      this.core_entry = core_entry;
   }

   public final void setData_from_lms(String data_from_lms) {
      this.data_from_lms = data_from_lms;
   }

   public final void setLesson_location(String lesson_location) {
      this.lesson_location = lesson_location;
   }

   public final void setLesson_status(String lesson_status) {
      this.lesson_status = lesson_status;
   }

   public final void setSco_exit_code(String sco_exit_code) {
      this.sco_exit_code = sco_exit_code;
   }

   public final void setSco_id(String sco_id) {
      this.sco_id = sco_id;
   }

   public final void setSco_launch(String sco_launch) {
      this.sco_launch = sco_launch;
   }

   public final void setSco_max_score(String sco_max_score) {
      this.sco_max_score = sco_max_score;
   }

   public final void setSco_min_score(String sco_min_score) {
      this.sco_min_score = sco_min_score;
   }

   public final void setSco_time_spent(String sco_time_spent) {
      this.sco_time_spent = sco_time_spent;
   }

   public final void setSco_title(String sco_title) {
      this.sco_title = sco_title;
   }

   public final void setSco_user_score(String sco_user_score) {
      this.sco_user_score = sco_user_score;
   }

   public final void setSuspend_data(String suspend_data) {
      this.suspend_data = suspend_data;
   }
}
