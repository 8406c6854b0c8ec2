/*
 * Drives MainActivity under Robolectric the way a user would. SMI text is written to the cache
 * folder and served by TestFiles as a content URI. It reaches the activity through a VIEW intent,
 * a picker result or a charset reread. After each action idle() lets posted work finish. The tests
 * then read adapters, toasts, snackbars, dialogs, the clipboard and written files. State the app
 * keeps, such as the last file, language and row, is checked by launching a second activity in the
 * same test.
 */
package com.dralelio.jackson.simplesmiviewer

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

// Another app's files: content://smi.test/NAME is the file NAME in the app's cache folder.
class TestFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Gives one row whose DISPLAY_NAME is the URI's last segment, so the app sees the file name
     * (movie.smi) that the toasts and info dialog are expected to show.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Opens the cached file in the mode the caller asks for, so reads return what file() wrote and
     * writes land where the test reads them back.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Thirty pairs, one KRCC and one ENCC entry per start. For it = 3 the start is 3000 and both
     * texts end in 3, so each language lists 30 rows.
     */
    private val twoLang = smi(".KRCC { Name:Korean; lang:ko-KR; }\n.ENCC { Name:English; lang:en-US; }",
        (1..30).joinToString("\n") { "<SYNC Start=${it}000><P Class=KRCC>한국어 $it\n<SYNC Start=${it}000><P Class=ENCC>English $it" })

    /**
     * Registers TestFiles under the smi.test authority that file() builds its URIs with.
     */
    @Before fun provider() { Robolectric.setupContentProvider(TestFiles::class.java, "smi.test") }

    private fun smi(style: String, body: String) = "<SAMI>\n<STYLE>\n<!--\n$style\n-->\n</STYLE>\n<BODY>\n$body\n</BODY>\n</SAMI>\n"
    private fun file(name: String, text: String): Uri {
        File(app.cacheDir, name).writeText(text)
        return Uri.parse("content://smi.test/$name")
    }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * With a URI the activity starts from an ACTION_VIEW intent, as if another app opened the
     * file. setup() takes it through to resumed and visible before idling.
     */
    private fun launch(uri: Uri? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, uri?.let { Intent(Intent.ACTION_VIEW, it) }).setup().also { idle() }
    private fun list(a: Activity) = a.findViewById<ListView>(R.id.lvScripts)
    private fun spinner(a: Activity) = a.findViewById<Spinner>(R.id.spinLang)
    /**
     * Items are read through toString, so rows gives each SmiSentens text and langs gives each
     * SmiLang name.
     */
    private fun rows(a: Activity) = list(a).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
    private fun langs(a: Activity) = spinner(a).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }
    private fun menu(a: Activity, id: Int) { shadowOf(a).clickMenuItem(id); idle() }
    private fun select(a: Activity, lang: Int) { spinner(a).setSelection(lang); idle() }
    private fun scroll(a: Activity, row: Int) { list(a).setSelection(row); idle() }
    /**
     * A full press needs both the down and the up event.
     */
    private fun back(a: Activity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }
    /**
     * getChildAt(row) is the item's view only while the list is scrolled to the top. The tap's
     * answer is read from the Snackbar's text view.
     */
    private fun tap(a: Activity, row: Int): String {
        list(a).performItemClick(list(a).getChildAt(row), row, row.toLong())
        idle()
        return a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }
    /**
     * Presses OK on the latest alert dialog, after choosing item tapped when one is given. With
     * null, the current choice stands.
     */
    private fun charsetOk(tapped: Int? = null) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (tapped != null) { dialog.listView; shadowOf(dialog).clickOnItem(tapped) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }
    /**
     * Every dialog shown so far in this test, in order, so a title that appears twice means the
     * dialog was shown again.
     */
    private fun titles() = ShadowDialog.getShownDialogs().map { shadowOf(it as AlertDialog).title.toString() }

    /**
     * Without an intent a built-in sample is shown: three Korean rows, the second of which holds
     * two lines.
     */
    @Test fun startShowsTheSample() {
        val a = launch().get()
        println("lvScripts shows: " + rows(a))
        assertEquals(listOf("안녕하세요, 샘플 자막입니다.", "두 번째 줄입니다.\n한 줄 더.", "영어 짝이 없는 줄입니다."), rows(a))
        assertEquals(listOf("Korean", "English"), langs(a))
    }

    /**
     * Two backs finish the activity. The plain relaunch must reopen movie.smi in English, scrolled
     * to row 10, while the adapter still starts at English 1.
     */
    @Test fun restoreBringsBackFileLanguageAndRow() {
        val first = launch(file("movie.smi", twoLang))
        select(first.get(), 1)
        scroll(first.get(), 10)
        back(first.get())
        back(first.get())
        first.pause().stop().destroy()
        val a = launch().get()
        assertTrue(ShadowToast.showedToast("movie.smi"))
        assertEquals("English", spinner(a).selectedItem.toString())
        assertEquals("English 1", rows(a)[0])
        assertEquals(10, list(a).firstVisiblePosition)
    }

    /**
     * The extension check ignores case, so notes.TXT passes and is copied to saved/savedFile.smi.
     * A rejected file leaves the list with no adapter. Only the 30 entries of one language are
     * listed.
     */
    @Test fun openFromAnotherAppTakesSmiAndTxtOnly() {
        val rejected = launch(file("x.pdf", twoLang)).get()
        assertTrue(ShadowToast.showedToast(".smi file only!\n\nx.pdf"))
        assertNull(list(rejected).adapter)
        val a = launch(file("notes.TXT", twoLang)).get()
        assertTrue(ShadowToast.showedToast("notes.TXT"))
        assertTrue(File(a.filesDir, "saved/savedFile.smi").exists())
        assertEquals(30, rows(a).size)
    }

    /**
     * The menu starts a chooser wrapping a GET_CONTENT intent for any type. The picked URI is fed
     * back as its result.
     */
    @Test fun menuOpenLoadsThePickedFile() {
        val a = launch().get()
        menu(a, R.id.menu_openfile)
        val started = shadowOf(a).nextStartedActivityForResult
        val picker = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "*/*", picker.action to picker.type)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file("picked.smi", twoLang)))
        idle()
        assertTrue(ShadowToast.showedToast("picked.smi"))
        assertEquals(30, rows(a).size)
    }

    /**
     * The spinner choice outlives the activity, so a fresh launch shows the sample in English.
     */
    @Test fun spinnerShowsAndKeepsTheOtherLanguage() {
        select(launch().get(), 1)
        val a = launch().get()
        assertEquals("English", spinner(a).selectedItem.toString())
        assertEquals("Hello, this is a sample subtitle.", rows(a)[0])
    }

    /**
     * A tap shows the entry of the other language. Row 2 has no English entry at its start, so the
     * answer is marked as estimated. A file with one language says so instead.
     */
    @Test fun tapShowsTheOtherLanguage() {
        val a = launch().get()
        assertEquals("Hello, this is a sample subtitle.", tap(a, 0))
        assertEquals("This is the second line.\nOne more line.\nThis line starts half a second later.\n\n[Sync not found: Estimated Sentens]", tap(a, 2))
        val single = launch(file("one.smi", smi(".ENCC { Name:English; lang:en-US; }", "<SYNC Start=1><P Class=ENCC>Hi"))).get()
        assertEquals("Single language SMI-file", tap(single, 0))
    }

    /**
     * Calls the long-click listener directly for row 1. Its two-line text must reach the clipboard
     * whole.
     */
    @Test fun longPressCopiesTheRow() {
        val a = launch().get()
        list(a).onItemLongClickListener.onItemLongClick(list(a), list(a).getChildAt(1), 1, 1)
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("두 번째 줄입니다.\n한 줄 더.", clip.getItemAt(0).text)
        assertTrue(ShadowToast.showedToast("Copied to Clipboard"))
    }

    /**
     * Charset item 1 is UTF-8. Rereading must keep English and row 5. A second OK with no choice
     * keeps UTF-8, which the correctly decoded Korean row then confirms.
     */
    @Test fun charsetRereadsTheFileKeepingLanguageAndRow() {
        val a = launch(file("utf8.smi", twoLang)).get()
        select(a, 1)
        scroll(a, 5)
        menu(a, R.id.menu_charset)
        charsetOk(1)
        assertEquals("UTF-8", ShadowToast.getTextOfLatestToast())
        assertEquals("English", spinner(a).selectedItem.toString())
        assertEquals(5, list(a).firstVisiblePosition)
        menu(a, R.id.menu_charset)
        charsetOk()  // OK without a tap keeps the current charset
        select(a, 0)
        assertEquals("한국어 1", rows(a)[0])
    }

    /**
     * A file with no style classes brings up the Encording Test and Tip dialogs on load, and again
     * after each charset reread. The last of them shows R.string.encoding_err.
     */
    @Test fun charsetOnAFileWithoutStyleClassesShowsTheTest() {
        val a = launch(file("plain.smi", "<SAMI><BODY>\n<SYNC Start=1><P>Hi\n</BODY></SAMI>")).get()
        assertEquals(listOf("Encording Test", "Tip"), titles())
        menu(a, R.id.menu_charset)
        charsetOk()
        assertEquals(listOf("Encording Test", "Tip", "Select Charset", "Encording Test", "Tip"), titles())
        assertEquals(app.getString(R.string.encoding_err), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test fun informationShowsTheLastFile() {
        val a = launch(file("movie.smi", twoLang)).get()
        menu(a, R.id.menu_info)
        assertEquals("movie.smi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    /**
     * The suggested name is a year-month-day hour:minute:second timestamp. Each row of the shown
     * language is written with a trailing newline. out.txt is created empty first so the provider
     * has a file to open.
     */
    @Test fun saveWritesTheShownLanguage() {
        val a = launch().get()
        select(a, 1)
        menu(a, R.id.menu_save)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "text/plain", started.intent.action to started.intent.type)
        assertTrue(started.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.txt")))
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file("out.txt", "")))
        idle()
        assertEquals("Hello, this is a sample subtitle.\nThis is the second line.\nOne more line.\nThis line starts half a second later.\n",
            File(app.cacheDir, "out.txt").readText())
        assertTrue(ShadowToast.showedToast("File Saved"))
    }

    /**
     * An AdView has no background until its loadAd paints one, so a non-null background shows
     * loadAd ran for both the banner and the dialog.
     */
    @Test fun adsLoadInTheBannerAndTheDialog() {
        val a = launch().get()
        assertNotNull(a.findViewById<AdView>(R.id.adView).background)
        menu(a, R.id.menu_ad)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<AdView>(R.id.adView).background)
    }

    /**
     * The first back only warns with a toast; the second finishes the activity.
     */
    @Test fun backTwiceExits() {
        val a = launch().get()
        back(a)
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        back(a)
        assertTrue(a.isFinishing)
    }

    /**
     * Launching asks for both permissions in one request, in this order.
     */
    @Test fun permissionsAreAskedFor() {
        val a = launch().get()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET), asked.requestedPermissions.toList())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("Permission Allowed (For Loading .Smi Files)", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Style lines without braces or with empty braces fall back to their class name. DDD, used
     * only in the body, is added after the style classes. Rows are sorted by start, the &nbsp;
     * entry is dropped and text after </SAMI> is ignored. Tapping first (1000) finds bee, which
     * has the same start.
     */
    @Test fun styleLinesFallBackAndClearingEntriesAreDropped() {
        val a = launch(file("rules.smi", smi(".AAA { Name:Alpha; lang:aa; }\n.BBB\n.CCC { }",
            "<SYNC Start=3000><P Class=AAA>third\n<SYNC Start=2000><P Class=AAA>&nbsp;\n<SYNC Start=1000><P Class=AAA>first\n" +
                "<SYNC Start=1000><P Class=BBB>bee\n<SYNC Start=1500><P Class=DDD>dee") + "after the end\n")).get()
        assertEquals(listOf("Alpha", "BBB", "CCC", "DDD"), langs(a))
        assertEquals(listOf("first", "third"), rows(a))
        assertEquals("bee", tap(a, 0))
        select(a, 3)
        assertEquals(listOf("dee"), rows(a))
    }
}
