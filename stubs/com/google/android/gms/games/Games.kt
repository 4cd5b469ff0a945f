// Stand-in for Play Games (com.google.android.gms.games), written for this project from the calls
// its code makes; not the vendor's code. It shows no popups, so the view for them is not kept.
package com.google.android.gms.games

import android.app.Activity
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The games API for one signed-in account. */
class GamesClient internal constructor() {
    fun setViewForPopups(view: View): Task<Void> = Tasks.forResult(null)
}

object Games {
    @JvmStatic
    fun getGamesClient(activity: Activity, account: GoogleSignInAccount): GamesClient = GamesClient()
}
