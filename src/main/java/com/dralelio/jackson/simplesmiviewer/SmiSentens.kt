/*
 * Builds one entry's text across appendSent calls, joining the cleaned lines with newlines;
 * toString hands that text to the list rows.
 */
package com.dralelio.jackson.simplesmiviewer

// One SYNC entry of an SMI file: its start time, its language class and its text.
class SmiSentens(val syncStart: Int, val langTag: String) {
    var absPosition: Int = 0
    var sentens: String = ""
        private set

    // Every line of the entry comes here, markup included: <br> becomes a line break and the
    // other tags (<font ...>, </P>) are dropped, so only the text is kept.
    fun appendSent(text: String) {
        val pureText = text.replace(Regex("(?i)<br\\s*/?>"), "\n").replace(Regex("<[^>]*>"), "").trim()
        // A line that is only tags ends up empty and is skipped, so no blank line gets joined in.
        if (pureText.isEmpty()) return
        sentens = if (sentens.isEmpty()) pureText else sentens + "\n" + pureText
    }

    override fun toString(): String = sentens
}
