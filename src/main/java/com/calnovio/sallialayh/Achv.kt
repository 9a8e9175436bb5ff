package com.calnovio.sallialayh

import android.content.Context

// الإنجازات (الأوسمة): معرّف وعنوان ووصف وشرط تحققه.
data class Achv(val id: String, val title: String, val desc: String,
                val test: (Context) -> Boolean)
