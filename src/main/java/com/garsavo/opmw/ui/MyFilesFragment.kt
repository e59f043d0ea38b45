/*
 * Runs the "My files" screen, which offers two buttons: one opens MyMediaFragment in place of this
 * fragment, and the other opens the system image picker. Results arrive in onActivityResult,
 * either straight from the platform or replayed by onResume from the host's ResultsInterface
 * fields, and are routed by callingActivity. Two routes hand a result to the host after 220 ms,
 * through a companion helper that sets resultIntent and setResult and then finishes a full-screen
 * host or pops the back stack. Any other callingActivity value sends a captured picture to a
 * confirm dialog that either uploads or deletes recordPath. recordPath lives in the companion, so
 * every instance shares it.
 */
package com.garsavo.opmw.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.garsavo.opmw.ApplicationState
import com.garsavo.opmw.R
import com.garsavo.opmw.connection.ApplicationEventListener
import com.garsavo.opmw.constants.DialogID
import com.garsavo.opmw.constants.Path
import com.garsavo.opmw.containers.ResultsInterface
import com.garsavo.opmw.util.FileUtils
import com.garsavo.opmw.util.Logger
import com.garsavo.opmw.util.ValidationUtils

// Fragment for the "My files" screen.
// The user can pick an item from My Media or a picture through the system
// file picker, and the chosen file is handed back to the calling screen.
class MyFilesFragment : OnPointFragment(), ApplicationEventListener {
    private var mDualPane = false
    /**
     * Set lazily in onActivityCreated or onResume; while null, onValidationUpdate and
     * onLanguageUpdate return early and i18n would throw on its !! reads.
     */
    private var applicationState: ApplicationState? = null
    /**
     * Reset with each new view. onActivityCreated already runs i18n once, so onResume reruns it
     * only from the second resume of the same view onward.
     */
    private var started = false
    /**
     * The default routes results to deliverSelectionResult. A "com.garsavo.opmw.from" argument or
     * result extra replaces it, and the value persists for later results.
     */
    private var callingActivity: String? = "forwardFileBackToRequester"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.myfiles, container, false)
        // The white background is applied only when the fragment was placed in the R.id.details
        // container.
        if (id == R.id.details) {
            val parent = view.findViewById<View>(R.id.parent) as ScrollView
            parent.setBackgroundResource(R.drawable.onpoint_white)
        }
        this.started = false
        return view
    }

    @Synchronized
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (DBG) {
            Logger.log(LOG_TAG, "onActivityResult() called with requestCode=" + requestCode +
                    "; resultCode=" + resultCode)
        }

        // Dumping all received extras
        if (intent != null && intent.extras != null) {
            val extras = intent.extras!!
            for (key in extras.keySet()) {
                if (DBG) {
                    Logger.log(LOG_TAG, "onActivityResult() called with extra " +
                            key + "=" + intent.getStringExtra(key))
                }
            }
        }
        // A result extra overrides the argument value, and because the field is kept, it also
        // decides how later results are routed.
        if (intent != null && intent.hasExtra("com.garsavo.opmw.from")) {
            callingActivity = intent.getStringExtra("com.garsavo.opmw.from")
        }
        // The result is handled after a short delay.
        if (callingActivity == "forumAvatar") {
            // For forum avatars, the chosen file name is sent back to the caller.
            val handler = Handler()
            // This route reads only the "com.garsavo.opmw.file" extra or the camera path; a picker
            // Uri or a media file name is not forwarded.
            val r = Runnable { deliverRecordResult(intent, requestCode, resultCode, this) }
            // Handler() binds to the calling thread's looper, so the runnable runs there 220 ms
            // later; by then the fragment may be detached, and the helper's catch swallows the
            // resulting error.
            handler.postDelayed(r, 220L)
        } else if (callingActivity == "forwardFileBackToRequester") {
            // The chosen file, media file name or picked content is given back
            // to the parent activity.
            val handler = Handler()
            val r = Runnable { deliverSelectionResult(intent, requestCode, resultCode, this) }
            handler.postDelayed(r, 220L)
        } else if (requestCode == IMAGE_CAPTURED && resultCode == Activity.RESULT_OK) {
            if (DBG) {
                Logger.log(LOG_TAG, "Image captured, result ok.")
            }
            val handler = Handler()

            // The upload-choice dialog is shown after a short wait.
            val r = Runnable { showUploadFileDialogSafely(this) }
            // The confirm dialog comes 500 ms after the camera returns; showUploadFileDialogSafely
            // catches failures such as a missing fragment manager.
            handler.postDelayed(r, 500)
        } else if ((requestCode == IMAGE_CAPTURED && resultCode == Activity.RESULT_CANCELED)
                || requestCode == UPLOAD_FILE) {
            // If the image creation failed or the file was uploaded, we remove the image
            if (FileUtils.fileExists(recordPath)) {
                FileUtils.deleteFile(recordPath)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        try {
            if (DBG) {
                Logger.log(LOG_TAG, "onActivityCreated is called")
            }
            if (applicationState == null) {
                // If the cast or requireActivity throws, the catch below only logs, and the two
                // buttons are then left without listeners.
                applicationState = requireActivity().application as ApplicationState
                applicationState!!.setActiveFragment(this)
            }

            // Path of the camera picture
            recordPath = Path.RECORD_DIRECTORY + "/record.jpg"

            // The caller may tell where the request comes from
            if (arguments != null && requireArguments().containsKey("com.garsavo.opmw.from")) {
                // getString can return null here; a null callingActivity skips both delivery
                // routes in onActivityResult.
                callingActivity = requireArguments().getString("com.garsavo.opmw.from")
            }

            // Use My Media
            var button = requireView().findViewById<View>(R.id.use_my_media) as Button
            // The companion helpers receive the fragment explicitly, because they are static
            // members.
            button.setOnClickListener { v -> openMediaFragmentBody(this, v) }

            // Select file
            button = requireView().findViewById<View>(R.id.select_picture) as Button
            // The picker's result returns with request code SYSTEM_FILE_SELECTED.
            button.setOnClickListener { v -> launchFilePicker(this, v) }

            // We set the language for the menu buttons
            this.i18n()
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    override fun onStateUpdate(state: Int, optionalParams: Bundle) {
        // no operation
    }

    fun onThumbnailDownload(fileName: String?, id: Int) {}

    @Synchronized
    override fun onValidationUpdate(validationType: Int, validationMessage: String) {
        if (applicationState == null) {
            return
        }
        try {
            // Validation handling is passed on with the current activity, which may be null when
            // the fragment is detached.
            ValidationUtils.processActivityValidationRequest(activity, validationType, validationMessage, applicationState)
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    @Synchronized
    override fun onLanguageUpdate() {
        if (applicationState == null) {
            return
        }
        try {
            i18n()
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    @Synchronized
    override fun onPause() {
        super.onPause()
        if (DBG) {
            Logger.log(LOG_TAG, "onPause is called")
        }
    }

    @Synchronized
    override fun onResume() {
        super.onResume()
        try {
            if (DBG) {
                Logger.log(LOG_TAG, "onResume is called")
            }
            if (applicationState == null) {
                applicationState = requireActivity().application as ApplicationState
                applicationState!!.setActiveFragment(this)
            }
            // Results are replayed only while the fragment is visible; a hidden fragment keeps its
            // "requestCode" argument for a later resume.
            if (isVisible) {
                var requestCode: Int
                val args = arguments
                // openMediaFragmentBody stores "requestCode" before swapping in MyMediaFragment.
                // When this fragment resumes, the host's stored resultCode and resultIntent are
                // fed through onActivityResult, and then the key and resultCode are cleared so the
                // same result is not replayed again.
                if (args != null && args.containsKey("requestCode")) {
                    requestCode = args.getInt("requestCode")
                    // A null host gives 0; a host that is not a ResultsInterface throws
                    // ClassCastException, which the catch below only logs.
                    val resultCode = (activity as ResultsInterface?)?.resultCode ?: 0
                    val resultIntent = (activity as ResultsInterface?)?.resultIntent
                    onActivityResult(requestCode, resultCode, resultIntent)
                    // The key is removed from the arguments and the host's resultCode drops to 0.
                    args.remove("requestCode") // We clear previous requestCode
                    (activity as ResultsInterface?)!!.resultCode = 0 // We clear the previous resultCode
                }
            }
            // The first resume after onCreateView skips i18n because onActivityCreated has just
            // run it.
            if (this.started) {
                i18n()
            }
            this.started = true
        } catch (e: Exception) {
            if (DBG) {
                Logger.log(LOG_TAG, e)
            }
        }
    }

    /**
     * Titles and descriptions come from the arguments when present, otherwise from phrases; the
     * button labels always come from phrases. This needs a view and a non-null applicationState,
     * otherwise it throws and the callers catch.
     */
    private fun i18n() {
        if (arguments != null && requireArguments().containsKey("title")) {
            requireActivity().title = requireArguments().getString("title")
        } else {
            requireActivity().title = applicationState!!.phrases.getPhrase("my_pictures")
        }
        if (arguments != null && requireArguments().containsKey("description")) {
            (requireView().findViewById<View>(R.id.my_pictures_description) as TextView).text =
                requireArguments().getString("description")
        } else {
            (requireView().findViewById<View>(R.id.my_pictures_description) as TextView).text =
                applicationState!!.phrases.getPhrase("my_pictures_description")
        }
        (requireView().findViewById<View>(R.id.use_my_media) as TextView).text =
            applicationState!!.phrases.getPhrase("my_media")
        (requireView().findViewById<View>(R.id.select_picture) as TextView).text =
            applicationState!!.phrases.getPhrase("activity_file")
    }

    /**
     * Builds a generic confirm dialog with localized texts; its answer goes to
     * handleUploadDialogResult, which uploads or deletes recordPath.
     */
    private fun showUploadFileDialog() {
        if (DBG) {
            Logger.log(LOG_TAG, "showUploadFileDialog() called")
        }
        val fragmentArguments = Bundle()
        fragmentArguments.putString("title", applicationState!!.phrases.getPhrase("save_picture_dialog_title"))
        fragmentArguments.putString("message", applicationState!!.phrases.getPhrase("save_picture_dialog_text"))
        fragmentArguments.putSerializable("yes", applicationState!!.phrases.getPhrase("yes"))
        fragmentArguments.putSerializable("no", applicationState!!.phrases.getPhrase("no"))
        val dialog = CustomDialogFragment.newInstance(DialogID.DIALOG_GENERIC_CONFIRM, fragmentArguments)
        dialog.subscribeToDialogEvents { result, extras ->
            handleUploadDialogResult(this, result, extras)
        }
        dialog.show(parentFragmentManager, "dialog34")
    }

    companion object {
        /**
         * With DBG false, every Logger call in this class is skipped, caught exceptions included.
         */
        private const val DBG = false
        private const val LOG_TAG = "MyFilesFragment"

        // Request codes
        private const val IMAGE_CAPTURED = 0
        /**
         * Returned from UploadFileScreen; onActivityResult then deletes recordPath, whatever the
         * result code.
         */
        private const val UPLOAD_FILE = 1
        /**
         * Only stored in the arguments for the onResume replay; onActivityResult does not test
         * this value itself.
         */
        private const val IMAGE_SELECTED = 2
        /**
         * Only this code together with RESULT_OK lets deliverSelectionResult forward a picked Uri.
         */
        private const val SYSTEM_FILE_SELECTED = 3
        /**
         * Held in the companion, so every instance reads and deletes the same file path.
         */
        private var recordPath: String = Path.RECORD_DIRECTORY + "/record.jpg"

        @JvmStatic
        fun newInstance(arguments: Bundle?): MyFilesFragment {
            val fragment = MyFilesFragment()

            // Supply input arguments as an argument.
            if (arguments != null) {
                // A null argument becomes an empty Bundle, so later requireArguments calls, such
                // as in openMediaFragmentBody, do not throw.
                fragment.setArguments(arguments)
            } else {
                fragment.setArguments(Bundle())
            }
            return fragment
        }


        // Opens the system picker for an image file.
        private fun launchFilePicker(myFilesFragment: MyFilesFragment, v: View?) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setType("image/*")
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // The request is started on the fragment, so the result comes back to this fragment's
            // onActivityResult.
            myFilesFragment.startActivityForResult(intent, SYSTEM_FILE_SELECTED)
        }
        // Sends the chosen file name back to the calling activity through
        // ResultsInterface.
        private fun deliverRecordResult(
            data: Intent?,
            requestCode: Int,
            resultCode: Int,
            myFilesFragment: MyFilesFragment?
        ) {
            // Stays empty unless a file extra or a non-cancelled camera result exists, and an
            // empty name is still sent. For example, a SYSTEM_FILE_SELECTED result carrying only a
            // Uri sends an empty "com.garsavo.opmw.file".
            var fileName = ""
            try {
                val intent: Intent
                if (data != null && data.hasExtra("com.garsavo.opmw.file")) {
                    fileName = data.getStringExtra("com.garsavo.opmw.file") ?: ""
                } else {
                    // A captured picture is sent back as the file.
                    if (requestCode == IMAGE_CAPTURED && resultCode != Activity.RESULT_CANCELED) {
                        fileName = recordPath
                    }
                }
                if (DBG) {
                    Logger.log(LOG_TAG, "Sending file name back to calling activity: $fileName")
                }
                intent = Intent()
                intent.putExtra("com.garsavo.opmw.file", fileName)
                (myFilesFragment!!.activity as ResultsInterface?)!!.resultIntent = intent
                // The result code passed is IMAGE_CAPTURED, whose value is 0, whatever the request
                // code was.
                myFilesFragment.requireActivity().setResult(IMAGE_CAPTURED, intent)
                // A full screen activity is finished, otherwise the fragment is popped
                if (myFilesFragment.activity is FullScreenFragmentActivity) {
                    if (DBG) {
                        Logger.log(LOG_TAG, "Finishing activity")
                    }
                    myFilesFragment.requireActivity().finish()
                } else {
                    if (DBG) {
                        Logger.log(LOG_TAG, "Popping backstack")
                    }
                    // Remove this fragment from the back stack
                    myFilesFragment.parentFragmentManager.popBackStack()
                }
            } catch (e: Exception) {
                if (DBG) {
                    Logger.log(LOG_TAG, e)
                }
            }
        }

        /**
         * Forwards the first match in this order: the "com.garsavo.opmw.file" extra, the
         * "com.garsavo.opmw.mediaFilename" extra, recordPath for a non-cancelled camera result,
         * then a picked Uri. For example, data with both extras forwards only the file, under its
         * own key.
         */
        private fun deliverSelectionResult(
            data: Intent?,
            requestCode: Int,
            resultCode: Int,
            myFilesFragment: MyFilesFragment?
        ) {
            var fileName = ""
            try {
                val intent = Intent()
                if (data != null && data.hasExtra("com.garsavo.opmw.file")) {
                    fileName = data.getStringExtra("com.garsavo.opmw.file") ?: ""
                    intent.putExtra("com.garsavo.opmw.file", fileName)
                } else if (data != null && data.hasExtra("com.garsavo.opmw.mediaFilename")) {
                    fileName = data.getStringExtra("com.garsavo.opmw.mediaFilename") ?: ""
                    intent.putExtra("com.garsavo.opmw.mediaFilename", fileName)
                } else {
                    // A captured picture is sent back as the file.
                    if (requestCode == IMAGE_CAPTURED && resultCode != Activity.RESULT_CANCELED) {
                        fileName = recordPath
                        intent.putExtra("com.garsavo.opmw.file", fileName)
                    } else {
                        // A cancelled pick falls through, so an intent without extras is still
                        // delivered and the screen still closes.
                        if ((requestCode == SYSTEM_FILE_SELECTED) && (resultCode == Activity.RESULT_OK) && (data != null)) {
                            val selectedFileUri = data.data
                            if (selectedFileUri != null) {
                                // The Uri goes back as the file, in text as MyMediaFragment sends
                                // a picked file. fileName stays empty, so the log line shows no
                                // name for a picked file.
                                intent.putExtra("com.garsavo.opmw.file", selectedFileUri.toString())
                            }
                        }
                    }
                }
                if (DBG) {
                    Logger.log(LOG_TAG, "Sending file name back to calling activity: $fileName")
                }
                (myFilesFragment!!.activity as ResultsInterface?)!!.resultIntent = intent
                // Like deliverRecordResult, this passes IMAGE_CAPTURED (0) as the result code.
                myFilesFragment.requireActivity().setResult(IMAGE_CAPTURED, intent)
                // A full screen activity is finished, otherwise the fragment is popped
                if (myFilesFragment.activity is FullScreenFragmentActivity) {
                    if (DBG) {
                        Logger.log(LOG_TAG, "Finishing activity")
                    }
                    myFilesFragment.requireActivity().finish()
                } else {
                    if (DBG) {
                        Logger.log(LOG_TAG, "Popping backstack")
                    }
                    // Remove this fragment from the back stack
                    myFilesFragment.parentFragmentManager.popBackStack()
                }
            } catch (e: Exception) {
                if (DBG) {
                    Logger.log(LOG_TAG, e)
                }
            }
        }

        /**
         * Runs from a delayed Handler callback, so any failure is caught here and only logged.
         */
        private fun showUploadFileDialogSafely(myFilesFragment: MyFilesFragment) {
            try {
                myFilesFragment.showUploadFileDialog()
            } catch (e: Exception) {
                if (DBG) {
                    Logger.log(LOG_TAG, e)
                }
            }
        }

        /**
         * Only results 0 and 1 are handled; any other value leaves the picture on disk.
         */
        private fun handleUploadDialogResult(
            myFilesFragment: MyFilesFragment,
            result: Int,
            extras: Bundle?
        ) {
            when (result) {
                0 -> {
                    // Hands the recorded picture to the upload screen.
                    val intent = Intent(myFilesFragment.activity, UploadFileScreen::class.java)
                    intent.putExtra("com.garsavo.opmw.type", "image")
                    intent.putExtra("com.garsavo.opmw.from", "recording")
                    intent.putExtra("com.garsavo.opmw.file", recordPath)
                    // The return reaches the UPLOAD_FILE branch of onActivityResult, which deletes
                    // recordPath only when callingActivity matches neither route value.
                    myFilesFragment.startActivityForResult(intent, UPLOAD_FILE)
                }

                1 ->                     // If we don't want to upload the recording, we just delete the record file
                    if (FileUtils.fileExists(recordPath)) {
                        FileUtils.deleteFile(recordPath)
                    }
            }
        }

        private fun openMediaFragmentBody(myFilesFragment: MyFilesFragment, v: View?) {
            // The "requestCode" value is written into this fragment's own arguments, so that
            // onResume replays the host's result when the back stack returns here.
            myFilesFragment.requireArguments().putInt("requestCode", IMAGE_SELECTED)
            val arguments = Bundle()
            // We pass on where the request comes from
            arguments.putString("com.garsavo.opmw.from", myFilesFragment.callingActivity)
            // We pass on whether we run inside an activity
            arguments.putBoolean("isActivity", myFilesFragment.requireArguments().getBoolean("isActivity", false))
            val fragmentManager: FragmentManager = myFilesFragment.parentFragmentManager
            // Replacing R.id.details and adding to the back stack lets a pop bring this fragment
            // back and resume it.
            fragmentManager.beginTransaction()
                .replace(R.id.details, MyMediaFragment.newInstance(arguments))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit()
        }
    }
}
