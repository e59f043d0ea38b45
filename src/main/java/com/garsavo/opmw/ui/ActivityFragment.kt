/*
 * Shows one activity record chosen by the id in the fragment arguments, lets the user comment on
 * it, optionally attach a file, and submit the update. onActivityCreated sets up the views and
 * observes the view model; each emitted record goes through onActivityLoaded into onLoadFinished,
 * which fills the screen and decides which controls are enabled. Attaching opens a picker screen
 * whose result arrives in onActivityResult, shows a progress dialog, and then uploadSelectedFile
 * queues an UploadFile on rec.filePool. EventBus upload events, received only between onResume and
 * onPause, update that dialog, and the upload's finishedAction saves the record and submits it.
 * rec, mActivity, uploadFile, mProgress and fileSelected are the shared state these steps read and
 * write.
 */
package com.garsavo.opmw.ui

import android.app.ProgressDialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.connection.ApplicationUploadEvent
import com.garsavo.opmw.connection.FileTransferProgressListener
import com.garsavo.opmw.connection.UploadFileProgressEvent
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.containers.Activity
import com.garsavo.opmw.containers.Comment
import com.garsavo.opmw.containers.RecordedMediaItem
import com.garsavo.opmw.containers.ResultsInterface
import com.garsavo.opmw.containers.UploadFile
import com.garsavo.opmw.databinding.ActivityUiBinding
import com.garsavo.opmw.db.OPViewModel
import com.garsavo.opmw.sync_engine.Updater
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.Messenger
import com.garsavo.opmw.util.PrefsUtils
import com.garsavo.opmw.util.RecyclerAdapter
import com.garsavo.opmw.util.SyncUtils
import com.garsavo.opmw.util.TimeUtils
import com.garsavo.opmw.util.ValidationUtils
import com.garsavo.opmw.util.debugString
import com.garsavo.opmw.util.onDestroyNullable
import com.shuhart.stepview.StepView

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivityFragment : OnPointFragment(), ApplicationEventListener,
    FileTransferProgressListener {
    /**
     * Request code passed to startActivityForResult and stored in the arguments; onActivityResult
     * acts only on results that carry this value.
     */
    private val ACTIVITY_UPLOAD_FILE_SELECTED = 1

    /**
     * Assigned in onActivityCreated and again in each onResume. Any read before onActivityCreated,
     * including the first read of userId, throws because the property is lateinit.
     */
    private lateinit var rec: ApplicationState

    /**
     * Created lazily with this fragment as the ViewModelProvider owner, so the first read in
     * onActivityCreated creates or fetches it.
     */
    private val myActivityViewModel: OPViewModel by lazy {
        ViewModelProvider(this).get(
            OPViewModel::class.java
        )
    }

    /**
     * Read once from the arguments and then cached. It is -1 when there are no arguments or the
     * key is absent.
     */
    private val activityId: Int by lazy {
        arguments?.getInt(
            "com.garsavo.opmw.id",
            -1
        ) ?: -1
    }
    /**
     * The lazy body reads rec, so the first access must come after rec is assigned;
     * onActivityCreated reads it only after that assignment.
     */
    val userId: Int by lazy {
        PrefsUtils.getUserId(
            rec
        )
    }
    /**
     * Looked up from the current view on each read. Null while no view exists.
     */
    private val sv: StepView?
        get() = view?.findViewById<StepView>(R.id.activityStatus)
    /**
     * Non-null selects the picked-file branch of uploadSelectedFile (plain path or content URI);
     * onActivityResult sets it to null to select the media-library branch instead.
     */
    private var activityFile: String? = ""
    /**
     * Assigned in onCreateView. The view setup in onActivityCreated and the load callbacks depend
     * on that assignment having happened first.
     */
    private var binding: ActivityUiBinding by onDestroyNullable()

    private lateinit var adapter: RecyclerAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Becomes true once an upload has been queued, or when the loaded record's upload status is 1.
     * It becomes false again on upload action 4. onSubmitClick blocks submission while it is false
     * and the upload is "Required".
     */
    private var fileSelected: Boolean = false
    private var fileUploadSuccessful: Boolean = false
    /**
     * Record last delivered to onLoadFinished. It is null until then, and the ?. calls on it do
     * nothing before the first load.
     */
    private var mActivity: Activity? = null

    /**
     * True only when the inflated view has a leftpane frame and that frame is visible.
     */
    private var mDualPane = false
    /**
     * Progress dialog that CustomDialogFragment hands over through its data event. Upload events
     * that arrive before the handover change nothing on screen.
     */
    private var mProgress: ProgressDialog? = null
    /**
     * Reset on each onCreateView and set at the end of onResume, so onResume re-applies texts only
     * on resumes after the first one since the view was created.
     */
    private var started = false

    /**
     * Media-library entry picked in onActivityResult. uploadSelectedFile reads it only when
     * activityFile is null.
     */
    internal var mediaItem: RecordedMediaItem? = null
    /**
     * Upload currently being built or sent. It is replaced on each upload, and both finishedAction
     * runnables read it.
     */
    internal var uploadFile: UploadFile? = null

    val fragment: ActivityFragment = this

    /**
     * Bound to the OK button after a successful upload (action 3). It closes the loading dialog,
     * then leaves this screen. Failures are logged only when DBG is set.
     */
    private fun onCancelUploadClick(view: View) {
        try {
            dismissDialogLoadingFile()
            parentFragmentManager.popBackStack()
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    private fun onDismissLoadingClick(view: View) {
        dismissDialogLoadingFile()
    }

    /**
     * Bound to the retry button when action 1 reports a failed upload.
     */
    private fun onResumeUploadClick(view: View) {
        rec.filePool?.resumeCurrentUpload()
    }

    /**
     * Looks up the dialog tagged "dialog15" on the fragment manager of rec.activeActivity and
     * removes it, then dismisses mProgress. If the removal throws, the dismiss is skipped. A
     * failure inside the dismiss is caught on its own.
     */
    private fun dismissDialogLoadingFile() {
        try {
            val fm = rec.activeActivity?.supportFragmentManager
            val prior = fm?.findFragmentByTag("dialog15")
            if (prior != null && null != fm) {
                val ft = fm.beginTransaction()
                ft.remove(prior)
                ft.commit()
            }
            try {
                mProgress?.dismiss()
            } catch (e: Exception) {
                if (DBG) {
                    Logger.log(LOG_TAG, e)
                }
            }
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * Sets the host title from the "activity" phrase. onLoadFinished calls this first and then
     * replaces the title with the record's name.
     */
    private fun i18n() {
        try {
            activity?.title = rec.phrases?.getPhrase("activity")
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    private fun onAttachClick(view: View) {
        uploadFile()
    }

    private fun onDismiss() {
        if (DBG) {
            Logger.log(LOG_TAG, "Popping backstack")
        }
        parentFragmentManager.popBackStack()
    }

    /**
     * Any result of the overdue message leaves the screen.
     */
    private fun onOverdueDialogResult(which: Int, extras: Bundle?) = onDismiss()

    /**
     * Only a result of 0 opens the file picker. Any other value closes the dialog without further
     * action.
     */
    private fun onUploadConfirmed(which: Int, extras: Bundle?) {
        when (which) {
            0 -> uploadFile()
        }
    }

    /**
     * Checks in order. If the upload is required and no file is selected, a confirm dialog offers
     * the upload. Otherwise, if the comment box is blank, a confirm dialog asks whether to submit
     * anyway. Otherwise the update is submitted at once. Both dialogs share the tag "dialog34".
     */
    private fun onSubmitClick(userActivity: Activity, view: View) {
        if (DBG) {
            Logger.log(
                LOG_TAG,
                "Submit button pressed. Is file seleced $fileSelected and activity upload required = ${mActivity?.activityUploadFile}"
            )
        }
        // The comparison is exact and case-sensitive: "Optional" or any other value never blocks
        // submission here.
        if (mActivity?.activityUploadFile == "Required" && !fileSelected) {
            val bundle2 = Bundle()
            bundle2.putString("title", rec.phrases?.getPhrase("activity_file_upload"))
            bundle2.putString(
                "message",
                rec.phrases?.getPhrase("activity_file_required")
            )
            bundle2.putSerializable("yes", rec.phrases?.getPhrase("yes"))
            bundle2.putSerializable("no", rec.phrases?.getPhrase("no"))
            val f = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, bundle2)
            f.subscribeToDialogEvents { which, extras -> onUploadConfirmed(which, extras) }
            f.show(parentFragmentManager, "dialog34")
        } else if (binding.commentText.text.toString() == "") {
            val bundle2 = Bundle()
            bundle2.putString("title", rec.phrases?.getPhrase("activity_comments_blank"))
            bundle2.putString(
                "message",
                rec.phrases?.getPhrase("activity_comments_blank_detail")
            )
            bundle2.putSerializable("yes", rec.phrases?.getPhrase("yes"))
            bundle2.putSerializable("no", rec.phrases?.getPhrase("no"))
            val f = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, bundle2)
            f.subscribeToDialogEvents { which, extras -> onSubmitConfirmed(userActivity, which, extras) }
            f.show(parentFragmentManager, "dialog34")
        } else {
            submitActivityUpdate(userActivity, rec)
        }
    }

    /**
     * Only a result of 0 submits. The !! never throws on this path because onSubmitClick always
     * passes a non-null record.
     */
    private fun onSubmitConfirmed(userActivity: Activity?, which: Int, extras: Bundle?) {
        when (which) {
            0 -> submitActivityUpdate(userActivity!!, rec)
        }
    }

    /**
     * A result of 0 cancels the current upload in the pool. Every result then closes the loading
     * dialog.
     */
    private fun onUploadDialogClosed(which: Int, extras: Bundle?) {
        when (which) {
            0 -> rec.filePool?.cancelCurrentUpload()
        }
        dismissDialogLoadingFile()
    }

    /**
     * A value of -1 means the size or progress is unknown and leaves the bar unchanged. Both
     * callers in onActivityResult pass -1 and -1, so the bar is set only by later progress events.
     */
    private fun onUploadDialogReceived(fileSize: Int, fileSizeProgress: Int, pro: ProgressDialog) {
        if (DBG) {
            Logger.log(LOG_TAG, "onReceiveDialog() called with upload dialog.")
        }
        mProgress = pro
        if (-1 < fileSize && -1 < fileSizeProgress) {
            mProgress?.max = fileSize
            mProgress?.progress = fileSizeProgress
        }
    }

    /**
     * Does nothing if a "dialog15" dialog is already attached. Because the early return also skips
     * the delayed upload, a second picker result while the dialog is up starts no upload.
     */
    private fun showDialogUploadActivityFile(fileSize: Int, fileSizeProgress: Int,
                                             data: Intent?) {
        if (DBG) {
            Logger.log(
                LOG_TAG,
                "showDialogUploadActivityFile fileSize=" + fileSize + " progress="
                        + fileSizeProgress
            )
        }
        try {
            if (null != parentFragmentManager.findFragmentByTag("dialog15"))
                return

            val bundle = Bundle()
            bundle.putString("type", "upload")
            // The third argument receives the dialog's button result, which onUploadDialogClosed
            // maps to cancel-and-close.
            val prog = CustomDialogFragment.newInstance(
                DialogID.DIALOG_LOADING_FILE,
                bundle,
                { which, extras -> onUploadDialogClosed(which, extras) }
            )
            prog.subscribeToDataEvents { dialog ->
                onUploadDialogReceived(fileSize, fileSizeProgress, dialog as ProgressDialog)
            }
            prog.show(parentFragmentManager, "dialog15")

            // Queues the upload 350 ms after the show request, on the Looper of the calling
            // thread.
            Handler().postDelayed({ uploadSelectedFile(data) }, 350)
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * Marks the pending request in the arguments (onResume later resets it to 0) and opens
     * MyMediaFragment in a full-screen activity. The title is the record's upload mode string, or
     * the upload phrase when that is null.
     */
    private fun uploadFile() {
        arguments?.putInt("requestCode", ACTIVITY_UPLOAD_FILE_SELECTED)

        val bundle = Bundle()
        bundle.putString("com.garsavo.opmw.from", "forwardFileBackToRequester")
        bundle.putString(
            "title",
            mActivity?.activityUploadFile ?: rec.phrases?.getPhrase("activity_file_upload")
        )
        bundle.putString(
            "description",
            rec.phrases?.getPhrase("upload_activity_description")
        )
        bundle.putBoolean("isActivity", true)

        val intent = Intent(
            rec.context,
            FullScreenFragmentActivity::class.java
        )
        intent.putExtra("fragment", "MyMediaFragment")
        intent.putExtras(bundle)
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with the same request code.
        startActivityForResult(intent, ACTIVITY_UPLOAD_FILE_SELECTED)
    }

    /**
     * Takes one of two branches. A non-null activityFile is uploaded as a content URI or a plain
     * file, and its finishedAction is recordUploadAndSubmit. A null activityFile uploads
     * mediaItem, and its finishedAction is onUploadFileReady. If both are null, nothing happens.
     */
    private fun uploadSelectedFile(data: Intent?) {
        try {
            val filePathString = activityFile
            if (null != filePathString) {
                Logger.log(LOG_TAG, "Starting Activity file upload: $filePathString")

                var uploadFileFromDialog: UploadFile
                // A string starting with the "content:" scheme takes this branch and is treated as
                // a content URI rather than a file path.
                if (filePathString.startsWith("content:")) {
                    // The stream is opened here and handed to UploadFile. This method does not
                    // close it.
                    val stream = context?.contentResolver?.openInputStream(
                        Uri.parse(
                            filePathString
                        )
                    )
                    // Fallbacks that remain in effect when the query returns no cursor or throws;
                    // the upload still goes ahead with an empty name and size 0.
                    var name = ""
                    var size = 0L
                    context?.contentResolver?.query(
                        Uri.parse(
                            filePathString
                        ), null, null, null, null
                    )
                        ?.use { cursor ->
                            try {
                                // The result of moveToFirst is not checked. On an empty cursor,
                                // the reads below throw, the exception is caught, and the
                                // fallbacks are kept.
                                cursor.moveToFirst()
                                val nameIndex: Int = cursor.getColumnIndex(
                                    OpenableColumns.DISPLAY_NAME
                                )
                                val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
                                if (DBG) {
                                    Logger.log(
                                        LOG_TAG,
                                        "NameIndex=" + nameIndex + "; sizeIndex="
                                                + sizeIndex
                                    )
                                }
                                if (DBG) {
                                    Logger.log(
                                        LOG_TAG,
                                        "Columns: " + cursor.columnNames.joinToString(",")
                                    )
                                }
                                // Debug dump of every column of the first row. Types other than
                                // string and integer are printed as unknown_type.
                                if (DBG) {
                                    val result = cursor.columnNames.mapIndexed { i, columnName ->
                                        when (cursor.getType(i)) {
                                            Cursor.FIELD_TYPE_STRING -> "\t$columnName=${cursor.getString(i)}"
                                            Cursor.FIELD_TYPE_INTEGER -> "\t$columnName=${cursor.getInt(i)}"
                                            else -> "\t$columnName=unknown_type"
                                        }
                                    }.joinToString("\n")
                                    Logger.log(
                                        LOG_TAG,
                                        "Values: " + result
                                    )
                                }
                                // getColumnIndex returns -1 for a missing column. The read then
                                // throws and is caught, so a missing SIZE column leaves the name
                                // set but size still 0.
                                name = cursor.getString(nameIndex)
                                size = cursor.getLong(sizeIndex)
                            } catch (e: Throwable) {
                                if (DBG) {
                                    Logger.log(LOG_TAG, e)
                                }
                            }
                        }

                    uploadFileFromDialog = UploadFile(
                        false,
                        stream,
                        name,
                        rec.phrases?.getPhrase("activity_file_upload"),
                        mActivity?.name,
                        size,
                        false,
                        "activity",
                        activityId
                    )
                    // For content URIs the tag carries the URI string. The media branch instead
                    // tags the upload with the activity id.
                    uploadFileFromDialog.tag = filePathString
                } else {
                    val file = File(filePathString)
                    uploadFileFromDialog = UploadFile(
                        false,
                        file,
                        file.name,
                        rec.phrases?.getPhrase("activity_file_upload"),
                        mActivity?.name,
                        file.length(),
                        false,
                        "activity",
                        activityId
                    )
                }
                // Both fields are set after the constructor. Both branches use type 1.
                uploadFile = uploadFileFromDialog
                uploadFile?.type = 1
                uploadFile?.finishedAction = Runnable { recordUploadAndSubmit() }
                // The pool add runs inside the rec.useTransferService callback rather than
                // directly here.
                rec.useTransferService { queueUploadAfterDialog() }
                // Set as soon as the upload is handed off, before it finishes. A later action 4
                // event clears it again.
                fileSelected = true
            } else {
                mediaItem?.let {
                    Logger.log(LOG_TAG, "Starting ordinary file upload: ${it.fileName}")
                    // Defaults to "image" when the extra is missing. If the intent has no extras,
                    // the value is null, which is not "image", so the file is taken from
                    // RECORD_DIRECTORY.
                    val mediaType = data?.extras?.getString("com.garsavo.opmw.type", "image")
                    // Images come from the app's external Pictures directory, and every other type
                    // comes from the recording directory. Both use the media item's file name.
                    val file = if (mediaType != "image") {
                        File(Path.RECORD_DIRECTORY + "/" + it.fileName)
                    } else {
                        val cw = context
                        val directory = cw?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        File(directory?.absolutePath + "/" + it.fileName)
                    }

                    if (DBG) {
                        Logger.log(LOG_TAG, "Uploading ${file.name} which has size=${file.length()}")
                    }
                    uploadFile = UploadFile(
                        false,
                        file,
                        file.name,
                        rec.phrases?.getPhrase(
                            "activity_file_upload"
                        ),
                        mActivity?.name,
                        file.length(),
                        false,
                        "activity",
                        activityId
                    ).apply {
                        type = 1
                        title = it.title
                        description = it.description
                        category = it.category
                        // The tag is the activity id as text; for example, id 42 becomes "42".
                        tag = "" + this@ActivityFragment.activityId
                        finishedAction = Runnable { onUploadFileReady() }
                    }
                    // Same hand-off as the file branch, with queueUploadAfterPrompt as the
                    // callback.
                    rec.useTransferService { queueUploadAfterPrompt() }
                    fileSelected = true
                }
            }


        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * Adds the current uploadFile to the pool. When rec.filePool is null, nothing is queued.
     */
    private fun queueUploadAfterDialog() {
        rec.filePool?.addUpload(uploadFile)
    }

    private fun queueUploadAfterPrompt() {
        rec.filePool?.addUpload(uploadFile)
    }

    /**
     * finishedAction for media-library uploads. It stores the file's absolute path and upload
     * status 1, saves the record, then submits it. If uploadFile is null, the !! throws and the
     * catch skips the save and the submit.
     */
    private fun onUploadFileReady() {
        try {
            mActivity?.let {
                it.userActivityUploadFile =
                    uploadFile!!.file.absolutePath
            }
            mActivity?.userActivityUploadFileStatus = 1
            rec.db?.saveUserActivity(
                mActivity, PrefsUtils.getUserId(
                    rec
                )
            )
            mActivity?.let {
                submitActivityUpdate(it, rec)
            }
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * finishedAction for picked files and URIs. It records the upload's name, or "Activity upload"
     * when the name is null, then saves the record and submits it just like onUploadFileReady.
     */
    private fun recordUploadAndSubmit() {
        try {
            mActivity?.let {
                it.userActivityUploadFile = uploadFile?.name ?: "Activity upload"
            }
            mActivity?.userActivityUploadFileStatus = 1
            rec.db?.saveUserActivity(
                mActivity, PrefsUtils.getUserId(
                    rec
                )
            )
            mActivity?.let {
                submitActivityUpdate(it, rec)
            }
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * Disables submit, then passes the record id to the host in two ways: through ResultsInterface
     * and through setResult. Then it leaves the screen. If the host is not a ResultsInterface, the
     * cast throws and the catch skips setResult and the pop.
     */
    private fun popWithActivityResult(userActivity: Activity) {
        try {
            binding.submitButton.isEnabled = false
            val returnIntent = Intent()
            returnIntent.putExtra("disableCompleteButton", userActivity.id)
            (activity as ResultsInterface).setResultIntent(returnIntent)
            // The result is RESULT_CANCELED; the id still travels in the intent extra.
            activity?.setResult(android.app.Activity.RESULT_CANCELED, returnIntent)
            if (DBG) {
                Logger.log(LOG_TAG, "Popping backstack")
            }
            parentFragmentManager.popBackStack()
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    fun initializeComponents() {
        i18n()
    }

    /**
     * rec must be assigned before the userId read and the adapter below. The observer is
     * registered before the saved comment is restored. onLoadFinished fills the box only when it
     * is empty, so restored text is kept whenever the restore runs before the first load.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (DBG) {
            Logger.log(LOG_TAG, "onActivityCreated is called")
        }

        val detailsFrame = view?.findViewById<FrameLayout>(R.id.leftpane)
        // The check is made against this fragment's own inflated view.
        mDualPane = detailsFrame != null && detailsFrame.visibility == View.VISIBLE

        rec = activity?.application as ApplicationState
        rec.activeFragment = this
        linearLayoutManager = LinearLayoutManager(activity)
        binding.recyclerViewComments.layoutManager = linearLayoutManager
        adapter = RecyclerAdapter(ArrayList<Comment>(), rec)
        binding.recyclerViewComments.adapter = adapter
        // Sets three fixed English labels as a placeholder. onLoadFinished replaces them with
        // phrase-based steps. If the view is missing, sv is null and the chain is skipped.
        sv?.state?.steps(mutableListOf("Pending", "Participated", "Completed"))
            ?.animationType(1)
            ?.doneTextColor(Color.rgb(127, 127, 127))
            ?.animationDuration(
                resources.getInteger(android.R.integer.config_shortAnimTime)
            )
            ?.commit()
        // Starts the step view in its done state. updateStepViewForStatus later sets the real
        // state.
        binding.activityStatus.done(true)

        // Bound to the view lifecycle. Each emitted record is passed to onLoadFinished and its
        // comments are added to the adapter.
        myActivityViewModel.getActivity(userId, activityId)
            ?.observe(viewLifecycleOwner) { userActivity -> onActivityLoaded(userActivity, this) }

        initializeComponents()
        if (savedInstanceState != null && savedInstanceState.containsKey("comments")) {
            val et = view?.findViewById<EditText>(R.id.commentText)
            et?.setText(savedInstanceState.getString("comments"))
        }
    }

    /**
     * The result code is not checked. A result with a non-empty file extra sets activityFile.
     * Otherwise, a result with a non-empty media file name loads the media item. Either branch
     * then shows the upload dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            super.onActivityResult(requestCode, resultCode, data)
            // The empty branch does nothing. Extras are dumped only when DBG is set and the intent
            // has extras.
            if (!DBG || null == data || null == data.extras) {
            } else {
                data.extras!!.debugString(LOG_TAG)
            }

            if (DBG) {
                val hasFile =
                    if (data == null || !data.hasExtra("com.garsavo.opmw.file") || data.getStringExtra(
                            "com.garsavo.opmw.file"
                        ) == null
                    ) "null" else data.getStringExtra("com.garsavo.opmw.file")!! + "; size = " + File(
                        data.getStringExtra("com.garsavo.opmw.file")!!
                    ).length()
                Logger.log(
                    LOG_TAG,
                    "Has file? " + hasFile + "; requestCode = "
                            + requestCode
                )
            }
            if (DBG) {
                val mediaFilename =
                    if (data == null || !data.hasExtra("com.garsavo.opmw.mediaFilename")) "null" else data.getStringExtra(
                        "com.garsavo.opmw.mediaFilename"
                    )
                Logger.log(
                    LOG_TAG,
                    "Has media file info? " + mediaFilename
                            + "; requestCode = " + requestCode
                )
            }

            // Checked first, so when both extras are present the file path wins over the media
            // file name.
            if (requestCode == ACTIVITY_UPLOAD_FILE_SELECTED && data != null && data.hasExtra("com.garsavo.opmw.file")
                && data.extras?.getString("com.garsavo.opmw.file") != null && data.extras?.getString(
                    "com.garsavo.opmw.file"
                ) != ""
            ) {
                activityFile = data.extras?.getString("com.garsavo.opmw.file")
                showDialogUploadActivityFile(-1, -1, data)
            } else if (requestCode == ACTIVITY_UPLOAD_FILE_SELECTED && data != null && data.hasExtra(
                    "com.garsavo.opmw.mediaFilename"
                )
                && data.extras?.getString("com.garsavo.opmw.mediaFilename") != ""
            ) {
                // Null here steers uploadSelectedFile into its media-library branch.
                activityFile = null
                // When rec.db is null or the lookup finds nothing, mediaItem is null and the later
                // upload does nothing.
                mediaItem = rec.db?.getUserMedia(
                    PrefsUtils.getUserId(
                        rec
                    ), data.extras?.getString("com.garsavo.opmw.mediaFilename")
                )
                showDialogUploadActivityFile(-1, -1, data)
            }

        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * Creates the binding that the rest of the class reads, and marks this view as not yet
     * resumed.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding =
            ActivityUiBinding.inflate(inflater, container, false)
        val view = binding.root
        started = false
        return view
    }

    /**
     * Delivered on the main thread, and only while registered between onResume and onPause. Action
     * 1 is a failure with a retry button. Action 2 is a failure with only a title change. Action 3
     * is success. Action 4 is a failed upload that is stored as status -1. Other actions do
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileUploadHandler(event: ApplicationUploadEvent) {
        val action = event.action
        val uploadFile = event.uploadFile

        try {
            if (DBG) {
                Logger.log(
                    LOG_TAG,
                    "onFileUpload() called with action: "
                            + action + " on file: " + uploadFile.name
                )
            }
            when (action) {
                1 -> {
                    mProgress?.setTitle(rec.phrases?.getPhrase("file_upload_failed"))
                    val b1 = mProgress?.getButton(ProgressDialog.BUTTON_POSITIVE)
                    b1?.text = rec.phrases?.getPhrase("retry")
                    b1?.setOnClickListener { v -> onResumeUploadClick(v) }
                }
                2 -> {
                    mProgress?.setTitle(rec.phrases?.getPhrase("file_upload_failed"))
                }
                3 -> {
                    mProgress?.setMessage(
                        rec.phrases?.getPhrase(
                            "activity_confirmation"
                        )
                    )
                    // Fills the bar to its maximum on success.
                    mProgress?.run {
                        this.progress = max
                    }
                    val b = mProgress?.getButton(ProgressDialog.BUTTON_POSITIVE)
                    b?.text = rec.phrases?.getPhrase("ok")
                    b?.setOnClickListener { v -> onCancelUploadClick(v) }
                    val negButton = mProgress?.getButton(ProgressDialog.BUTTON_NEGATIVE)
                    negButton?.visibility = View.GONE
                    // Set only here; nothing in this class reads it.
                    fileUploadSuccessful = true
                    // Shows the uploaded name and hides the attach button, so no second file can
                    // be attached from this screen.
                    binding.filePath.text = uploadFile.name
                    binding.attachButton.visibility = View.GONE
                }
                4 -> {
                    mProgress?.setMessage(
                        rec.phrases?.getPhrase(
                            "upload_screen_error_could_not_upload"
                        )
                    )
                    // Clearing this makes a "Required" upload block submit again until a new file
                    // is queued.
                    fileSelected = false
                    mActivity?.userActivityUploadFileStatus = -1
                    rec.db?.saveUserActivity(
                        mActivity,
                        PrefsUtils.getUserId(rec)
                    )

                    if (DBG) {
                        Logger.log(LOG_TAG, "Setting the button to 'OK' and the click listener to remove dialog.")
                    }
                    val b = mProgress?.getButton(ProgressDialog.BUTTON_POSITIVE)
                    b?.text = rec.phrases?.getPhrase("ok")
                    b?.setOnClickListener { v -> onDismissLoadingClick(v) }
                    val negButton = mProgress?.getButton(ProgressDialog.BUTTON_NEGATIVE)
                    negButton?.visibility = View.GONE

                }
            }
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * Sets the bar maximum to the file size on each event. toInt keeps only the low 32 bits of the
     * Long size, so the maximum wraps for files larger than 2,147,483,647 bytes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileUploadProgressHandler(event: UploadFileProgressEvent) {
        val uploadProgress = event.progress
        val state = event.state
        val uploadFile = event.uploadFile

        try {
            if (uploadFile != null) {
                mProgress?.max = uploadFile.size.toInt()
            }
            // State 2 shows the uploading text and state 5 the completed text. Every other state
            // only moves the bar.
            when (state) {
                2 -> {
                    mProgress?.setMessage(rec.phrases?.getPhrase("activity_file_upload"))
                }
                5 -> {
                    mProgress?.setMessage(rec.phrases?.getPhrase("upload_completed"))
                }
            }

            // When mProgress is null, this progress update is lost.
            mProgress?.setProgress(uploadProgress)
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * Re-applies the phrase-based title when the language changes.
     */
    @Synchronized
    override fun onLanguageUpdate() {
        try {
            initializeComponents()
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    /**
     * For null data, it shows a toast and leaves. A full-screen host is finished; otherwise the
     * pop is posted to the main looper. For a record, it fills the fields and the comment box,
     * attaches the watcher, sets the enabled states, checks the due date, and builds the steps.
     * Status-based disabling runs last, so it overrides the earlier choices.
     */
    fun onLoadFinished(userActivity: Activity?) {
        try {
            if (null == userActivity) {
                if (DBG) {
                    Logger.log(LOG_TAG, "onLoadFinished() returned null data")
                }
                Messenger.displayToast("generic_error_item_removed_on_server", -4, rec)
                if (activity is FullScreenFragmentActivity) {
                    if (DBG) {
                        Logger.log(LOG_TAG, "Finishing activity")
                    }
                    (activity as FullScreenFragmentActivity?)!!.finish()
                } else {
                    if (DBG) {
                        Logger.log(LOG_TAG, "Popping backstack")
                    }
                    Handler(Looper.getMainLooper()).post { popFragment(this) }
                }
            } else {
                if (DBG) {
                    Logger.log(LOG_TAG, "onLoadFinished() called for " + userActivity.name)
                }

                mActivity = userActivity

                i18n()
                activity?.title = userActivity.name

                binding.collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT)
                binding.toolbar.title = userActivity.name

                binding.durationTitle.text = rec.phrases?.getPhrase("duration")
                // Any duration other than 1 uses the plural format. With the phrases missing, 5
                // becomes "5 minutes" and 1 becomes "1 minute".
                binding.durationText.text = if (userActivity.duration != 1) {
                    String.format(
                        rec.phrases?.getPhrase(
                            "minutes"
                        ) ?: "%1\$d minutes", userActivity.duration
                    )
                } else {
                    String.format(
                        rec.phrases?.getPhrase(
                            "minute"
                        ) ?: "%1\$d minute", userActivity.duration
                    )
                }
                binding.dueDateTitle.text = rec.phrases?.getPhrase("activity_due_date")
                binding.dueDateText.text =
                    TimeUtils.formatReadableDateTime(userActivity.activityDateDue, true, rec)
                binding.typeTitle.text = rec.phrases?.getPhrase("activity_type")
                binding.typeText.text = userActivity.activityType

                binding.descriptionExpandTextView.text =
                    Html.fromHtml(userActivity.description)
                binding.closureText.text = Html.fromHtml(userActivity.activityClosure)
                binding.completeHeader.text = rec.phrases?.getPhrase("activity_complete")
                binding.commentTitle.text = rec.phrases?.getPhrase("activity_add_comment")
                binding.commentTitle2.text = rec.phrases?.getPhrase("activity_comments")
                // Fills the box only when it is empty, so typed or restored text survives later
                // loads.
                if (binding.commentText.text.toString() == "") {
                    binding.commentText.setText("" + userActivity.userActivityComment)
                }
                // Each edit to non-empty text enables submit and attach, then saves the comment
                // into the record and the database. Clearing the box disables both buttons but
                // does not save the empty text.
                binding.commentText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }

                    override fun afterTextChanged(s: Editable) {
                        if (s.isNotEmpty()) {
                            binding.submitButton.isEnabled = true
                            binding.attachButton.isEnabled = true
                            mActivity?.userActivityComment = s.toString()
                            rec.db?.saveUserActivity(
                                mActivity,
                                PrefsUtils.getUserId(rec)
                            )

                        } else {
                            binding.submitButton.isEnabled = false
                            binding.attachButton.isEnabled = false
                        }
                    }
                })

                // Buttons start enabled when either the stored comment or the current box text is
                // non-empty.
                if (userActivity.userActivityComment.isEmpty()) {
                    if (binding.commentText.text.isEmpty()) {
                        binding.submitButton.isEnabled = false
                        binding.attachButton.isEnabled = false
                    } else {
                        binding.submitButton.isEnabled = true
                        binding.attachButton.isEnabled = true
                    }
                } else {
                    binding.submitButton.isEnabled = true
                    binding.attachButton.isEnabled = true
                }

                // Uses the default locale, and the parse is not lenient to other layouts. A parse
                // failure leaves dueDate null and is logged even when DBG is false.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                var dueDate: Date? = null
                try {
                    dueDate = sdf.parse(userActivity.activityDateDue)
                } catch (e: ParseException) {
                    Logger.log(LOG_TAG, e)
                }
                // Due times less than one day after the epoch, such as those that parse to under
                // 86,400,000 ms, hide the due date row.
                if (dueDate != null && dueDate.time < DateUtils.DAY_IN_MILLIS) {
                    binding.dueDateTitle.visibility = View.GONE
                    binding.dueDateText.visibility = View.GONE
                    binding.dateSpace.visibility = View.GONE
                }

                // An unparseable due date is treated like an overdue one
                if (dueDate != null && (dueDate.time >= System.currentTimeMillis()
                            || dueDate.time <= DateUtils.DAY_IN_MILLIS)
                ) {
                } else {
                    // Reached when the due time is past and later than one day after the epoch, or
                    // when the date did not parse. It shows the overdue message after 250 ms and
                    // locks the comment box and buttons.
                    Handler().postDelayed({ showOverdueDialog(this) }, 250)
                    binding.submitButton.isEnabled = false
                    binding.commentText.isEnabled = false
                    binding.attachButton.isEnabled = false
                }

                // Only the exact strings "Required" and "Optional" keep the attachment row
                // visible.
                val attachMode = mActivity?.activityUploadFile

                if (attachMode == "Required" || attachMode == "Optional") {
                    // For example, "Required" with status 1 and a stored name "report.pdf" shows
                    // "Required( report.pdf)". Without status 1, only the mode is shown.
                    binding.filePath.text = userActivity.activityUploadFile + if (null != mActivity && mActivity!!.userActivityUploadFileStatus == 1) "( " + mActivity?.userActivityUploadFile + ")" else ""
                    binding.attachButton.setOnClickListener { v -> onAttachClick(v) }
                } else {
                    //Hide attachment field and button
                    binding.attachGroup.visibility = View.GONE
                }
                // Taken from the stored status, so a file uploaded on an earlier visit already
                // satisfies the "Required" check.
                fileSelected = userActivity.userActivityUploadFileStatus == 1

                // Records the user can complete get two steps (pending, completed); all others get
                // three (pending, participated, completed). These calls use phrases without ?.,
                // unlike the rest of the class.
                val steps: MutableList<String>
                if (userActivity.canUserComplete) {
                    steps = mutableListOf(
                        rec.phrases.getPhrase("activity_pending"),
                        rec.phrases.getPhrase("activity_completed")
                    )
                } else {
                    steps = mutableListOf(
                        rec.phrases.getPhrase("activity_pending"),
                        rec.phrases.getPhrase("activity_participated"),
                        rec.phrases.getPhrase("activity_completed")
                    )
                }
                if (DBG) {
                    Logger.log(LOG_TAG, "Steps list: $steps; Status: ${userActivity.activityStatus}")
                }
                sv?.state?.steps(steps)?.commit()

                // Moves the step view to the record's status 500 ms later, on the host's UI
                // thread.
                Handler().postDelayed({ updateStepViewOnUiThread(userActivity, this) }, 500)

                // "Participated" hides the attachment row. "Completed" also locks the comment box
                // and both buttons. Other statuses keep the states set above, including the
                // overdue lock.
                when (userActivity.activityStatus) {
                    "Participated" -> {
                        binding.attachGroup.visibility = View.GONE
                    }
                    "Completed" -> {
                        binding.submitButton.isEnabled = false
                        binding.commentText.isEnabled = false
                        binding.attachButton.isEnabled = false
                        binding.attachGroup.visibility = View.GONE
                    }
                }

                // The listener captures this load's record. A later load replaces it with the
                // newer record.
                binding.submitButton.setOnClickListener { v -> onSubmitClick(userActivity, v) }
            }

        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    /**
     * Ends upload event delivery. Events sent while paused are not received by this fragment.
     */
    @Synchronized
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        if (DBG) {
            Logger.log(LOG_TAG, "onPause is called")
        }
    }

    /**
     * Reassigns rec and registers for events at most once. It re-applies texts on resumes after
     * the first one. When visible with a pending request code, it resets the argument to 0 and
     * clears the host's stored result.
     */
    @Synchronized
    override fun onResume() {
        super.onResume()
        if (DBG) {
            Logger.log(LOG_TAG, "onResume is called")
        }
        rec = activity?.application as ApplicationState
        rec.activeFragment = this

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (started) {
            initializeComponents()
        }
        if (isVisible) {
            if (arguments != null && arguments?.containsKey("requestCode") == true) {
                val requestCode = arguments?.getInt("requestCode")
                val resultCode = (activity as ResultsInterface).resultCode
                val data = (activity as ResultsInterface).resultIntent
                arguments?.putInt("requestCode", 0)
                (activity as ResultsInterface).resultIntent = null
                (activity as ResultsInterface).resultCode = 0
            }
        }

        started = true
    }

    /**
     * Stores the comment text under "comments", which onActivityCreated restores into the box.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (null != view) {
            val et = view?.findViewById<EditText>(R.id.commentText)
            outState.putString("comments", et?.text.toString())
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Only logs the action when DBG is set.
     */
    override fun onStateUpdate(action: Int, update: Bundle?) {
        if (DBG) {
            Logger.log(LOG_TAG, "onStateUpdate(): $action")
        }
    }

    /**
     * Passes the host activity, action and message to ValidationUtils along with rec.
     */
    @Synchronized
    override fun onValidationUpdate(action: Int, validationMessage: String) {
        try {
            val activity = activity
            ValidationUtils.processActivityValidationRequest(
                activity,
                action,
                validationMessage,
                rec
            )
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }


    /**
     * Stamps the record with the current time as date, '+', time, a space and a numeric offset
     * such as -0500. It then hands the record to Updater, starts a sync, and shows the
     * confirmation toast. If rec's active fragment is an ActivityFragment, it runs this fragment's
     * popWithActivityResult on that fragment's host thread.
     */
    fun submitActivityUpdate(data: Activity, state: ApplicationState?) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd+HH:mm:ss Z", Locale.US)
            data.userActivityUpdate = sdf.format(Date())
            Updater.updateActivity(data, state)
            if (DBG) {
                Logger.log(LOG_TAG, "Starting the sync if there are updates.")
            }
            SyncUtils.syncWhenUpdatesExist(
                state
            )
            Messenger.displayToast("activity_confirmation", state)
            val fragment = state?.activeFragment
            if (fragment is ActivityFragment) {
                fragment.activity?.runOnUiThread { popWithActivityResult(data) }

            }
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }

    }

    companion object {

        /**
         * With DBG false, only the Logger.log calls that are not guarded by DBG produce output.
         */
        val LOG_TAG = "ActivityFragment"
        val DBG = false

        /**
         * Uses the given bundle as the arguments, or an empty bundle when it is null. Either way
         * the arguments are never null afterwards, so the requestCode writes in uploadFile and
         * onResume take effect.
         */
        fun newInstance(args: Bundle?): ActivityFragment {
            val me = ActivityFragment()
            if (args != null) {
                if (DBG) {
                    Logger.log(
                        LOG_TAG,
                        "activity id is " + args.getInt("com.garsavo.opmw.id", -1)
                    )
                }
                me.arguments = args
            } else {
                me.arguments = Bundle()
            }
            return me
        }

        /**
         * When the fragment has no host activity, the update is dropped.
         */
        private fun updateStepViewOnUiThread(userActivity: Activity, fragment: ActivityFragment) {
            fragment.activity?.runOnUiThread { updateStepViewForStatus(userActivity, fragment) }

        }

        /**
         * Pending selects step 0 and Participated selects step 1, both not done. Completed selects
         * the last step: index 1 of the two-step list or index 2 of the three-step list, marked
         * done. Any other status leaves the view unchanged.
         */
        private fun updateStepViewForStatus(userActivity: Activity, fragment: ActivityFragment) {
            when (userActivity.activityStatus) {
                "Pending" -> {
                    fragment.sv?.go(0, true)
                    fragment.sv?.done(false)
                }
                "Participated" -> {
                    fragment.sv?.go(1, true)
                    fragment.sv?.done(false)
                }
                "Completed" -> {
                    if (userActivity.canUserComplete) {
                        fragment.sv?.go(1, true)
                    } else {
                        fragment.sv?.go(2, true)
                    }
                    fragment.sv?.done(true)
                }
            }
        }

        /**
         * Posted from onLoadFinished so that the pop runs after the current callback returns.
         */
        private fun popFragment(fragment: ActivityFragment) {
            fragment.parentFragmentManager.popBackStack()
        }

        /**
         * Fills the screen before adding the comments, and the adapter receives the record's
         * comments on every emission.
         */
        private fun onActivityLoaded(userActivity: Activity, fragment: ActivityFragment) {
            if (DBG) {
                Logger.log(
                    LOG_TAG,
                    "Loading " + userActivity.comments?.size
                        + " comments for activity " + userActivity.id + ": "
                        + userActivity.name
                )
            }
            fragment.onLoadFinished(userActivity)
            fragment.adapter.addData(userActivity.comments)
        }

        /**
         * Shown under the tag "dialog28". Any result goes to onOverdueDialogResult, which leaves
         * the screen.
         */
        private fun showOverdueDialog(fragment: ActivityFragment) {
            val bundle2 = Bundle()
            bundle2.putString("title", fragment.rec.phrases?.getPhrase("activity"))
            bundle2.putString(
                "message",
                fragment.rec.phrases?.getPhrase("activity_overdue")
            )
            bundle2.putString("ok", fragment.rec.phrases?.getPhrase("ok"))
            val f = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_MESSAGE, bundle2)
            f.subscribeToDialogEvents { which, extras -> fragment.onOverdueDialogResult(which, extras) }
            val t = fragment.parentFragmentManager
            f.show(t, "dialog28")
        }

        /**
         * Same timestamp, update and sync steps as the instance method, but with no toast and no
         * pop. It has no try, so exceptions reach the caller.
         */
        fun submitActivityUpdate(data: Activity, state: ApplicationState?) {
            val sdf = SimpleDateFormat("yyyy-MM-dd+HH:mm:ss Z", Locale.US)
            data.userActivityUpdate = sdf.format(Date())
            Updater.updateActivity(data, state)
            if (DBG) {
                Logger.log(LOG_TAG, "Starting the sync if there are updates.")
            }
            SyncUtils.syncWhenUpdatesExist(
                state
            )
        }
    }
}
