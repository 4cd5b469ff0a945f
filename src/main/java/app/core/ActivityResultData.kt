package app.core

import android.content.Intent

typealias OnActivityResultData = ActivityResultData

/**
 * data is null when the result carried no intent.
 */
data class ActivityResultData(
    val requestCode: Int,
    val resultCode: Int,
    val data: Intent?
)
