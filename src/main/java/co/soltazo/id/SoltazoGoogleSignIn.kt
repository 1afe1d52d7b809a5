/*
 * Obtains a Google ID token through Credential Manager and hands back only the token string or
 * null. Each pass builds a Google ID option for the given server client id and requests a
 * credential with the activity. The result is unwrapped only when it is a custom credential of the
 * Google ID token type.
 */
package co.soltazo.id

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Google Sign-In helper built on Credential Manager.
 *
 * Call [idToken] from your Activity with the web (server) client id.
 */
object SoltazoGoogleSignIn {

    /**
     * Returns a Google ID token, or null if none is available or the user cancelled.
     *
     * Authorized accounts are tried first, then all accounts. [autoSelect] enables
     * automatic account selection, and only on the authorized-accounts pass.
     */
    suspend fun idToken(activity: Activity, webClientId: String, autoSelect: Boolean = true): String? {
        val credentialManager = CredentialManager.create(activity)
        // A NoCredentialException on the first pass moves on to the second pass, and on the second
        // pass it falls through to the final null.
        for (authorizedOnly in listOf(true, false)) {
            val option = GetGoogleIdOption.Builder()
                .setServerClientId(webClientId)
                .setFilterByAuthorizedAccounts(authorizedOnly)
                .setAutoSelectEnabled(autoSelect && authorizedOnly)
                .build()
            try {
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val result = credentialManager.getCredential(activity, request)
                val credential = result.credential
                // A credential of any other type ends the method with null rather than trying the
                // next pass.
                return if (
                    credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    GoogleIdTokenCredential.createFrom(credential.data).idToken
                } else null
            } catch (e: NoCredentialException) {
                continue
            } catch (e: GetCredentialCancellationException) {
                // Cancellation returns at once, so dismissing the first prompt never opens the
                // all-accounts prompt. Other credential errors are not caught and reach the
                // caller.
                return null
            }
        }
        return null
    }
}
