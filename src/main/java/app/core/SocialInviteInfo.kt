/*
 * Holds an invite's type, name and extra data, with a null or empty name replaced by "default".
 */
package app.core

class SocialInviteInfo(
    val type: String,
    name: String?,
    val ext: String?
) {
    val name: String = if (name.isNullOrEmpty()) "default" else name

    constructor(type: String) : this(type, null, null)
}
