// Stand-in for Play in-app review (com.google.android.play.core.review), written for this project
// from the calls its code makes; not the vendor's code. The review flow always opens and finishes,
// as the real one does whether or not the user rated.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A ticket for one review flow. */
class ReviewInfo internal constructor(val packageName: String)

interface ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo>
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void>
}

object ReviewManagerFactory {
    /** Test hook: how many review flows were launched in this process. */
    @Volatile
    @JvmStatic
    var launchedFlows = 0
        private set

    @Volatile
    private var failures = 0

    /** Test hook: the next [times] review requests fail, as when the store cannot be reached. */
    @JvmStatic
    fun failNextRequests(times: Int = 1) {
        failures = times
    }

    @JvmStatic
    fun create(context: Context): ReviewManager {
        val packageName = context.packageName
        return object : ReviewManager {
            override fun requestReviewFlow(): Task<ReviewInfo> = Tasks.onMain {
                if (failures > 0) {
                    failures--
                    throw IllegalStateException("review service unavailable")
                }
                ReviewInfo(packageName)
            }

            override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> = Tasks.onMain {
                launchedFlows++
                null
            }
        }
    }
}
