/*
 * Replacement for Firebase's app registry (Firebase is not served here): named apps made from their
 * options, kept for the process.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    companion object {
        private val apps = LinkedHashMap<String, FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            FirebaseApp(name, options).also { apps[name] = it }
        }

        @JvmStatic
        fun getInstance(name: String): FirebaseApp =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
    }
}

class FirebaseOptions private constructor(val apiKey: String, val applicationId: String, val projectId: String?) {
    class Builder {
        private var apiKey = ""
        private var applicationId = ""
        private var projectId: String? = null
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setProjectId(value: String?) = apply { projectId = value }
        fun build(): FirebaseOptions {
            require(apiKey.isNotBlank()) { "ApiKey must be set." }
            require(applicationId.isNotBlank()) { "ApplicationId must be set." }
            return FirebaseOptions(apiKey, applicationId, projectId)
        }
    }
}

/** A point in time as Firestore stores it. */
class Timestamp(private val date: java.util.Date) : Comparable<Timestamp> {
    fun toDate() = java.util.Date(date.time)
    override fun compareTo(other: Timestamp) = date.compareTo(other.date)
    override fun equals(other: Any?) = other is Timestamp && other.date == date
    override fun hashCode() = date.hashCode()
    /**
     * Prints epoch milliseconds, unlike Firebase's Timestamp, which prints seconds and
     * nanoseconds.
     */
    override fun toString() = "Timestamp(${date.time})"
}
