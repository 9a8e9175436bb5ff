/*
 * The bundled adhkar sections, replaced as a whole by Remote.adhkar when the remote config has
 * them. everything joins these with the library and the topics, each item with its section title;
 * key names an item for favourites and backups; search, today and randomShort pick from that list.
 */
package com.calnovio.sallialayh

import kotlin.random.Random

object AdhkarData {
    private val bundled = listOf(
        Section("أذكار الصباح", listOf(
            Dhikr("أَصْبَحْنَا وَأَصْبَحَ الْمُلْكُ لِلَّهِ، وَالْحَمْدُ لِلَّهِ، لَا إِلَٰهَ إِلَّا اللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ", "مرة واحدة", source = "رواه مسلم"),
            Dhikr("اللَّهُمَّ بِكَ أَصْبَحْنَا، وَبِكَ أَمْسَيْنَا، وَبِكَ نَحْيَا، وَبِكَ نَمُوتُ، وَإِلَيْكَ النُّشُورُ", "مرة واحدة", source = "رواه الترمذي"),
            Dhikr("سُبْحَانَ اللَّهِ وَبِحَمْدِهِ", "مئة مرة", source = "رواه مسلم"),
        )),
        Section("أذكار المساء", listOf(
            Dhikr("أَمْسَيْنَا وَأَمْسَى الْمُلْكُ لِلَّهِ، وَالْحَمْدُ لِلَّهِ، لَا إِلَٰهَ إِلَّا اللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ", "مرة واحدة", source = "رواه مسلم"),
            Dhikr("أَعُوذُ بِكَلِمَاتِ اللَّهِ التَّامَّاتِ مِنْ شَرِّ مَا خَلَقَ", "ثلاث مرات", source = "رواه مسلم"),
        )),
        // The first four items are read by AfterPrayer in this order.
        Section("بعد الصلاة", listOf(
            Dhikr("اللَّهُ لَا إِلَٰهَ إِلَّا هُوَ الْحَيُّ الْقَيُّومُ ۚ لَا تَأْخُذُهُ سِنَةٌ وَلَا نَوْمٌ ۚ لَهُ مَا فِي السَّمَاوَاتِ وَمَا فِي الْأَرْضِ ۗ مَنْ ذَا الَّذِي يَشْفَعُ عِنْدَهُ إِلَّا بِإِذْنِهِ ۚ يَعْلَمُ مَا بَيْنَ أَيْدِيهِمْ وَمَا خَلْفَهُمْ ۖ وَلَا يُحِيطُونَ بِشَيْءٍ مِنْ عِلْمِهِ إِلَّا بِمَا شَاءَ ۚ وَسِعَ كُرْسِيُّهُ السَّمَاوَاتِ وَالْأَرْضَ ۖ وَلَا يَئُودُهُ حِفْظُهُمَا ۚ وَهُوَ الْعَلِيُّ الْعَظِيمُ", "آية الكرسي"),
            Dhikr("قُلْ هُوَ اللَّهُ أَحَدٌ ۞ اللَّهُ الصَّمَدُ ۞ لَمْ يَلِدْ وَلَمْ يُولَدْ ۞ وَلَمْ يَكُنْ لَهُ كُفُوًا أَحَدٌ", "سورة الإخلاص"),
            Dhikr("قُلْ أَعُوذُ بِرَبِّ الْفَلَقِ ۞ مِنْ شَرِّ مَا خَلَقَ ۞ وَمِنْ شَرِّ غَاسِقٍ إِذَا وَقَبَ ۞ وَمِنْ شَرِّ النَّفَّاثَاتِ فِي الْعُقَدِ ۞ وَمِنْ شَرِّ حَاسِدٍ إِذَا حَسَدَ", "سورة الفلق"),
            Dhikr("قُلْ أَعُوذُ بِرَبِّ النَّاسِ ۞ مَلِكِ النَّاسِ ۞ إِلَٰهِ النَّاسِ ۞ مِنْ شَرِّ الْوَسْوَاسِ الْخَنَّاسِ ۞ الَّذِي يُوَسْوِسُ فِي صُدُورِ النَّاسِ ۞ مِنَ الْجِنَّةِ وَالنَّاسِ", "سورة الناس"),
            Dhikr("أَسْتَغْفِرُ اللَّهَ", "ثلاث مرات"),
        )),
        Section("الصلاة على النبي", listOf(
            Dhikr("اللَّهُمَّ صَلِّ وَسَلِّمْ عَلَىٰ نَبِيِّنَا مُحَمَّدٍ", "من صلّى عليّ صلاة صلّى الله عليه بها عشرًا"),
            Dhikr("اللَّهُمَّ صَلِّ عَلَىٰ مُحَمَّدٍ وَعَلَىٰ آلِ مُحَمَّدٍ، كَمَا صَلَّيْتَ عَلَىٰ إِبْرَاهِيمَ وَعَلَىٰ آلِ إِبْرَاهِيمَ، إِنَّكَ حَمِيدٌ مَجِيدٌ", "الصلاة الإبراهيمية", source = "متفق عليه"),
        )),
    )

    /** The remote sections when the config has them, otherwise the bundled ones. */
    val sections: List<Section> get() = Remote.adhkar() ?: bundled

    /** Every item with the title of its section: adhkar, then library, then topics. */
    fun everything(): List<Pair<String, Dhikr>> =
        (sections + LibraryData.sections + TopicData.topics).flatMap { s -> s.items.map { s.title to it } }

    /** A stable name for an item, kept in favourites and backups. */
    fun key(d: Dhikr): String = Integer.toHexString(d.text.hashCode())

    /** Items whose text, note or section title holds every word of [q], diacritics ignored. */
    fun search(q: String): List<Pair<String, Dhikr>> {
        val words = QuranText.normalise(q).split(' ').filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return everything().filter { (t, d) ->
            val hay = QuranText.normalise("$t ${d.text} ${d.note}")
            words.all { hay.contains(it) }
        }
    }

    /** One item per calendar day, the same all day. */
    fun today(now: Long = System.currentTimeMillis()): Dhikr {
        val all = everything()
        return all[Math.floorMod(Math.floorDiv(now, 86_400_000L), all.size.toLong()).toInt()].second
    }

    /** A random item short enough for a notification. */
    fun randomShort(): Dhikr = everything().map { it.second }.filter { it.text.length <= 140 }.let { it[Random.nextInt(it.size)] }
}
