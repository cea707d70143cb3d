/*
 * Holds immutable content settings whose defaults select no countries, hide 24x7, PPV and adult
 * entries, and set maxAge to 18.
 */
package com.example.meintv

data class XtreamContentPreferences(
    val selectedCountries: Set<String> = emptySet(),
    val hide24x7: Boolean = true,
    val hidePpv: Boolean = true,
    val hideAdult: Boolean = true,
    val showInternationalSport: Boolean = false,
    val showAllProviderCategories: Boolean = false,
    val maxAge: Int = 18
)
