package com.dralelio.jackson.simplesmiviewer

import android.content.Context
import android.widget.ArrayAdapter

// The rows of lvScripts: each shows one SmiSentens, and getItem hands the SmiSentens back.
class ListViewCustomSentensAdapter(context: Context, list: List<SmiSentens>) :
    ArrayAdapter<SmiSentens>(context, R.layout.listview_sentens_item, list)
