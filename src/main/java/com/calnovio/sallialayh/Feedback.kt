package com.calnovio.sallialayh

/**
 * وسائل التواصل لصفحة "عن التطبيق" (الإيميل + السوشيال).
 */
object Feedback {
    /** الإيميل */
    const val EMAIL = "contact@app.example"

    /** السوشيال: (الاسم، الرابط) */
    val socials: List<Pair<String, String>> = listOf(
        "فيسبوك" to "https://www.facebook.com/example.profile",
        "إنستجرام" to "https://www.instagram.com/example.profile",
        "واتساب" to "https://wa.me/10000000000"
    )
}
