/*
 * Shows SAMI subtitle files (.smi) as a scrollable list of sentences for one language class at a
 * time. A file from an ACTION_VIEW intent or from the picker is first copied to a private file
 * (saved/savedFile.smi). That copy is decoded with the charset chosen in mCharList. getLanguages
 * collects the class tags from the style comment block, getSentens splits the SYNC blocks into
 * sentences sorted by time, and setLangSpinner and showSentense fill the spinner and the ListView.
 * mSentList keeps every language's sentences for the tap and save handlers. SharedPreferences keep
 * the last file name, the language (as Gson JSON), the scroll position and the charset index, so
 * the next plain launch reopens the same view.
 */
package com.dralelio.jackson.simplesmiviewer

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.GsonBuilder

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Method
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {
    /**
     * Starts as the main screen banner; the ad menu item reassigns it to the banner inside the ad
     * dialog.
     */
    private lateinit var mAdView : AdView
    /**
     * Sentences of all languages in one list, sorted by sync start; each absPosition equals its
     * index here, which the tap handler's neighbour search depends on. A new list replaces it on
     * every successful read.
     */
    private var mSentList = mutableListOf<SmiSentens>()
    /**
     * Charset names passed to Charset.forName and shown in the charset dialog; mCharsetIdx indexes
     * this list and is persisted, so reordering entries changes what a stored index means.
     */
    private val mCharList = mutableListOf<String>()
    /**
     * Set to 0 whenever the sample asset is opened, in addition to the value restored from
     * preferences.
     */
    private var mCharsetIdx: Int = 0
    private var mSmiFileName = ""
    /**
     * Epoch milliseconds of the last first Back press; starting at 0 means the first press always
     * lands in the warning branch.
     */
    private var lastTimeBackPressed: Long = 0
////////////////////////////////////////////////////////////////////////// onCreat 함수
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Filled before any read, because the read methods index this list with the restored
        // mCharsetIdx.
        mCharList.add("EUC-KR")
        mCharList.add("UTF-8")
        mCharList.add("US-ASCII")
        mCharList.add("ISO_8859_1")
        mCharList.add("UTF_16BE")
        mCharList.add("UTF_16LE")
        mCharList.add("UTF_16")

        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // The request is asynchronous and its return value is ignored, so loading continues
        // without waiting for the user's answer.
        checkAndRequestPermissions()
        // Restored before any read so the file is decoded with the last chosen charset; 0 (first
        // entry) when never saved.
        mCharsetIdx = loadIntSetting(prefCharset)
        ///Load SMI
        val incomingData = intent?.data
        val incomingAction = intent?.action
        // Opened from another app. If data is null, saveResult stays null and nothing is read;
        // result 1 (rejected extension) also reads nothing, leaving the list empty.
        if (incomingAction == Intent.ACTION_VIEW) {
            // EXTERNAL ACCESS
            var saveResult:Int? = null
            if (incomingData != null) {
                saveResult = saveDataToInternalStorage(incomingData)
            }
            if (saveResult == 0) {  //normal
                readSMIfileFromInternal()
            }
            // Copying to private storage failed, so the content URI is read directly instead of
            // the copy.
            if (saveResult == 2) { //only read
                readSMIfile(false,incomingData.toString())
            }
        } else {  //INTERNAL ACCESS
            val gson = GsonBuilder().create()
            // loadStringSetting gives "" when no language was stored; the resulting tarLang then
            // makes getLangSpinIndex fall back to the first spinner entry.
            val tarLang = gson.fromJson(loadStringSetting(prefContLastLang), SmiLang::class.java)
            val recentFile = loadStringSetting(prefContLastFileName)
            // An empty stored name means the last view was the sample; readSMIfile with an empty
            // path opens the bundled asset.
            if (recentFile == "") {
                Toast.makeText(this,"Sample.smi",Toast.LENGTH_LONG).show()
                readSMIfile(true,recentFile,tarLang)
            } else {
                Toast.makeText(this,recentFile,Toast.LENGTH_LONG).show()
                // Rereads the private copy and restores the language and the row saved by
                // saveContPos on the last double Back exit.
                readSMIfileFromInternal(tarLang, loadIntSetting(prefContLastPos))
            }
        }

        val spinLang = findViewById<Spinner>(R.id.spinLang)
        spinLang.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // firstVisiblePosition is a row index in the previous language's filtered list, so
                // the new language opens at the same row number, not necessarily the same time.
                if (position >=0) {
                    val curSelLangTag = spinLang.getItemAtPosition(position) as SmiLang
                    val lvScripts = findViewById<ListView>(R.id.lvScripts)
                    val curPos = lvScripts.firstVisiblePosition
                    showSentense(curSelLangTag,mSentList,curPos)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val lvScript = findViewById<ListView>(R.id.lvScripts)
        // A tap shows the other languages' text for the tapped sentence, matched by sync start
        // time.
        lvScript.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val rootView = parent!!
                // Two or more spinner entries means at least two language classes were found.
                if (findViewById<Spinner>(R.id.spinLang).adapter.count >= 2) {
                    val langSpinner = findViewById<Spinner>(R.id.spinLang)
                    val curLang = langSpinner.selectedItem as SmiLang

                    val lvScript = findViewById<ListView>(R.id.lvScripts)
                    val lvItem = lvScript.getItemAtPosition(position) as SmiSentens
                    val targetSyncTime = lvItem.syncStart

                    // Exact match: every other-language sentence with the same syncStart,
                    // concatenated with no separator.
                    val prevPureSentList = mSentList.filter { it.syncStart == targetSyncTime && it.langTag != curLang.langTag }.map { it.toString() }
                    var prevPureMessage = ""
                    if (prevPureSentList.isNotEmpty()) {
                        prevPureMessage = prevPureSentList.joinToString("")
                    } else {   //No matching sync time: show the nearest other-language sentences within 20 entries on each side
                        var prevPureStr = ""
                        // absPosition indexes mSentList, which holds all languages. prevStartIdx
                        // >= prevEndIdx always holds, so the backward scan runs from absPosition-1
                        // down to absPosition-20 or 0, whichever is reached first. Example:
                        // absPosition 5 checks 4..0; the stop at -15 is never reached.
                        val targetAbsPos = lvItem.absPosition
                        val prevStartIdx = targetAbsPos - 1
                        val prevEndIdx = targetAbsPos -20
                        if (prevStartIdx >= prevEndIdx) {
                            run Onward@{for (i in prevStartIdx downTo 0) {
                                // Takes only the nearest earlier sentence of a different language
                                // and stops.
                                if (mSentList[i].langTag != curLang.langTag)
                                    { prevPureStr = mSentList[i].toString() + "\n"
                                        return@Onward
                                    }
                                if (i == prevEndIdx) return@Onward
                            }}
                        }
                        // Forward scan over absPosition+1..+20, skipping indexes past the end.
                        // Example: absPosition 10 with 12 sentences checks only index 11.
                        val nextStartIdx = targetAbsPos + 1
                        val nextEndIdx = targetAbsPos + 20
                        if (nextStartIdx <= nextEndIdx) {
                            run Onward@ {
                                for (i in nextStartIdx .. nextEndIdx) {
                                    if (mSentList.size > i ) {
                                        if (mSentList[i].langTag != curLang.langTag) {
                                            prevPureStr += mSentList[i].toString()
                                            return@Onward
                                        }
                                        if (i == nextEndIdx) return@Onward
                                    }
                                }
                            }
                        }
                        // Holds at most one earlier and one later sentence, or just the note when
                        // neither scan found anything.
                        prevPureMessage = prevPureStr + "\n\n[Sync not found: Estimated Sentens]"
                    }

                    // The OK action re-enables the list view.
                    val snackbar = Snackbar.make(rootView, prevPureMessage, Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, View.OnClickListener { findViewById<View>(R.id.lvScripts).isEnabled = true } )
                        .setActionTextColor(getResources().getColor(android.R.color.holo_red_light, null))
                    val snackbarText = snackbar.getView().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                    // Raises the line limit so multi-line subtitle text is not cut short by the
                    // snackbar's default.
                    snackbarText.maxLines = 15
                    snackbar.show()
                } else {
                    val msg = "Single language SMI-file"
                    val snackbar = Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG)
                        .setAction(android.R.string.ok, View.OnClickListener { findViewById<View>(R.id.lvScripts).isEnabled = true } )
                        .setActionTextColor(getResources().getColor(android.R.color.holo_red_light, null))
                    val snackbarText = snackbar.getView().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                    snackbarText.maxLines = 15
                    snackbar.show()
                }
            }
        }

        lvScript.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                val lvScript = findViewById<ListView>(R.id.lvScripts)
                val lvItem = lvScript.getItemAtPosition(position) as SmiSentens
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the item's sentens field, which is not necessarily the same as the
                // toString form used in the list and snackbars.
                val clip = ClipData.newPlainText("note_copy", lvItem.sentens)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this@MainActivity, "Copied to Clipboard", Toast.LENGTH_SHORT).show()
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true
            }
        }
    }

    /**
     * Launches the Play in-app review flow only when the review request succeeds; failures are
     * ignored.
     */
    private fun askForReview() {
        val manager = ReviewManagerFactory.create(this)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                val reviewInfo = request.result
                manager.launchReviewFlow(this, reviewInfo)
                    .addOnFailureListener {
                        //fail case
                    }.addOnCompleteListener {
                        //done
                    }
            }
        }
    }

    /**
     * Returns true only when both permissions are already granted; otherwise it requests the
     * missing ones, and the answer arrives in onRequestPermissionsResult under
     * REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val internetPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)

        val listPermissionsNeeded = mutableListOf<String>()
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET)
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            val permissions = listPermissionsNeeded.toTypedArray()
            ActivityCompat.requestPermissions(this, permissions, REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        if (menu != null ) {
            try {
                // Calls setOptionalIconsVisible by reflection on the menu's runtime class so
                // overflow items show icons. Any exception, such as the method not existing on
                // that class, is swallowed and the menu still shows without icons.
                val setOptionalIconsVisible: Method = menu.javaClass.getDeclaredMethod(
                    "setOptionalIconsVisible", java.lang.Boolean.TYPE
                )
                if (!setOptionalIconsVisible.isAccessible) {
                    setOptionalIconsVisible.setAccessible(true);
                }
                setOptionalIconsVisible.invoke(menu, true);
            } catch (e : Exception) {
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_openfile -> selectSmiFile()
            R.id.menu_charset -> {
                // The radio choice is held locally and committed only on OK; Cancel leaves
                // mCharsetIdx unchanged.
                var selectedIdx = mCharsetIdx
                val charsetBuilder = AlertDialog.Builder(this)
                    .setTitle("Select Charset")
                    .setSingleChoiceItems(mCharList.toTypedArray(),mCharsetIdx) {
                        _, which -> selectedIdx = which
                    }
                    .setPositiveButton("OK") {
                            _,_ -> try {
                        // Persists the new index, then rereads the private copy so the new charset
                        // takes effect at once.
                        mCharsetIdx = selectedIdx
                        saveIntSetting(prefCharset,mCharsetIdx)
                        Toast.makeText(applicationContext,mCharList[mCharsetIdx],Toast.LENGTH_SHORT).show()
                        val langSpinner = findViewById<Spinner>(R.id.spinLang)
                        val selectedPos = langSpinner.selectedItemPosition
                        // A negative position means the spinner has no selection (no languages
                        // loaded), so the file is reread with the default language and row 0.
                        if (selectedPos < 0) {
                            Toast.makeText(this,getString(R.string.lang_detection_fail),Toast.LENGTH_SHORT).show()
                            readSMIfileFromInternal()
                        } else {
                            val curSelLangTag = findViewById<Spinner>(R.id.spinLang).getItemAtPosition(selectedPos) as SmiLang
                            val lvScripts = findViewById<ListView>(R.id.lvScripts)
                            val curPos = lvScripts.firstVisiblePosition
                            // Keeps the current language and top row across the reread.
                            readSMIfileFromInternal(curSelLangTag,curPos)
                        }
                    } catch (e:Exception) {
                        Toast.makeText(this,e.toString(),Toast.LENGTH_SHORT).show()
                        AlertDialog.Builder(this)
                            .setTitle("Tip")
                            .setMessage(getString(R.string.encoding_err))
                            .setNegativeButton("Close",null).show()
                    }
                    }.setNegativeButton("Cancle",null)
                charsetBuilder.show()
            }
            R.id.menu_info -> {
                // Shows the stored display name, which is empty after the sample was opened.
                val curFile = loadStringSetting(prefContLastFileName)
                AlertDialog.Builder(this)
                    .setTitle("Information")
                    .setMessage(curFile)
                    .setNegativeButton("Close",null)
                    .show()
            }
            R.id.menu_save -> {
                try {
                    val date = System.currentTimeMillis()
                    // The current time becomes the suggested file name. The document picker
                    // returns the chosen URI to onActivityResult under REQUEST_SELECT_SAVE_FILE,
                    // where addText writes it.
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val curTime = sdf.format(date)
                    var sdTxtName = curTime + ".txt"
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TITLE, sdTxtName)
                    startActivityForResult(intent, REQUEST_SELECT_SAVE_FILE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.menu_ad -> {
                val dialog = Dialog(this)
                val inflater = LayoutInflater.from(this)
                val dialogView = inflater.inflate(R.layout.google_ad_custom_dialog, null)
                dialog.setContentView(dialogView)

                // Replaces the field with the dialog's banner; the ad is loaded after the dialog
                // is shown.
                mAdView = dialogView.findViewById(R.id.adView)
                val adRequest = AdRequest.Builder().build()
                dialog.show()
                mAdView.loadAd(adRequest)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only the first entry of grantResults is checked, which is the first permission that
            // was requested.
            REQUEST_ID_MULTIPLE_PERMISSIONS -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this@MainActivity,"Permission Allowed (For Loading .Smi Files)",Toast.LENGTH_SHORT).show()
                } else {
                    //reject case
                }

            REQUEST_PERMISSION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this@MainActivity,"Old...Permission Allowed (For Loading .Smi Files)",Toast.LENGTH_SHORT).show()
                } else {
                    //reject case
                }
        }
    }

    /**
     * Accepts any MIME type; the .smi/.txt check happens afterwards in saveDataToInternalStorage.
     * The pick is returned to onActivityResult under REQUEST_SELECT_SMI_FILE.
     */
    private fun selectSmiFile() {
        val intent = Intent()
        intent.type = "*/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        startActivityForResult(Intent.createChooser(intent, "Select .smi file"), REQUEST_SELECT_SMI_FILE)
    }

