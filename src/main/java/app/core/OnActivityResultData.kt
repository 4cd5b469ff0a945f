package app.core

import android.content.Intent

/**
 * intent is null when the result carried no data.
 */
data class OnActivityResultData(
    val reqCode: Int,
    val respCode: Int,
    val intent: Intent?
)
