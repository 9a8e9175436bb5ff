/*
 * Fetches a remote JSON control document on a background thread and parses it into a Control,
 * which drives either an update flow or a one-time announcement. check runs from an Activity. When
 * the remote versionCode is higher than the installed build, it shows a dialog that cannot be
 * dismissed. That dialog enqueues a DownloadManager download, polls its progress every 400 ms and
 * then hands the APK to the installer through a FileProvider. Otherwise check delivers the
 * announcement by popup, notification or both. checkQuiet posts only notification-channel
 * announcements. The preference key "seen_msg" holds only the last shown announcement id, so each
 * id appears once.
 */
package com.calnovio.sallialayh

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * لوحة التحكّم من بُعد. ملف واحد على رابط ثابت بيحدّد كل حاجة:
 * إصدار جديد → حوار التحديث. رسالة جديدة:
 *   • popup        ← تظهر داخل التطبيق وهو مفتوح
 *   • notification ← إشعار في الشريط
 *   • both
 *
 * الرسالة تظهر مرة واحدة، وغيّر الـid عشان تظهر تاني.
 */
object Update {

    /**
     * Volatile, so a value assigned on one thread is visible to the worker thread that fetch
     * starts.
     */
    @Volatile var URL_JSON = "https://app-control.example/config/control.json"

    /**
     * Both announcement paths post with this same id and CH.
     */
    const val NOTIF_ID = 71
    const val CH = "salli_remote"
    const val ACTION = "com.calnovio.sallialayh.REMOTE_CHECK"

    private fun sp(c: Context) = c.getSharedPreferences("salli", Context.MODE_PRIVATE)
    /**
     * Only one id is stored, so once a newer id is marked, an older id counts as unseen again.
     */
    fun seen(c: Context, id: String) = sp(c).getString("seen_msg", "") == id
    fun markSeen(c: Context, id: String) = sp(c).edit().putString("seen_msg", id).apply()

    /**
     * @property code/name/apkUrl/notes  إعداد التحديث.
     * @property msgId                    مُعرّف فريد — تغييره = رسالة جديدة، تظهر تاني.
     *                                    سيبه فاضي لإخفائها.
     * @property channel                  "popup" | "notification" | "both"
     * @property title/body/url/button    محتوى الرسالة.
     * @property minCode                  تظهر لإصدارات أحدث أو تساويه. 0 = من غير حد.
     * @property maxCode                  تظهر لإصدارات أقدم أو تساويه. 0 = من غير حد.
     */
    class Control(
        val code: Int, val name: String, val apkUrl: String, val notes: String,
        val msgId: String, val channel: String, val title: String,
        val body: String, val url: String, val button: String,
        val minCode: Int, val maxCode: Int,
    )

    /** نزّل الملف (شبكة + thread). done بينزل على خيط الـUI. */
    fun fetch(c: Context, done: (Control?) -> Unit) {
        // Network I/O runs on its own thread, off the main thread. Every failure path (timeout,
        // non-2xx status, malformed JSON) collapses to a null result.
        Thread {
            val parsed = try {
                val conn = (URL(URL_JSON).openConnection() as HttpURLConnection).apply {
                    // These 8-second limits bound how long a stalled connection runs before it
                    // ends in null.
                    connectTimeout = 8000; readTimeout = 8000
                    setRequestProperty("User-Agent", "SalliAlayh")
                    setRequestProperty("Cache-Control", "no-cache")
                }
                // A status outside 2xx returns null without reading the response body.
                if (conn.responseCode !in 200..299) null else {
                    val root = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    // احفظ المناسبات
                    Occasions.save(c, root.optJSONArray("occasions"))
                    // The "announcement" object is used first, then "message". If neither exists,
                    // an empty object gives every message field its default: channel "popup", the
                    // default button text and both version bounds 0.
                    val m = root.optJSONObject("announcement")
                        ?: root.optJSONObject("message") ?: JSONObject()
                    Control(
                        root.optInt("versionCode", 0),
                        root.optString("versionName", ""),
                        root.optString("url", ""),
                        root.optString("notes", ""),
                        m.optString("id", ""),
                        m.optString("channel", "popup").lowercase(),
                        m.optString("title", ""),
                        m.optString("body", ""),
                        m.optString("url", ""),
                        m.optString("button", "تمام"),
                        m.optInt("minVersionCode", 0),
                        m.optInt("maxVersionCode", 0)
                    )
                }
            } catch (e: Exception) { null }
            // The result is handed to the main thread so that done can touch views: through
            // runOnUiThread for an Activity, otherwise through a main-looper Handler.
            if (c is Activity) c.runOnUiThread { done(parsed) } else Handler(Looper.getMainLooper()).post { done(parsed) }
        }.start()
    }

