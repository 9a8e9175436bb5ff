/*
 * Stand-in for Firebase's FirebaseMessaging: with no push server here, subscribing only records
 * the topic name on this device.
 */
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    val topics = LinkedHashSet<String>()

    fun subscribeToTopic(topic: String) { topics.add(topic) }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance() = instance
    }
}
