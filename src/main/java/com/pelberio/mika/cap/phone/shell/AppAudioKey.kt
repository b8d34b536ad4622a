package com.pelberio.mika.cap.phone.shell

/** Key of an app copy: "pkg" for the main user, "pkg@user" for a copy under another user. */
object AppAudioKey {
    private val KEY = Regex("""([A-Za-z0-9_.]+)(?:@([0-9]+))?""")

    fun of(packageName: String, userId: Int?): String =
        if (userId == null) packageName else "$packageName@$userId"

    /** Package and user of [key]; null when it is not a key. */
    fun parse(key: String): Pair<String, Int?>? =
        KEY.matchEntire(key.trim())?.destructured?.let { (pkg, user) -> pkg to user.toIntOrNull() }
}
