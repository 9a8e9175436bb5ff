/*
 * Adhkar grouped by the moment they are said in, one section per topic.
 */
package com.calnovio.sallialayh

/**
 * Keeps its sections and their entries in the order written here, as a read-only list built on
 * first access to TopicData.
 */
object TopicData {
    /**
     * There are three sections: the first holds two entries and the other two hold one each.
     */
    val topics = listOf(
        Section("عند الهم والحزن", listOf(
            Dhikr("لَا إِلَٰهَ إِلَّا أَنْتَ سُبْحَانَكَ إِنِّي كُنْتُ مِنَ الظَّالِمِينَ", "دعوة ذي النون", source = "رواه الترمذي"),
            Dhikr("حَسْبُنَا اللَّهُ وَنِعْمَ الْوَكِيلُ", "", source = "رواه البخاري"),
        )),
        Section("عند النوم", listOf(
            Dhikr("بِاسْمِكَ اللَّهُمَّ أَمُوتُ وَأَحْيَا", "", source = "رواه البخاري"),
        )),
        Section("عند السفر", listOf(
            Dhikr("سُبْحَانَ الَّذِي سَخَّرَ لَنَا هَٰذَا وَمَا كُنَّا لَهُ مُقْرِنِينَ، وَإِنَّا إِلَىٰ رَبِّنَا لَمُنْقَلِبُونَ", "", source = "رواه مسلم"),
        )),
    )
}