    /**
     * A bound of 0 is open. Example: with minCode 5 and maxCode 0, build 7 passes and build 4
     * fails.
     */
    private fun targets(c: Control, build: Int) =
        (c.minCode == 0 || build >= c.minCode) && (c.maxCode == 0 || build <= c.maxCode)

    /** فحص مع واجهة — تحديث بحوار، والرسالة بتتوصّل حسب قناتها. */
    fun check(a: Activity) {
        val build = buildOf(a)
        fetch(a) { c ->
            if (c == null || a.isFinishing) return@fetch
            // When an update is pending, only the update dialog appears on this check; the
            // announcement is delivered only when the remote code is not above the installed
            // build.
            if (c.code > build) updateDialog(a, c) else deliver(a, c, show = true)
        }
    }

    /** فحص صامت في الخلفية — بيعرض بس الإشعارات. */
    fun checkQuiet(c: Context) {
        val build = buildOf(c)
        fetch(c) { ctrl ->
            ctrl ?: return@fetch
            // Messages without an id, or already seen, are dropped silently.
            if (ctrl.msgId.isEmpty() || seen(c, ctrl.msgId)) return@fetch
            if (ctrl.channel != "notification" && ctrl.channel != "both") return@fetch
            if (!targets(ctrl, build)) return@fetch
            Notifs.post(c, NOTIF_ID, CH, ctrl.title, ctrl.body, ctrl.body, 0,
                -1, Inbox.UPDATE)
            // The id is marked immediately after posting, so later quiet checks and deliver both
            // skip it.
            markSeen(c, ctrl.msgId)
        }
    }

