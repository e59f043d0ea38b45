/*
 * Plays a SCORM course inside a WebView and stores the learner's progress. onCreate reads the
 * course id and course file path from the launching Intent, loads the course and its first SCO
 * from the database, and has produceHTML build a start.html page that seeds a SCORM 1.2 or 2004
 * API object with the stored SCO values and frames the course's main file. start.html is written
 * next to the course file and loaded into the browser. The WebViewClient catches URLs containing
 * "opscorm=", adds course and user ids to their JSON payload and passes it to
 * addOrUpdateScormData, which maps it to stored fields and saves it through Updater and the
 * database. Other URLs with a known MIME type are opened in an external viewer, and TimeUtils
 * times the session from each onResume to the next onPause.
 */
package com.garsavo.opmw.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.R;
import com.garsavo.opmw.connection.ApplicationEventListener;
import com.garsavo.opmw.constants.ErrorCode;
import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.containers.ScormCourse;
import com.garsavo.opmw.containers.ScormSco;
import com.garsavo.opmw.sync_engine.Updater;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;
import com.garsavo.opmw.util.Messenger;
import com.garsavo.opmw.util.PrefsUtils;
import com.garsavo.opmw.util.TimeUtils;
import com.garsavo.opmw.util.TypeUtils;
import com.garsavo.opmw.util.ValidationUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ScormPlayerScreen extends OnPointFragmentActivity implements ApplicationEventListener  {

    private static final boolean DBG=false;
    private static final String LOG_TAG="ScormPlayerScreen";

    private ApplicationState rec;

    private WebView browser;

    /**
     * Tracks the page the WebView is loading: onPageStarted sets both fields, and onPageFinished
     * clears them only when the finished URL equals pageUrl.
     */
    boolean pageStarted=false;
    String pageUrl="";

    /**
     * Course file from the "courseurl" extra; start.html is written into its parent directory.
     */
    File scormFile;
    ScormCourse scormCourse;
    /**
     * First SCO of the course, loaded once in onCreate and later passed to Updater in
     * addOrUpdateScormData; every lookup in this class uses index 0 only.
     */
    ScormSco scormSco;

    /**
     * Timing is started on each onResume and ended on each onPause, keyed by the course id and
     * "scorm".
     */
    TimeUtils timeUtils;

    SimpleDateFormat updateDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    /**
     * Builds "T", the epoch milliseconds, a space, then the time-zone text; a date whose getTime()
     * is 1500 gives "T1500 " followed by the zone string.
     */
    public static String getScormUpdateDate(final Date date ) {
        return "T"+date.getTime()+" "+TimeUtils.scormUpdateTimeZone.format(date).toString();
    }

    /**
     * The first onResume skips i18n because onCreate has just run it; later resumes refresh the
     * phrases.
     */
    private boolean started=false;
    //flag to handle initial start

    //phrase and user interface initialisation method
    private void i18n() {
        setTitle(rec.phrases.getPhrase("view_content"));
    }

    public static ApplicationState getRec(ScormPlayerScreen act){ return act.rec; }

    /**
     * The order is: validate the Intent, configure the browser, load the course and SCO, write
     * start.html, load it, attach the WebViewClient, then set phrases.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    //call super method
        rec=(ApplicationState)getApplication();
        //get reference to running app
        rec.setActiveActivity(this);
        setContentView(R.layout.playcourse);
        //get course id
        Intent idIntent=getIntent();
        // Without a course id nothing can be looked up, so the user sees an error toast and the
        // activity closes.
        if (idIntent.hasExtra("com.garsavo.opmw.courseid")==false) {
            Messenger.displayToast("generic_error_item_not_retrieved",ErrorCode.GENERAL_ITEM_NOT_RETRIEVED,this.rec);
            finish();
            return;
        }
        int courseid=idIntent.getIntExtra("com.garsavo.opmw.courseid",-1);
        browser=(WebView)findViewById(R.id.coursebrowser);
        //enable support for javascript
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // activate zoom controls
        browser.getSettings().setSupportZoom(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setLoadsImagesAutomatically(true);
        // File access is enabled so that the start page and course files on local storage can
        // load.
        browser.getSettings().setAllowFileAccess(true);
        //attach a web chrome client to the browser
        browser.setWebChromeClient(new WebChromeClient());
        //set up the time utilss
        timeUtils=new TimeUtils(rec,getIntent().getIntExtra("com.garsavo.opmw.courseid",0),"scorm");
        scormFile=new File(getIntent().getStringExtra("com.garsavo.opmw.courseurl"));
        //get scorm course
        scormCourse=(ScormCourse)rec.db.getUserAssignment(PrefsUtils.getUserId(rec),courseid,"scorm");
        //get the scormSco
        scormSco=rec.db.getScoById(scormCourse.getScoByIndex(0),PrefsUtils.getUserId(rec));
        // write the start file
        String html=produceHTML(scormCourse,scormCourse.getId(),
                scormCourse.getScormVersion(),
                scormCourse.getUserName(),scormCourse.getUserId());
        // A course file at /x/y/index gives /x/y/start.html.
        String startPath=scormFile.getParent()+"/start.html";
        boolean result=FileUtils.saveToFile(html,startPath);
        // If the start file can't be written, onCreate returns here: nothing is loaded, no
        // WebViewClient is attached and i18n is not run.
        if (!result) return;
        //load the page
        try {
            browser.loadUrl(Path.CONTENT_PROVIDER_PREFIX + startPath);
        } catch (Exception e) {
        }
        //enable webview client
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(final WebView view,final String url) {
                com.google.android.datatransport.runtime.SharedHelpers.logJoined("Loading resource ",url,LOG_TAG);
                //clear the view when a page resource loads before a page has started
                if (pageStarted==false) {
                    // Until a page has started, an .html or .htm resource load blanks the view.
                    if ((url.endsWith(".html")==true)||
                            (url.endsWith(".htm")==true)) {
                        view.clearView();
                    }
                }

            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Only the URL that started the load clears the flag, so a finished load with a
                // different URL leaves pageStarted set.
                if ((pageStarted==true)&&(url.equals(pageUrl))) {
                    pageStarted=false;
                    pageUrl="";
                }

            }

            @Override
            public void onPageStarted(final WebView view,final String url,final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageStarted=true;
                pageUrl=url;
                Logger.log(LOG_TAG, "onPageStarted");

            }

            @Override
            public void onReceivedError(final WebView view,final int errorCode,final String description,final String failingUrl) {
                Logger.log(LOG_TAG, errorCode + ": " + description);
            }

            @Override
            public boolean shouldOverrideUrlLoading (final WebView view, final String url) {
                Logger.log(LOG_TAG, "Url is " + url);
                //handle scorm urls
                int pos=url.indexOf("opscorm=");
                // A URL holding "opscorm=" carries SCORM data from the page; such URLs are
                // consumed here and never navigated to.
                if (pos>-1) {
                    try {
                        // Taken once per URL, so the access time and any first-access default use
                        // the same instant.
                        String currentDate=ScormPlayerScreen.getScormUpdateDate(new Date());
                        // 8 is the length of "opscorm=", so pos now points at the first character
                        // of the payload.
                        pos+=8;
                        // Everything after the marker is URL-decoded and parsed as JSON; a parse
                        // error or any other exception is swallowed and the URL falls through to
                        // the regular handling below.
                        String raw=Uri.decode(url.substring(pos));
                        JSONObject data=new JSONObject(raw);
                        //insert the user and customer ids
                        data.put("userID",scormCourse.getUserId());
                        data.put("custID",scormCourse.getCustId());
                        data.put("hostCourseID",scormCourse.getId());
                        data.put("scormCourseID",scormCourse.getScormCourseId());
                        //get the scoID
                        ScormSco sco=getRec(ScormPlayerScreen.this).db.getScoById(scormCourse.getScoByIndex(0),PrefsUtils.getUserId(rec));
                        // The SCO is fetched fresh from the database; accessTime keeps its stored
                        // first-access date, or uses the current date when that date is empty, so
                        // the first access survives later sessions.
                        data.put("scoID", sco.getScoID());
                        //set the access time
                        if ((sco!=null)&&(sco.getScoFirstAccessDate().equals(""))) {
                            //no first access date set yet
                            data.put("accessTime", currentDate);
                        } else {
                            data.put("accessTime", sco.getScoFirstAccessDate());
                        }
                        // Returning true tells the WebView not to load the opscorm URL itself.
                        addOrUpdateScormData(rec,data);
                        return true;
                    } catch (final Exception e) {
                    }
                }
                //handle "regular" urls
                //get the file extension
                final String ext=FileUtils.getFileExtension(url,false);
                //get the associated file type
                String mime=TypeUtils.getMimeType(ext);
                // An empty MIME string means the extension is not a known type, so the WebView
                // loads the URL normally.
                if (mime.equals("")==false) {
                    final int lastdelim=url.lastIndexOf(Path.CONTENT_DIRECTORY);
                    //create an intent
                    final Intent launchIt = new Intent("android.intent.action.VIEW");
                    final Uri uri=Uri.parse(url);
                    launchIt.setDataAndType(uri,mime);
                    //start activity to view the file
                    try {
                        startActivity(launchIt);
                    } catch (final ActivityNotFoundException e) {
                    }
                    // The URL is consumed even when no app can view it, so the WebView never shows
                    // it.
                    return true;
                }
                // False lets the WebView load the URL itself.
                return false;
            }

        });
        //init user interface
        i18n();
    }

    public synchronized void onStateUpdate(final int updateCode,final Bundle data) {
        // Only the null check runs; state updates cause no action on this screen.
        if (rec==null)  { return; } //no receiver object, return
    }

    public void onThumbnailDownload(final String path,final int position) {
    }

    public synchronized void onValidationUpdate(final int code,final String message) {
        if (rec==null)  { return; } //no receiver object, return
        try {
            // Exceptions from the validation handler are swallowed so a callback cannot crash the
            // activity.
            ValidationUtils.processActivityValidationRequest(this,code, message, rec);
        } catch (final Exception e) {
        }
    }

    public synchronized void onLanguageUpdate() {
        if (rec==null)  { return; } //no receiver object, return
        try {
            // Re-applies the title in the current language; failures are ignored.
            i18n();
        } catch (final Exception e) {
        }
    }

    public synchronized void onPause() {
        super.onPause();
        //reset reference to current activity
        rec.resetActiveActivity(this);
        //pause timing
        timeUtils.recordEndTime();
        //check if application is finishing
        if (isFinishing()==true) {
            // The browser is destroyed only when the activity is finishing, not on an ordinary
            // pause.
            if (browser!=null) {
                browser.destroy();
            }
        }
    }

    public void onResume() {
        super.onResume();
        // rec is fetched again if the field has been lost.
        if (rec==null) {
            //retrieve the application object
            rec=(ApplicationState)getApplication();
        }
        //get reference to running app
        rec.setActiveActivity(this);
        //resume timing
        timeUtils.recordStartTime();
        //init if needed
        if (started==true) {
            i18n();
        }
        started=true;
    }

    /**
     * Updates a Scorm SCO
     * @param data
     */
    public void addOrUpdateScormData(final ApplicationState rec,final JSONObject data) {
        try {
            //get the filed and create a sco package object
            final JSONObject jso=new JSONObject();
            // Status text is lowercased and matched by prefix: "completed" or "passed" gives 2,
            // "incomplete" gives 4, and anything else, including "failed" or an empty value, gives
            // 6.
            String cmi_status=data.optString("cmi.core.lesson_status");
            int data_status_code=2;
            if (cmi_status.toLowerCase().startsWith("complete")==true) {
                data_status_code=2;
            } else  if (cmi_status.toLowerCase().startsWith("incomplete")) {
                data_status_code=4;
            } else  if (cmi_status.toLowerCase().startsWith("pass")) {
                data_status_code=2;
            } else {
                data_status_code=6;
            }
            // optString turns any missing cmi key into "", so each stored field is a string even
            // when the page omits it.
            jso.put("sco_max_score",data.optString("cmi.core.score.max"));
            // Stored as an int; the later getString call turns it into text, for example 4 becomes
            // "4".
            jso.put("sco_status_code",data_status_code);
            jso.put("first_access_date",data.optString("accessTime"));
            jso.put("sco_user_score",data.optString("cmi.core.score.raw"));
            jso.put("sco_bookmark",data.optString("cmi.core.lesson_location"));
            // This value reaches only Updater; the database update below passes first_access_date
            // and an empty final argument instead.
            jso.put("last_access_date",getScormUpdateDate(new Date()));
            jso.put("sco_min_score",data.optString("cmi.core.score.min"));
            jso.put("suspend_data",data.optString("cmi.suspend_data"));
            // scoID, custID, userID, scormCourseID and hostCourseID are the values added in
            // shouldOverrideUrlLoading, not values from the course page.
            jso.put("scorm_sco_id",data.optString("scoID"));
            jso.put("cust_id",data.optString("custID"));
            jso.put("user_id",data.optString("userID"));
            jso.put("scorm_course_id",data.optString("scormCourseID"));
            jso.put("sco_time_spent",data.optString("cmi.core.session_time"));
            jso.put("opls_course_id",data.optString("hostCourseID"));
            // Updater receives the whole object first, then the database row for this user and SCO
            // is updated from the same fields; a JSONException is swallowed silently.
            jso.put("sco_exit_code",data.optString("cmi.core.exit"));
            //first update the current user assignements -- scorm course
            Updater.updateScormCourse(jso,scormCourse.getScormCourseId(),scormSco.getScoID(),rec);
            //update the db
            rec.db.updateSco(PrefsUtils.getUserId(rec),jso.getString("scorm_sco_id"),
                    jso.getString("sco_bookmark"),
                    jso.getString("sco_status_code"),
                    jso.getString("suspend_data"),
                    jso.getString("sco_user_score"),
                    jso.getString("sco_time_spent"),
                    jso.getString("sco_max_score"),
                    jso.getString("sco_min_score"),
                    jso.getString("sco_exit_code"),
                    jso.getString("first_access_date"),
                    "");
        } catch (JSONException je) {

        }
    }

    /**
     * Makes a double-quoted JavaScript string literal with quotes and backslashes escaped;
     * String.valueOf means a null value becomes the text "null", not JavaScript null.
     */
    private static String jsString(final Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Builds the start page as one string: global API variables, helper scripts, a
     * version-specific API script, an inline script that fills the API from the stored SCO, and a
     * single-frame frameset holding the course's main file.
     */
    public String produceHTML(ScormCourse scormCourse,int courseId,String scormVersion,String userName,String userId) {
        //get the sco
        ScormSco sco=rec.db.getScoById(scormCourse.getScoByIndex(0),PrefsUtils.getUserId(rec));
        final StringBuilder build=new StringBuilder();
        build.append("<html>");
        build.append("<head><title>Viewer</title>");
        build.append("<script language=\"javascript\" type=\"text/javascript\">");
        // The version is embedded as a string literal so the inline script below can branch on it
        // at run time.
        build.append("var scorm_version = "+jsString(scormVersion)+";");
        // Both API globals are declared up front; only one is assigned, depending on the version.
        build.append("var API;var API_1484_11;");
        build.append("</script>");
        build.append("<script src=\""+Path.CONTENT_DIRECTORY+"/json2.js\" type=\"text/javascript\"></script>");
        build.append("<script src=\""+Path.CONTENT_DIRECTORY+"/clientserver.js\" type=\"text/javascript\"></script>");
        // Both this Java check and the inline JavaScript check compare against exactly "1.2", so
        // they choose the same side; any other string, such as "2004", uses the 2004 script and
        // branch.
        if (scormVersion.equals("1.2")==true) {
            build.append("<script src=\""+Path.CONTENT_DIRECTORY+"/op_lms_api.js\" type=\"text/javascript\"></script>");
        } else {
            build.append("<script src=\""+Path.CONTENT_DIRECTORY+"/op_lms_api_2004.js\" type=\"text/javascript\"></script>");
        }
        build.append("<script language=\"javascript\" type=\"text/javascript\">");
        build.append("if (scorm_version == \"1.2\"){");
        build.append("API = null;");
        // The 1.2 branch writes stored values straight into the cmivalue fields of the API object.
        build.append("API = new GenericAPIAdaptor;");

        build.append("API.cmi.core.student_name.cmivalue = " + jsString(userName) + ";");
        build.append("API.cmi.core.student_id.cmivalue = " + jsString(userId) + ";");

        build.append("API.cmi.launch_data.cmivalue = " + jsString(sco.getDataFromLms()) + ";");
        build.append("API.cmi.core.lesson_location.cmivalue = " + jsString(sco.getLessonLocation()) + ";");
        build.append("API.cmi.core.entry.cmivalue = " + jsString(sco.getCoreEntry()) + ";");
        build.append("API.cmi.core.lesson_status.cmivalue = " + jsString(sco.getLessonStatus()) + ";");
        build.append("API.cmi.suspend_data.cmivalue = " + jsString(sco.getSuspendData()) + ";");
        build.append("API.cmi.core.score.raw.cmivalue = " + jsString(sco.getScoUserScore()) + ";");
        build.append("API.cmi.core.session_time.cmivalue = " + jsString(sco.getScoTimeSpent()) + ";");
        build.append("API.cmi.core.score.max.cmivalue = " + jsString(sco.getScoMaxScore()) + ";");
        build.append("API.cmi.core.score.min.cmivalue = " + jsString(sco.getScoMinScore()) + ";");
        build.append("API.cmi.core.exit.cmivalue = " + jsString(sco.getScoExitCode()) + ";");

        build.append("} else {");
        build.append("API_1484_11 = new SCORM2004();");
        // The 2004 branch sets the same stored values through SetValue, using the SCORM 2004
        // element names.
        build.append("API_1484_11.SetValue(\"cmi.learner_name\"," + jsString(userName) + ");");
        build.append("API_1484_11.SetValue(\"cmi.learner_id\"," + jsString(userId) + ");");

        build.append("API_1484_11.SetValue(\"cmi.launch_data\"," + jsString(sco.getDataFromLms()) + ");");
        build.append("API_1484_11.SetValue(\"cmi.location\"," + jsString(sco.getLessonLocation()) + ");");
        build.append("API_1484_11.SetValue(\"cmi.entry\"," + jsString(sco.getCoreEntry()) + ");");
        // The stored lesson status is used as the 2004 completion_status.
        build.append("API_1484_11.SetValue(\"cmi.completion_status\"," + jsString(sco.getLessonStatus()) + ");");
        build.append("API_1484_11.SetValue(\"cmi.suspend_data\"," + jsString(sco.getSuspendData()) + ");");
        build.append("API_1484_11.SetValue(\"cmi.score.raw\"," + jsString(sco.getScoUserScore()) + ");");
        build.append("API_1484_11.SetValue(\"cmi.session_time\"," + jsString(sco.getScoTimeSpent()) + ");");
        build.append("API_1484_11.SetValue(\"cmi.score.max\"," + jsString(sco.getScoMaxScore()) + ");");
        build.append("API_1484_11.SetValue(\"cmi.score.min\"," + jsString(sco.getScoMinScore()) + ");");
        build.append("API_1484_11.SetValue(\"cmi.exit\"," + jsString(sco.getScoExitCode()) + ");");
        build.append("}");

        build.append("</script>");
        build.append("</head>");
        build.append("<frameset rows=\"*\">");
        // The course content runs inside this frame.
        build.append("<frame id=\"main\" src=\"" + FileUtils.getAssignmentMainFileName(scormCourse, true, rec, false) + "\"  bordercolor=\"black\"/>");
        build.append("</frameset></html>");
        return build.toString();
    }
}
