package com.cyrizo.internal

import android.content.Context
import android.util.Log
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.CtxData
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.internal.db.CtxDataDAO

class DeboucerAnalyticsReporting(var context: Context?, var ctxData: CtxData?): Debounce() {

    private var ctxDataDAO = CommonsDatabase.getDatabase(context).ctxDataDAO()

    override fun getKey(): String {
        return "Analytics"
    }

    override fun doSomething() {
        ctxData?.let {
            Log.e("alexq1", it.value.toString())
            // Inserts only when no stored entry has the same value; a repeated value is neither
            // stored nor logged.
            if (isNewValue(it, ctxDataDAO)) {
                ctxDataDAO?.insert(it)
                Logger.appendTag("TAG_LOGGING").i("Recorded event: ${it.id} - ${it.value}")
            }
        }
    }

    // Returns true when no stored entry has the same value as ctxData.
    @Synchronized
    private fun isNewValue(ctxData: CtxData?, ctxDataDAO: CtxDataDAO): Boolean{

        val dataFromCursor: List<CtxData> = ctxDataDAO.getAll()
        dataFromCursor.forEach {
            if(it.value == ctxData?.value.toString()){
                Log.e("alexq",it.value.toString()+" / "+ctxData?.value.toString())
                return false
            }
        }
        return true
    }

    /**
     * Two reporters are equal only when they share the key and hold the same event value, so a
     * different event is not held back as a repeat of an earlier one.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeboucerAnalyticsReporting) return false
        return other.getKey() == getKey() && other.ctxData?.value == ctxData?.value
    }

    /**
     * A constant hash keeps equal instances hashing alike, since equal instances share the key.
     */
    override fun hashCode(): Int {
        return 88
    }
}
