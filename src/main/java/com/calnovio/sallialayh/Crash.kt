/*
 * Records uncaught exceptions as plain-text reports in a "crashes" folder under the app's private
 * files and later offers them to the user. The handler that install sets up runs save on the
 * crashing thread, then passes the exception to whatever handler existed before. That handler also
 * reads the shared screen value, which other code updates. The list, clear and offerSend methods
 * work on the same folder, so reports from one run appear on the next launch once offerSend is
 * called.
 */
package com.calnovio.sallialayh

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.app.Activity
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * يلتقط أي خروج فجائي (crash) للتطبيق ويحفظ التفاصيل في ملف نصّي عالتليفون،
 * وبعدين يقدر يعرض رسالة تقترح إرسال التفاصيل.
 */
object Crash {

    /**
     * Number of newest reports kept; after each save the older ones are deleted.
     */
    private const val KEEP = 5

    /** الشاشة الحالية لتسجيلها وقت الحفظ. */
    @Volatile var screen: String = "الرئيسية"

    /**
     * The folder is created on every call, so the first save or listing works even before any
     * crash has happened.
     */
    private fun dir(c: Context): File = File(c.filesDir, "crashes").apply { mkdirs() }

    /** يركّب معالج الأعطال. */
    fun install(c: Context) {
        val app = c.applicationContext
        // The earlier handler is captured before being replaced, so the crash can still reach it
        // after the report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try { save(app, e) } catch (_: Throwable) { /* لا تكسّر أساساً */ }
            previous?.uncaughtException(t, e) // نخلي السلوك الافتراضي (قفل التطبيق) يكمّل
        }
    }

    private fun save(c: Context, e: Throwable) {
        // The time inside the report has minute precision; the file name below uses its own
        // second-precision stamp.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        // Any failure in the theme lookup becomes "?" so that a broken preference cannot stop the
        // report from being written.
        val theme = try { Ui.themes[Prefs.theme(c)].name } catch (_: Throwable) { "?" }
        val version = try { c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "?" } catch (_: Throwable) { "?" }
        val body = buildString {
            appendLine("الوقت: $ts")
            appendLine("النسخة: $version")
            appendLine("الثيم: $theme")
            appendLine("الشاشة: $screen")
            appendLine("الموديل: ${Build.MANUFACTURER} ${Build.MODEL} · أندرويد ${Build.VERSION.RELEASE}")
            appendLine("النوع: ${e.javaClass.name}")
            appendLine("الرسالة: ${e.message ?: ""}")
            // Only the first 40 stack frames are kept, and no cause chain is written.
            append(e.stackTrace.take(40).joinToString("\n") { "  $it" })
        }
        // The yyyyMMdd-HHmmss names sort by name in time order, which the pruning relies on: with
        // 7 files and KEEP 5, the first 2 by name (the oldest) are deleted. Two crashes in the
        // same second share a name, so the later one overwrites the earlier.
        File(dir(c), "${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.txt").writeText(body)
        // truncate: نفضل آخر KEEP فقط
        dir(c).listFiles()?.sortedBy { it.name }?.let { all ->
            if (all.size > KEEP) all.take(all.size - KEEP).forEach { it.delete() }
        }
    }

    /**
     * Newest first, by file name; an unreadable folder gives an empty list.
     */
    fun list(c: Context): List<File> = dir(c).listFiles()?.sortedByDescending { it.name } ?: emptyList()

    fun clear(c: Context) { dir(c).listFiles()?.forEach { it.delete() } }

    /** يعرض تنبيه (لو فيه أعطال محفوظة) يقترح إرسالها. */
    fun offerSend(a: Activity) {
        val files = list(a)
        if (files.isEmpty()) return
        // Every report is read fully into one string before the dialog opens.
        val payload = files.joinToString("\n\n———\n\n") { it.readText() }
        AlertDialog.Builder(a).setTitle(
            if (files.size == 1) "حصل عطل المرة اللي فاتت" else "حصل ${Ui.ar(files.size)} أعطال المرة اللي فاتت"
        ).setMessage("التفاصيل محفوظة على التليفون. لو بعتها بنساعد نصلّحها أسرع.")
            .setPositiveButton("ابعت التفاصيل") { _, _ ->
                try {
                    // Sending leaves the files in place, so only the "مسح" button clears them. Any
                    // exception here, such as no app being able to share, is swallowed silently.
                    a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "تقرير عطل — صل\u0650\u0651 عليه")
                        putExtra(Intent.EXTRA_TEXT, payload)
                    }, "ابعت التقرير"))
                } catch (_: Exception) {}
            }
            .setNegativeButton("مسح") { _, _ -> clear(a) }
            .setNeutralButton("بعدين", null)
            .show()
    }
}
