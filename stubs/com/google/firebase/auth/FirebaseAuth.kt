/*
 * Stand-in for Firebase Auth, a sign-in service (not rebuilt here): anonymous sign-in gives a new
 * random uid; a Google ID token maps to one stable uid; linking a guest with a token that another
 * uid holds fails as a collision; sign-out; delete of the current user.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseAuth private constructor() {
    private val tokens = HashMap<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> = synchronized(this) {
        val user = FirebaseUser(this, newUid(), true)
        currentUser = user
        Tasks.forResult(AuthResult(user))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = synchronized(this) {
        // Any token string is accepted and keyed as it is, so only the same string gives the same
        // uid; Firebase verifies the token and keys users by Google account.
        val user = FirebaseUser(this, tokens.getOrPut(credential.idToken) { newUid() }, false)
        currentUser = user
        Tasks.forResult(AuthResult(user))
    }

    fun signOut() = synchronized(this) {
        currentUser = null
    }

    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> = synchronized(this) {
        val owner = tokens[credential.idToken]
        if (owner != null && owner != user.uid) {
            return Tasks.forException(
                FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account."),
            )
        }
        tokens[credential.idToken] = user.uid
        user.isAnonymous = false
        Tasks.forResult(AuthResult(user))
    }

    internal fun delete(user: FirebaseUser): Task<Void> = synchronized(this) {
        tokens.values.removeAll { it == user.uid }
        if (currentUser?.uid == user.uid) currentUser = null
        Tasks.forResult(null)
    }

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth() } }
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, isAnonymous: Boolean) {
    var isAnonymous = isAnonymous
        internal set

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = auth.link(this, credential)

    fun delete(): Task<Void> = auth.delete(this)
}

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(requireNotNull(idToken))
}

class FirebaseAuthUserCollisionException(val errorCode: String, message: String) : Exception(message)
