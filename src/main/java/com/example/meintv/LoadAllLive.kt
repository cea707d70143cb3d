/*
 * Loads live channels for a source along one of two paths. Non-Xtream sources are filtered only by
 * the active profile's child limits. Xtream sources fetch channels and category names in parallel,
 * drop hidden categories, fill group names and apply the stored safety preferences.
 */
package com.example.meintv

import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadAllLive(
    source: SourceProfile,
    activity: AppCompatActivity
): List<MediaEntry> {
    // This path never checks hidden categories or safety preferences.
    if (!source.isXtream) {
        val profile = ProfileStore(activity.applicationContext).activeProfile()
        // Child profiles drop entries with adult markers or an age rating above the profile's limit
        return ContentRepository.load(source, ContentKind.LIVE).items.filter { entry ->
            if (!profile.isChild) return@filter true
            val texts = listOfNotNull(entry.group, entry.name, entry.secondaryText)
            val adultCategory = texts.any { value ->
                val text = value.uppercase(Locale.ROOT)
                listOf("ADULT", "XXX", "EROTIK", "EROTIC", "PORN", "PLAYBOY").any { marker -> text.contains(marker) }
            }
            // The highest explicit rating across group, name and secondary text decides: ratings
            // 12 and 18 give 18, which is rejected when the limit is 16.
            val age = texts.mapNotNull { value -> XtreamCategoryClassifier.explicitAgeRating(value) }.maxOrNull()
            !adultCategory && (age == null || age <= profile.maxAge)
        }
    }
    val store = SourceStore(activity.applicationContext)
    val preferences = store.xtreamContentPreferences(source.id)
    val hidden = store.hiddenCategories(source.id, ContentKind.LIVE)
    val categoriesDeferred = async { loadLiveCategoryNames(source) }
    val itemsDeferred = async { loadLiveChannels(source) }
    val items = itemsDeferred.await()
    val categories = categoriesDeferred.await()
    // Hidden filtering runs on raw category ids first, so the safety filter then sees the
    // filled-in group name.
    return items.asSequence()
        .filter(HiddenCategoryFilter(hidden))
        .map(CategoryNameFill(categories))
        .filter(SafetyFilter(preferences))
        .toList()
}