    /**
     * Returns 0 on failure, which makes any positive remote versionCode count as newer.
     */
    private fun buildOf(c: Context): Int = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionCode } catch (e: Exception) { 0 }

    // ════════ حوار التحديث ════════

    private fun updateDialog(a: Activity, ctrl: Control) {
        val msg = buildString {
            append("الإصدار الجديد: ${ctrl.name}\n")
            if (ctrl.notes.isNotEmpty()) append("\n${ctrl.notes}\n")
            append("\nالتحديث بيتسطّب فوق النسخة الحالية، وبياناتك وإعداداتك بتفضل زي ما هي.")
        }
        // The dialog has no negative button and cannot be cancelled, so starting the download is
        // its only exit.
        AlertDialog.Builder(a)
            .setTitle("فيه تحديث جديد").setMessage(msg.trim())
            .setCancelable(false)
            .setPositiveButton("حدّث دلوقتي") { _, _ -> download(a, ctrl) }
            .show()
    }

    private fun download(a: Activity, ctrl: Control) {
        // An empty apkUrl shows an informational dialog instead of enqueuing a request.
        if (ctrl.apkUrl.isEmpty()) {
            AlertDialog.Builder(a).setTitle("التحديث مش متاح دلوقتي")
                .setMessage("النسخة الجديدة لسه مش مرفوعة. جرّب تاني بعد شوية.")
                .setPositiveButton("تمام", null).show()
            return
        }
        val dm = a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // dir must resolve to the same folder setDestinationInExternalFilesDir writes to, because
        // install rebuilds the path from dir and file.
        val dir = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Spaces become dashes. Example: name "2.1 beta" gives "salli-2.1-beta.apk".
        val file = "salli-${ctrl.name.replace(' ', '-')}.apk"
        val request = DownloadManager.Request(Uri.parse(ctrl.apkUrl))
            .setTitle("تحديث «صلِّ عليه»").setDescription(ctrl.name)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(a, Environment.DIRECTORY_DOWNLOADS, file)
        // A failed enqueue maps to -1, which routes to the retry/browser dialog.
        val id = try {
            dm.enqueue(request)
        } catch (e: Exception) { -1L }
        if (id < 0) { failed(a, ctrl); return }

        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal)
            .apply { max = 100; setPadding(Ui.dp(a, 18), Ui.dp(a, 12), Ui.dp(a, 18), 0) }
        val txt = Ui.text(a, "بنزّل… ٠٪", 14f, Ui.TX, false, false, true).apply {
            setPadding(0, Ui.dp(a, 6), 0, Ui.dp(a, 10))
        }
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; addView(bar); addView(txt) }

        val dlg = AlertDialog.Builder(a).setTitle("تحديث «صلِّ عليه»").setView(body)
            .setCancelable(false)
            .setNegativeButton("إلغاء") { _, _ -> dm.remove(id) }
            .show()

        // tick is declared before it is assigned so the Runnable can repost itself.
        val ui = Handler(Looper.getMainLooper()); var tick: Runnable? = null
        tick = Runnable {
            // Polling stops for good once the activity is finishing or destroyed.
            if (a.isFinishing || a.isDestroyed) return@Runnable
            val cur = try { dm.query(DownloadManager.Query().setFilterById(id)) } catch (e: Exception) { null }
            var done = false
            try {
                cur?.use { s ->
                    if (!s.moveToFirst()) return@use
                    val st = s.getInt(s.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val got = s.getInt(s.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = s.getInt(s.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // The multiply happens in Long. Example: 3,000,000 of 12,000,000 bytes gives
                    // 25. An unknown total shows 0.
                    val pct = if (total > 0) (got * 100L / total).toInt() else 0
                    bar.progress = pct; txt.text = "بنزّل… ${Ui.ar(pct)}٪"
                    when (st) {
                        // On success or failure, done is set, so the loop stops reposting.
                        DownloadManager.STATUS_SUCCESSFUL -> { done = true; dlg.dismiss(); install(a, dir, file, ctrl) }
                        DownloadManager.STATUS_FAILED -> { done = true; dlg.dismiss(); failed(a, ctrl) }
                    }
                }
            } catch (e: Exception) {}
            // The loop keeps polling every 400 ms while the download is pending, running or
            // paused, or when the query throws.
            if (!done) ui.postDelayed(tick!!, 400)
        }
        ui.postDelayed(tick, 400)
    }

    private fun install(a: Activity, dir: File?, file: String, ctrl: Control) {
        try {
            val apk = File(dir, file)
            // FileProvider requires this authority to match a provider declared for the app, and
            // the file must lie under one of that provider's configured paths.
            val uri = FileProvider.getUriForFile(a, "${a.packageName}.updates", apk)
            a.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is added for
                // the launch.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: Exception) { open(a, ctrl.apkUrl) }
    }

    /**
     * Retry reruns the whole download flow, including a new enqueue and a new progress dialog.
     */
    private fun failed(a: Activity, ctrl: Control) {
        AlertDialog.Builder(a).setTitle("التحميل مكتملش")
            .setMessage("النت اتقطع أو الملف مش متاح دلوقتي. جرّب تاني، ولو فضل كده هيفتحلك المتصفح تحمّل النسخة منه.")
            .setCancelable(false)
            .setPositiveButton("حاول تاني") { _, _ -> download(a, ctrl) }
            .setNegativeButton("افتح المتصفح") { _, _ -> open(a, ctrl.apkUrl) }
            .show()
    }

    // ════════ رسالة البرودكاست ════════

    private fun deliver(a: Activity, ctrl: Control, show: Boolean) {
        // A message needs both an id and a title; a message with a body but no title is never
        // shown.
        if (ctrl.msgId.isEmpty() || ctrl.title.isEmpty()) return
        if (seen(a, ctrl.msgId)) return
        if (!targets(ctrl, buildOf(a))) return
        val wantNotif = ctrl.channel == "notification" || ctrl.channel == "both"
        val wantPopup = ctrl.channel == "popup" || ctrl.channel == "both"
        // The notification goes out first. With "notification" alone the id is marked at once.
        // With "both", marking waits for the popup, so closing the app without dismissing it lets
        // a later check post the notification again.
        if (wantNotif) {
            Notifs.post(a, NOTIF_ID, CH, ctrl.title, ctrl.body, ctrl.body, 0,
                -1, Inbox.UPDATE)
            if (!wantPopup) { markSeen(a, ctrl.msgId); return }
        }
        // Every way of dismissing the popup marks the id: the positive button, the negative button
        // and cancel.
        if (show && wantPopup) {
            // An empty body is passed as null, so the dialog shows only the title.
            AlertDialog.Builder(a).setTitle(ctrl.title)
                .setMessage(ctrl.body.ifEmpty { null })
                .setPositiveButton(ctrl.button.ifEmpty { "تمام" }) { _, _ ->
                    markSeen(a, ctrl.msgId); open(a, ctrl.url)
                }
                .setNegativeButton(if (ctrl.url.isEmpty()) "إغلاق" else "لاحقًا") { _, _ ->
                    markSeen(a, ctrl.msgId)
                }
                .setOnCancelListener { markSeen(a, ctrl.msgId) }
                .show()
        }
    }

    private fun open(a: Context, url: String) {
        // An empty URL does nothing, and a failed launch is swallowed, for example when no app
        // handles the URI.
        if (url.isEmpty()) return
        try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
    }

    fun schedule(c: Context) {
        val app = c.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Repeated calls build an equal PendingIntent (same request code and action), so the alarm
        // is replaced rather than duplicated. FLAG_IMMUTABLE is required on newer Android
        // versions.
        val pi = PendingIntent.getBroadcast(app, 91,
            Intent(app, RemoteReceiver::class.java).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            // An RTC alarm does not wake the device. It fires first about 6 hours from now, then
            // roughly every 6 hours at inexact times.
            am.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + 6 * 3600_000L, 6 * 3600_000L, pi)
        } catch (e: Exception) {}
    }
}