////////////////////////////////////////////////////////////////////////// returns
//0: save normal
//1: file extension error
//2: only read at outer file
    private fun saveDataToInternalStorage(fileUri: Uri): Int {
        //prepare folder directory if no exist
        val folder = File(filesDir, SAVEDIR)
        // mkdir creates a single level, which is enough because filesDir already exists.
        if (!folder.exists()) {
            folder.mkdir()
        }
        // When the query returns null, the extension check and name saving are skipped and the
        // copy still proceeds.
        val cursor = contentResolver.query(fileUri, null, null, null, null)
        cursor?.use {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            val fileName = cursor.getString(nameIndex)
            // Takes the text after the last dot, compared case-insensitively. Example: "a.b.smi"
            // gives "smi" and is accepted. "movie" has no dot, so lastIndexOf returns -1, the
            // whole name "movie" becomes the extension, and the file is rejected.
            val ext: String? = fileName?.substring(fileName.lastIndexOf('.') + 1)
            if (ext != null && ext.uppercase() != "SMI" && ext.uppercase() != "TXT") {
                val errFileName = String.format(".smi file only!\n\n%s", fileName)
                Toast.makeText(this, errFileName, Toast.LENGTH_SHORT).show()
                return 1
            }
            // The name is stored before the copy, so it is recorded even when the copy later fails
            // and 2 is returned.
            if (fileName != null) {
                mSmiFileName = fileName
                saveStringSetting(prefContLastFileName,fileName)
                Toast.makeText(this,fileName,Toast.LENGTH_SHORT).show()
            }
        }
        val inputStream: InputStream? = contentResolver.openInputStream(fileUri)
        // Create a new file in the internal storage directory
        val newFile = File(folder, SAVEFILE)
        // Each import overwrites the same savedFile.smi. A null stream skips copying and returns
        // 0, so the caller reads whatever copy already exists.
        inputStream?.use {
            try {
                val outputStream = FileOutputStream(newFile)
                outputStream.use { inputStream.copyTo(it) }
            } catch (e: Exception) {
                // The caller falls back to reading the URI directly on this code.
                return 2
            }

        }
        return 0
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker delivers null data, and this returns before any request code is
        // examined.
        if (data == null) {
            return
        }
        when (requestCode) {
            REQUEST_SELECT_SMI_FILE -> {
                val uri = data.data
                if (uri != null) {
                    val saveResult = saveDataToInternalStorage(uri)
                    // Same outcome handling as the ACTION_VIEW path in onCreate.
                    if (saveResult == 0) {
                        readSMIfileFromInternal()
                    }
                    if (saveResult == 2) {
                        readSMIfile(false,uri.toString())
                    }
                }
            }
            REQUEST_SELECT_SAVE_FILE -> {
                data.data?.also { uri ->
                    if (addText(uri)) Toast.makeText(this,"File Saved",Toast.LENGTH_SHORT).show()
                }
            }
            else -> Toast.makeText(this,"정의되지 않은 회신",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The chosen document is written with only the sentences of the selected language, one per
     * line, always encoded as UTF-8 whatever charset was used to read the subtitle. It returns false
     * when the document can't be opened.
     */
    private fun addText(uri: Uri): Boolean {
        // Rewrite the file.
        try {
            val outputStream: OutputStream =  contentResolver.openOutputStream(uri)!!
            val outputStreamWriter = OutputStreamWriter(outputStream, Charsets.UTF_8)
            val spinLang = findViewById<Spinner>(R.id.spinLang)
            val curSelLangTag = spinLang.selectedItem as SmiLang
            // Uses the same langTag filter as showSentense, so the file holds what the list shows,
            // in sync order.
            val pureSent = mSentList.filter { it.langTag == curSelLangTag.langTag }
            pureSent.forEach { outputStreamWriter.write(it.toString()+'\n') }
            outputStreamWriter.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        }
        return true
    }
////////////////////////////////////////////////////////////////////////////Read SMI at the event of Internal. Internal memory saved data is separated from the original data
    private fun readSMIfileFromInternal(tarLang: SmiLang? = null, lastPosition: Int = 0) {
        try {
            // Reads the private copy when present; otherwise it reads the sample asset, which also
            // clears the stored name and resets the charset index.
            val savedFile = File(filesDir, SAVEFILEPATH)
            val inputStream: InputStream = if (savedFile.exists()) {
                FileInputStream(savedFile)
            } else {
                setdefaultinputstream()
            }
            val stringList = mutableListOf<String>()
            val langList = mutableListOf<SmiLang>()
            ////charsetReader
            val charset = Charset.forName(mCharList[mCharsetIdx])
            // The whole file is decoded into lines before parsing, with the charset read from
            // mCharsetIdx at this moment.
            BufferedReader(InputStreamReader(inputStream, charset), DEFAULT_BUFFER_SIZE).forEachLine { stringList.add(it) }
            getLanguages(stringList, langList)
            // No language classes found usually means the bytes were decoded with the wrong
            // charset. The dialog shows the first 8 characters decoded with each listed charset,
            // so the user can see which one reads correctly; then the thrown exception reaches the
            // handler below, which shows the encoding tip.
            if (langList.size < 1) {
                var testString = ""
                for (i in mCharList) {
                    val testInputStream = FileInputStream(savedFile)
                    val testCharset = Charset.forName(i)
                    val testReader = BufferedReader(InputStreamReader(testInputStream, testCharset), DEFAULT_BUFFER_SIZE)
                    val c = CharArray(8)
                    testReader.use { it.read(c) }
                    val testStr = String.format("%s : %s\n", i, c.joinToString(""))
                    testString += testStr
                }
                AlertDialog.Builder(this)
                    .setTitle("Encording Test")
                    .setMessage(testString)
                    .setNegativeButton("Close",null).show()
                // Throwing here also skips the list rebuild, so the previous sentences stay on
                // screen.
                throw Exception(getString(R.string.langdata_read_fail))
            }
            mSentList.clear()
            // getSentens requires a non-empty langList, which the check above guarantees; it can
            // also append classes it discovers in SYNC lines.
            mSentList = getSentens(stringList, langList).toMutableList()
            // The spinner must be filled before getLangSpinIndex, which reads its adapter.
            setLangSpinner(langList)
            showSentense(getLangSpinIndex(tarLang),mSentList, lastPosition)
        } catch (e: FileNotFoundException) {
            Toast.makeText(this,"Last file you open was moved or deleted.",Toast.LENGTH_SHORT).show()
            // Clearing the stored name makes the next plain launch open the sample instead of the
            // missing file.
            saveStringSetting(prefContLastFileName,"")
        } catch (e:Exception) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
            AlertDialog.Builder(this)
                .setTitle("Tip")
                .setMessage(getString(R.string.encoding_err))
                .setNegativeButton("Close",null).show()
        }
    }

    /**
     * ispath true treats fileUri as a filesystem path, false as a content URI string; an empty
     * string opens the sample. If opening fails, a toast is shown and the sample is read instead.
     */
    private fun readSMIfile(ispath: Boolean, fileUri: String, tarLang: SmiLang? = null, lastPosition : Int = 0) {
        try {
            val inputStream = when {
                fileUri.isEmpty() -> setdefaultinputstream()
                else -> (try {
                    if (ispath) {
                        FileInputStream(File(fileUri))
                    } else {
                        contentResolver.openInputStream(Uri.parse(fileUri))
                    }
                } catch (e : Exception) {
                    Toast.makeText(this,"Opening the file was failed.",Toast.LENGTH_SHORT).show()
                    setdefaultinputstream()
                })!!
            }
            val stringList = mutableListOf<String>()
            val langList = mutableListOf<SmiLang>()
            ////charsetReader
            val charset = Charset.forName(mCharList[mCharsetIdx])
            BufferedReader(InputStreamReader(inputStream, charset), DEFAULT_BUFFER_SIZE).forEachLine { stringList.add(it) }
            getLanguages(stringList, langList)
            if (langList.size < 1) {
                var testString = ""
                for (i in mCharList) {
                    // Each charset needs a fresh stream because the first one was consumed by the
                    // full read above.
                    val testInputStream = contentResolver.openInputStream(Uri.parse(fileUri))!!
                    val testCharset = Charset.forName(i)
                    val testReader = BufferedReader(InputStreamReader(testInputStream, testCharset), DEFAULT_BUFFER_SIZE)
                    val c = CharArray(8)
                    testReader.use { it.read(c) }
                    val testStr = String.format("%s : %s\n", i, c.joinToString(""))
                    testString += testStr
                }
                AlertDialog.Builder(this)
                    .setTitle("Encording Test")
                    .setMessage(testString)
                    .setNegativeButton("Close",null).show()
                throw Exception(getString(R.string.langdata_read_fail))
            }
            mSentList.clear()
            mSentList = getSentens(stringList, langList).toMutableList()
            setLangSpinner(langList)
            showSentense(getLangSpinIndex(tarLang),mSentList, lastPosition)
        } catch (e: FileNotFoundException) {
            Toast.makeText(this,"Last file you open was moved or deleted.",Toast.LENGTH_SHORT).show()
            saveStringSetting(prefContLastFileName,"")
        } catch (e : Exception){
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
            AlertDialog.Builder(this)
                .setTitle("Tip")
                .setMessage(getString(R.string.encoding_err))
                .setNegativeButton("Close",null).show()
        }
    }

    /**
     * Clears the stored file name so Information and the next launch treat the sample as the
     * current file. It sets the charset index to 0, the first entry of mCharList, without
     * persisting it.
     */
    private fun setdefaultinputstream(): InputStream {   //Sample Open
        saveStringSetting(prefContLastFileName, "")
        mCharsetIdx = 0
        return assets.open("smiviewer_euc_kr.smi") //Sample SmiFile Set
    }

    /**
     * Returns the SmiLang itself, not an index. It matches by langName and also moves the spinner
     * selection to it; a null or unmatched tarlang yields entry 0 without changing the selection.
     */
    private fun getLangSpinIndex(tarlang : SmiLang? ) : SmiLang {
        var initIdx = 0
        if (tarlang != null) {
            var spinnerCount = findViewById<Spinner>(R.id.spinLang).adapter.count
            for(i in 0 until spinnerCount) {
                var langName = (findViewById<Spinner>(R.id.spinLang).adapter.getItem(i) as SmiLang).langName
                if (langName == tarlang.langName) {
                    findViewById<Spinner>(R.id.spinLang).setSelection(i)
                    initIdx = i
                    break
                }
            }
        }
        return findViewById<Spinner>(R.id.spinLang).adapter.getItem(initIdx) as SmiLang
    }

    private fun setLangSpinner(langList: MutableList<SmiLang>) {
        val mLangAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, langList)
        val langSpinner = findViewById<Spinner>(R.id.spinLang)
        langSpinner.adapter = mLangAdapter
    }

    private fun showSentense(curLangTag: SmiLang, sentList: MutableList<SmiSentens>, mpos:Int = 0) {
        // Keeps only sentences whose langTag equals the chosen language's, preserving sync order.
        var listViewSentList = sentList.filter { it.langTag == curLangTag.langTag }
        val mAdapter = ListViewCustomSentensAdapter(this, listViewSentList)
        val lvScript = findViewById<ListView>(R.id.lvScripts)
        lvScript.adapter = mAdapter
        findViewById<ListView>(R.id.lvScripts).requestFocus()
        try{
            // mpos is a row in this filtered list, such as a restored or previously visible
            // position.
            findViewById<ListView>(R.id.lvScripts).setSelection(mpos)
        }catch (e: Exception) {
            findViewById<ListView>(R.id.lvScripts).setSelection(0)
        }
        val gson = GsonBuilder().create()
        val langJson = gson.toJson(curLangTag)
        // Stores the language as JSON on every display, which onCreate restores on the next plain
        // launch.
        saveStringSetting(prefContLastLang,langJson)
    }

    @Throws(Exception::class)  //get sentens
    private fun getSentens(lineList:MutableList<String>, langList:MutableList<SmiLang>) : List<SmiSentens> {
        // Builds an alternation regex from the known tags and matches them unescaped; the first
        // alternative matching anywhere in the line decides the language.
        var langTagList = mutableListOf<String>()
        var regexStartSyncTime = Regex("[0-9]+")
        for (i in langList) {
            langTagList.add(i.langTag)
        }
        var regexLangTag = Regex(langTagList.joinToString("|"))
        var sentSync = mutableListOf<SmiSentens>()
        var startbody = false
        // Sentences default to the first tag until a SYNC line names another. Lines before the
        // first SYNC are ignored, and later lines are appended to the last sentence until an exact
        // "</BODY>" line.
        var curLangID = langTagList[0]
        for (line in lineList) {
            if (line.indexOf("<SYNC Start=") > -1) {
                val syncMat = regexStartSyncTime.find(line)
                val langMat = regexLangTag.find(line)
                if (langMat == null) {
                    // Unknown class: the greedy capture runs from "lass=" to the last '>'.
                    // Example: "<SYNC Start=1500><P Class=ENCC>Hi" yields "ENCC", which is added
                    // as a new language and joins the tag regex.
                    val newRegexLangTag = Regex("(?<=lass=)(.*)(?=>)").find(line)
                    if (newRegexLangTag != null) {
                        langList.add(SmiLang(newRegexLangTag.value,newRegexLangTag.value,newRegexLangTag.value))
                        langTagList.add(newRegexLangTag.value)
                        regexLangTag = Regex(langTagList.joinToString("|"))
                        curLangID = newRegexLangTag.value
                    }
                } else {
                    curLangID = langMat.value
                }
                // The first digit run on the line is the start time, e.g. 1500 above. A SYNC line
                // with no digits throws, and the caller's generic handler reports it.
                var syncTime = syncMat!!.value.toInt()
                sentSync.add(SmiSentens(syncTime,curLangID))
                // Text after the last '>' on the SYNC line begins the sentence, e.g. "Hi".
                val sentenCut = line.substring(line.lastIndexOf('>') + 1 )
                sentSync.last().appendSent(sentenCut)
                startbody = true
            } else if (startbody == true && line != "</BODY>") {
                sentSync.last().appendSent(line)
            } else if (line == "</BODY>") {
                break
            }
        }
        // Drops sentences whose string form is empty or only a non-breaking-space entity, with or
        // without the semicolon.
        var justSentSync = sentSync.filter { val sent = it.toString().trim()
                                                (sent != "&nbsp" && sent != "&nbsp;" && sent.isNotEmpty() ) }
        var sortedSentSync = justSentSync.toMutableList()
        if (sortedSentSync.size > 1) {
            // sortedBy is stable, so sentences sharing a sync time keep their file order.
            // Positions are assigned after sorting, making absPosition the index into the returned
            // list.
            sortedSentSync = sortedSentSync.sortedBy { it.syncStart }.toMutableList()
        }
        var position = 0
        for (sent in sortedSentSync) {
            sent.absPosition = position
            position += 1
        }
        return sortedSentSync
    }

    //get languages tag
    private fun getLanguages(lineList:MutableList<String>, langList:MutableList<SmiLang>) {
        var startComment = Regex("<!--")
        var endComment = Regex("-->")
        var grepLangTagList = mutableListOf<String>()
        var isTarget = false
        for (line in lineList) {
            if (isTarget == false) {
                if (startComment.containsMatchIn(line)) {
                    isTarget = true
                }
                continue
            }
            if (line.startsWith(".")){
                grepLangTagList.add(line.substring(1))
                continue
            }
            if (endComment.containsMatchIn(line)) {
                break
            }
        }
        // Example: "KRCC { Name:Korean; lang:ko-KR; }" becomes SmiLang("KRCC", "Korean", "ko-KR").
        // When an extraction throws, the line falls back to the parts found so far, and the whole
        // line is used when there is no '{'.
        for (styleLine in grepLangTagList) {
            //each line: TAG { Name:...; lang:...; }
            val pureTag = try {
                styleLine.substring(0, styleLine.indexOf('{')).trim()
            } catch (e : Exception) {
                langList.add(SmiLang(styleLine, styleLine, styleLine))
                continue
            }
            val langName = try {
                styleLine.substring(styleLine.indexOf("Name:") + 5, styleLine.indexOf(';', styleLine.indexOf("Name:"))).trim()
            } catch (e : Exception) {
                langList.add(SmiLang(pureTag, pureTag, pureTag))
                continue
            }
            val langTag = try {
                styleLine.substring(styleLine.indexOf("lang:") + 5, styleLine.indexOf(';', styleLine.indexOf("lang:"))).trim()
            } catch (e : Exception) {
                langList.add(SmiLang(pureTag, langName, pureTag))
                continue
            }
            langList.add(SmiLang(pureTag, langName, langTag))
        }
    }

    /**
     * Each setting helper uses the same preferences file; apply() writes in the background, so a
     * value may not be on disk yet if the process dies right away.
     */
    private fun saveStringSetting(prefTitle: String, settingData: String) {
        val ref = getSharedPreferences(prefFileName, MODE_PRIVATE)
        val editor = ref.edit()
        editor.putString(prefTitle, settingData)
        editor.apply()
    }
    private fun saveIntSetting(prefTitle: String, settingData: Int) {
        val ref = getSharedPreferences(prefFileName, MODE_PRIVATE)
        val editor = ref.edit()
        editor.putInt(prefTitle, settingData)
        editor.apply()
    }
    private fun loadStringSetting(prefTitle: String, defaultString: String = ""): String {
        val ref = getSharedPreferences(prefFileName, MODE_PRIVATE)
        // A stored null is also returned as "", so callers only ever see empty or a real value.
        return ref.getString(prefTitle, defaultString) ?: ""
    }
    private fun loadIntSetting(prefTitle: String, defaultInt: Int = 0): Int {
        val ref = getSharedPreferences(prefFileName, MODE_PRIVATE)
        return ref.getInt(prefTitle, defaultInt)
    }

    override fun onBackPressed() {
        val backCurrentTime:Long = Date().time
        // A second press within 2000 ms exits; e.g. presses at t and t+1500 exit, while t+2500
        // only restarts the window. The scroll position is saved only on this exit path.
        if (backCurrentTime - lastTimeBackPressed<2000) {
            saveContPos()
            super.onBackPressed()
        } else {
            lastTimeBackPressed = backCurrentTime
            Toast.makeText(this, "Please click BACK again to exit",Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    private fun saveContPos() {
        // A row index within the current language's filtered list; it is meaningful only together
        // with the language that showSentense saved.
        val contPos = findViewById<ListView>(R.id.lvScripts).firstVisiblePosition
        saveIntSetting(prefContLastPos,contPos)
    }

    companion object {
        /**
         * Permission codes and activity-result codes share the values 1 and 2, but they reach
         * different callbacks.
         */
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1
        private const val REQUEST_PERMISSION = 2
        private const val REQUEST_SELECT_SMI_FILE = 1
        private const val REQUEST_SELECT_SAVE_FILE = 2

        /**
         * The private copy lives at filesDir/saved/savedFile.smi and is rewritten on every import.
         */
        private const val SAVEDIR = "saved"
        private const val SAVEFILE = "savedFile.smi"
        private const val SAVEFILEPATH = SAVEDIR + "/" + SAVEFILE

        /**
         * Preference keys shared by the save and load helpers; renaming one makes previously
         * stored values unreachable.
         */
        private const val prefFileName = "SmiPref"
        private const val prefContLastFileName = "lastFile"
        private const val prefContLastPos = "lastPos"
        private const val prefContLastLang = "lastlang"
        private const val prefCharset = "UniCodeCharset"
    }
}
