/*
 * Maps the current Firebase user's provider IDs to ProviderType names, skipping any other
 * provider, so no signed-in user gives an empty list.
 */
package app.core

import com.google.firebase.auth.FirebaseAuth

/** Active auth provider names (from Firebase Auth providerData). */
fun providerNames(): List<String> {
    val user = FirebaseAuth.getInstance().currentUser ?: return emptyList()
    val out = ArrayList<String>()
    for (pi in user.providerData) {
        when (pi.providerId) {
            "facebook.com" -> out.add(ProviderType.fb.name)
            "playgames.google.com" -> out.add(ProviderType.gp.name)
        }
    }
    return out
}

object SignInProviders {
    /**
     * Both members call providerNames again each time, so they track whichever user is signed in.
     */
    fun linkedList() = providerNames()
    val providers get() = providerNames()
}
