/*
 * A category is visible only if its name passes the safety filters for the given preferences.
 */
package com.example.meintv

internal class VisibleCategoryPredicate(
            private val preferences: XtreamContentPreferences,
            private val additional: Set<String>,
            private val activity: MainActivity
        ) : (ContentCategory) -> Boolean {
            /**
             * Safety filters run first, so even an explicitly added category stays hidden when
             * they reject its name.
             */
            override fun invoke(category: ContentCategory): Boolean =
                XtreamCategoryClassifier.passesSafetyFilters(category.name, preferences) &&
                    (category.id in additional || activity.categoryIsAutomaticallyVisible(category, preferences))
        }
