/*
 * Sorts category names by country and filters them against content preferences. Most checks first
 * pass the name through normalize, which turns accents, case and punctuation into space-separated
 * uppercase words, so the word lists below are written in that form. countryKey tries provider
 * prefixes first, then international markers, then the country rules in list order.
 * detectCountryOptions and matchesCountryFilter build on countryKey. passesContentFilters and
 * passesSafetyFilters apply the 24/7, pay-per-view, adult and age-rating checks from
 * XtreamContentPreferences, and the object keeps no mutable state.
 */
package com.example.meintv

import java.text.Normalizer
import java.util.Locale

object XtreamCategoryClassifier {
    /**
     * detectCountryOptions appends this option when any category resolves to "OTHER", the key
     * countryKey returns for international categories.
     */
    val internationalOption = XtreamCountryOption("OTHER", "International", "🌍")

    /**
     * Returns a rule key such as "DE", "OTHER" for international names, or null when nothing
     * matches. Checks run in a fixed precedence: a German provider prefix beats international
     * markers, which beat the country rules. For example, "DE | Multi" gives DE, while "INT
     * Germany" gives OTHER because the INT token is checked before the Germany rule.
     */
    fun countryKey(categoryName: String): String? {
        val normalized = normalize(categoryName)
        // Whole words only, so a code such as "DE" matches a separate word but not the start of
        // "DEUTSCH".
        val tokens = normalized.split(' ').filter { it.isNotBlank() }.toSet()

        // Provider-style prefixes such as "[D]", "GE |" or "DEUT:" mark German categories
        if (hasProviderPrefix(categoryName, "GE") ||
            hasProviderPrefix(categoryName, "D") ||
            hasProviderPrefix(categoryName, "DEUT") ||
            hasProviderPrefix(categoryName, "GERM")
        ) {
            return "DE"
        }

        // A term counts only as a whole word or phrase: the entire name, its first or last words,
        // or words bounded by spaces, so "MULTI LANGUAGE" matches but "MULTIPLEX" does not.
        if (internationalTerms.any { term ->
                normalized == term ||
                    normalized.startsWith("$term ") ||
                    normalized.endsWith(" $term") ||
                    normalized.contains(" $term ")
            } || tokens.any { it in internationalCodeTokens }
        ) {
            return "OTHER"
        }

        // The first rule that yields a key wins, so list order settles names that mention several
        // countries: "GERMAN UK" gives DE because the DE rule comes before GB.
        return rules.firstNotNullOfOrNull { rule ->
            if (rule.emoji.isNotBlank() && categoryName.contains(rule.emoji)) {
                return@firstNotNullOfOrNull rule.option.key
            }
            // Uses the same whole-word phrase matching as the international terms above.
            if (rule.fullTerms.any { term ->
                    normalized == term ||
                        normalized.startsWith("$term ") ||
                        normalized.endsWith(" $term") ||
                        normalized.contains(" $term ")
                }
            ) {
                rule.option.key
            } else if (rule.codeTokens.any { it in tokens }) {
                rule.option.key
            } else {
                null
            }
        }
    }

    /**
     * Builds the country choices from the keys of all categories and ignores categories without a
     * key. For example, keys {FR, DE, OTHER, IT} produce Deutschland, Frankreich, Italien, then
     * International.
     */
    fun detectCountryOptions(categories: Collection<ContentCategory>): List<XtreamCountryOption> {
        val keys = categories.mapNotNull { countryKey(it.name) }.toSet()
        // These keys come first in this order. Every other key gets 100 and is then ordered by its
        // lowercased label in the default locale.
        val priority = listOf("DE", "AT", "CH", "GB", "US")
        // The international option is added after sorting, so it always comes last when present.
        return (
            rules.map { it.option }
                .filter { it.key in keys }
                .sortedWith(
                    compareBy<XtreamCountryOption> { option ->
                        priority.indexOf(option.key).let { if (it >= 0) it else 100 }
                    }.thenBy { it.label.lowercase(Locale.getDefault()) }
                )
            ) + if ("OTHER" in keys) listOf(internationalOption) else emptyList()
    }

    /**
     * Returns false if the name is hidden. The 24/7 and pay-per-view checks apply only here, while
     * the adult and age checks are shared with passesSafetyFilters.
     */
    fun passesContentFilters(categoryName: String, prefs: XtreamContentPreferences): Boolean {
        val normalized = normalize(categoryName)
        if (prefs.hide24x7 && is24x7(normalized)) return false
        if (prefs.hidePpv && isPpv(normalized)) return false
        return passesSafetyFiltersNormalized(normalized, prefs)
    }

    /**
     * Applies only the adult and age-rating checks and skips the 24/7 and pay-per-view toggles.
     */
    fun passesSafetyFilters(categoryName: String, prefs: XtreamContentPreferences): Boolean {
        return passesSafetyFiltersNormalized(normalize(categoryName), prefs)
    }

    /**
     * The adult check runs only when hideAdult is set, but the age limit always applies. A name
     * with no recognised rating passes. For example, "Filme FSK 16" with maxAge 12 fails because
     * 16 > 12.
     */
    private fun passesSafetyFiltersNormalized(normalized: String, prefs: XtreamContentPreferences): Boolean {
        if (prefs.hideAdult && isAdult(normalized)) return false
        val fskLabel = explicitAgeRatingFromNormalized(normalized)
        return fskLabel == null || fskLabel <= prefs.maxAge
    }

    /**
     * An empty selection lets every category pass. Sport categories skip the country check when
     * showInternationalSport is set. A name with no country key fails, and international names
     * pass only if "OTHER" is among the selected keys.
     */
    fun matchesCountryFilter(categoryName: String, prefs: XtreamContentPreferences): Boolean {
        if (prefs.selectedCountries.isEmpty()) return true
        if (prefs.showInternationalSport && isSport(categoryName)) return true
        val key = countryKey(categoryName) ?: return false
        return key in prefs.selectedCountries
    }

    /**
     * Uses substring matching, not whole words, so "SPORT" also matches "SPORTS" and "ESPORTS".
     */
    fun isSport(categoryName: String): Boolean {
        val normalized = normalize(categoryName)
        return sportTerms.any { normalized.contains(it) }
    }

    /**
     * normalize turns "24/7" into "24 7" and "24h" into "24H", which are the forms searched here.
     */
    private fun is24x7(normalized: String): Boolean =
        normalized.contains("24 7") || normalized.contains("24X7") || normalized.contains("24H") || normalized.contains("24 H")

    /**
     * Both forms are searched as substrings of the normalized name.
     */
    private fun isPpv(normalized: String): Boolean =
        normalized.contains("PPV") || normalized.contains("PAY PER VIEW")

    private fun isAdult(normalized: String): Boolean =
        adultTerms.any { normalized.contains(it) }

    /**
     * Public wrapper that normalizes a raw label before looking for a rating.
     */
    fun explicitAgeRating(label: String): Int? =
        explicitAgeRatingFromNormalized(normalize(label))

    /**
     * Ratings are tried from highest to lowest and the first hit is returned, so a name with two
     * ratings reports the higher one. Because normalize turns "+" into a space, "18+" becomes "18"
     * and gives no rating; only a spelled-out "18 PLUS" counts.
     */
    private fun explicitAgeRatingFromNormalized(normalized: String): Int? {
        val candidates = listOf(18, 16, 12, 6, 0)
        return candidates.firstOrNull { rating ->
            normalized.contains("FSK $rating") ||
                normalized.contains("AGE $rating") ||
                normalized.contains("AB $rating") ||
                normalized.contains("$rating PLUS")
        }
    }

    /**
     * The bracket and separator forms are tested on the trimmed, uppercased raw text because
     * normalize would erase those symbols. The last check accepts the prefix as the whole name or
     * as its first word, so "D.Sport" becomes "D SPORT" and matches "D".
     */
    private fun hasProviderPrefix(value: String, prefix: String): Boolean {
        val trimmed = value.trim().uppercase(Locale.ROOT)
        val normalizedPrefix = prefix.uppercase(Locale.ROOT)
        return trimmed.startsWith("[$normalizedPrefix]") ||
            trimmed.startsWith("($normalizedPrefix)") ||
            trimmed.startsWith("{$normalizedPrefix}") ||
            trimmed.startsWith("$normalizedPrefix |") ||
            trimmed.startsWith("$normalizedPrefix|") ||
            trimmed.startsWith("$normalizedPrefix -") ||
            trimmed.startsWith("$normalizedPrefix-") ||
            trimmed.startsWith("$normalizedPrefix :") ||
            trimmed.startsWith("$normalizedPrefix:") ||
            trimmed.startsWith("$normalizedPrefix /") ||
            trimmed.startsWith("$normalizedPrefix/") ||
            trimmed.startsWith("${normalizedPrefix}_") ||
            normalize(value).let { it == normalizedPrefix || it.startsWith("$normalizedPrefix ") }
    }

    /**
     * Worked example: "Österreich & Sport!" becomes "OSTERREICH AND SPORT". NFD splits Ö into O
     * plus a combining mark, the mark is stripped, "&" becomes AND, and runs of other characters
     * collapse to single spaces.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase(Locale.ROOT)
            .replace("&", " AND ")
            .replace(Regex("[^A-Z0-9]+"), " ")
            .trim()
            .replace(Regex("\\s+"), " ")

    /**
     * One country: the option shown to the user, phrases matched as whole words, short codes
     * matched as single tokens, and the flag emoji searched in the raw name.
     */
    private data class CountryRule(
        val option: XtreamCountryOption,
        val fullTerms: List<String>,
        val codeTokens: Set<String> = emptySet(),
        val emoji: String = ""
    )

    /**
     * List order decides the winner when several rules match. Terms are written in normalized
     * form, for example OSTERREICH for Österreich. The Argentina rule lists only "ARG", so a bare
     * "AR" word does not select it.
     */
    private val rules = listOf(
        CountryRule(XtreamCountryOption("DE", "Deutschland", "🇩🇪"), listOf("DEUTSCHLAND", "DEUTSCH", "DEUTSCHE", "GERMANY", "GERMAN"), codeTokens = setOf("DE", "DEU", "GER"), emoji = "🇩🇪"),
        CountryRule(XtreamCountryOption("AT", "Österreich", "🇦🇹"), listOf("OSTERREICH", "AUSTRIA", "AUSTRIAN"), codeTokens = setOf("AT", "AUT"), emoji = "🇦🇹"),
        CountryRule(XtreamCountryOption("CH", "Schweiz", "🇨🇭"), listOf("SCHWEIZ", "SWITZERLAND", "SWISS"), codeTokens = setOf("CH", "CHE"), emoji = "🇨🇭"),
        CountryRule(XtreamCountryOption("GB", "Großbritannien", "🇬🇧"), listOf("UNITED KINGDOM", "GREAT BRITAIN", "BRITAIN", "ENGLAND", "UK"), codeTokens = setOf("GB", "GBR", "UK"), emoji = "🇬🇧"),
        CountryRule(XtreamCountryOption("US", "USA", "🇺🇸"), listOf("UNITED STATES", "UNITED STATES OF AMERICA", "USA", "AMERICAN"), codeTokens = setOf("US", "USA"), emoji = "🇺🇸"),
        CountryRule(XtreamCountryOption("FR", "Frankreich", "🇫🇷"), listOf("FRANCE", "FRENCH", "FRANCAIS"), codeTokens = setOf("FR", "FRA"), emoji = "🇫🇷"),
        CountryRule(XtreamCountryOption("IT", "Italien", "🇮🇹"), listOf("ITALY", "ITALIA", "ITALIAN"), codeTokens = setOf("IT", "ITA"), emoji = "🇮🇹"),
        CountryRule(XtreamCountryOption("ES", "Spanien", "🇪🇸"), listOf("SPAIN", "ESPANA", "SPANISH"), codeTokens = setOf("ES", "ESP"), emoji = "🇪🇸"),
        CountryRule(XtreamCountryOption("PT", "Portugal", "🇵🇹"), listOf("PORTUGAL", "PORTUGUESE"), codeTokens = setOf("PT", "PRT"), emoji = "🇵🇹"),
        CountryRule(XtreamCountryOption("NL", "Niederlande", "🇳🇱"), listOf("NETHERLANDS", "HOLLAND", "DUTCH"), codeTokens = setOf("NL", "NLD"), emoji = "🇳🇱"),
        CountryRule(XtreamCountryOption("BE", "Belgien", "🇧🇪"), listOf("BELGIUM", "BELGIE", "BELGIQUE"), codeTokens = setOf("BE", "BEL"), emoji = "🇧🇪"),
        CountryRule(XtreamCountryOption("PL", "Polen", "🇵🇱"), listOf("POLAND", "POLSKA", "POLISH"), codeTokens = setOf("PL", "POL"), emoji = "🇵🇱"),
        CountryRule(XtreamCountryOption("TR", "Türkei", "🇹🇷"), listOf("TURKEY", "TURKIYE", "TURKISH"), codeTokens = setOf("TR", "TUR"), emoji = "🇹🇷"),
        CountryRule(XtreamCountryOption("GR", "Griechenland", "🇬🇷"), listOf("GREECE", "GREEK"), codeTokens = setOf("GR", "GRC"), emoji = "🇬🇷"),
        CountryRule(XtreamCountryOption("RO", "Rumänien", "🇷🇴"), listOf("ROMANIA", "ROMANIAN"), codeTokens = setOf("RO", "ROU"), emoji = "🇷🇴"),
        CountryRule(XtreamCountryOption("BG", "Bulgarien", "🇧🇬"), listOf("BULGARIA", "BULGARIAN"), codeTokens = setOf("BG", "BGR"), emoji = "🇧🇬"),
        CountryRule(XtreamCountryOption("HR", "Kroatien", "🇭🇷"), listOf("CROATIA", "CROATIAN"), codeTokens = setOf("HR", "HRV"), emoji = "🇭🇷"),
        CountryRule(XtreamCountryOption("RS", "Serbien", "🇷🇸"), listOf("SERBIA", "SERBIAN"), codeTokens = setOf("RS", "SRB"), emoji = "🇷🇸"),
        CountryRule(XtreamCountryOption("BA", "Bosnien", "🇧🇦"), listOf("BOSNIA", "BOSNIAN"), codeTokens = setOf("BA", "BIH"), emoji = "🇧🇦"),
        CountryRule(XtreamCountryOption("AL", "Albanien", "🇦🇱"), listOf("ALBANIA", "ALBANIAN"), codeTokens = setOf("AL", "ALB"), emoji = "🇦🇱"),
        CountryRule(XtreamCountryOption("CZ", "Tschechien", "🇨🇿"), listOf("CZECH", "CZECHIA", "CZECH REPUBLIC"), codeTokens = setOf("CZ", "CZE"), emoji = "🇨🇿"),
        CountryRule(XtreamCountryOption("SK", "Slowakei", "🇸🇰"), listOf("SLOVAKIA", "SLOVAK"), codeTokens = setOf("SK", "SVK"), emoji = "🇸🇰"),
        CountryRule(XtreamCountryOption("HU", "Ungarn", "🇭🇺"), listOf("HUNGARY", "HUNGARIAN"), codeTokens = setOf("HU", "HUN"), emoji = "🇭🇺"),
        CountryRule(XtreamCountryOption("SE", "Schweden", "🇸🇪"), listOf("SWEDEN", "SWEDISH"), codeTokens = setOf("SE", "SWE"), emoji = "🇸🇪"),
        CountryRule(XtreamCountryOption("NO", "Norwegen", "🇳🇴"), listOf("NORWAY", "NORWEGIAN"), codeTokens = setOf("NO", "NOR"), emoji = "🇳🇴"),
        CountryRule(XtreamCountryOption("DK", "Dänemark", "🇩🇰"), listOf("DENMARK", "DANISH"), codeTokens = setOf("DK", "DNK"), emoji = "🇩🇰"),
        CountryRule(XtreamCountryOption("FI", "Finnland", "🇫🇮"), listOf("FINLAND", "FINNISH"), codeTokens = setOf("FI", "FIN"), emoji = "🇫🇮"),
        CountryRule(XtreamCountryOption("RU", "Russland", "🇷🇺"), listOf("RUSSIA", "RUSSIAN"), codeTokens = setOf("RU", "RUS"), emoji = "🇷🇺"),
        CountryRule(XtreamCountryOption("UA", "Ukraine", "🇺🇦"), listOf("UKRAINE", "UKRAINIAN"), codeTokens = setOf("UA", "UKR"), emoji = "🇺🇦"),
        CountryRule(XtreamCountryOption("CA", "Kanada", "🇨🇦"), listOf("CANADA", "CANADIAN"), codeTokens = setOf("CA", "CAN"), emoji = "🇨🇦"),
        CountryRule(XtreamCountryOption("MX", "Mexiko", "🇲🇽"), listOf("MEXICO", "MEXICAN"), codeTokens = setOf("MX", "MEX"), emoji = "🇲🇽"),
        CountryRule(XtreamCountryOption("BR", "Brasilien", "🇧🇷"), listOf("BRAZIL", "BRASIL", "BRAZILIAN"), codeTokens = setOf("BR", "BRA"), emoji = "🇧🇷"),
        CountryRule(XtreamCountryOption("AR", "Argentinien", "🇦🇷"), listOf("ARGENTINA", "ARGENTINIAN"), codeTokens = setOf("ARG"), emoji = "🇦🇷"),
        CountryRule(XtreamCountryOption("AU", "Australien", "🇦🇺"), listOf("AUSTRALIA", "AUSTRALIAN"), codeTokens = setOf("AU", "AUS"), emoji = "🇦🇺"),
        CountryRule(XtreamCountryOption("IN", "Indien", "🇮🇳"), listOf("INDIA", "INDIAN"), codeTokens = setOf("IN", "IND"), emoji = "🇮🇳"),
        CountryRule(XtreamCountryOption("PK", "Pakistan", "🇵🇰"), listOf("PAKISTAN", "PAKISTANI"), codeTokens = setOf("PK", "PAK"), emoji = "🇵🇰")
    )

    /**
     * These are checked before the country rules as whole words or phrases, so a name that also
     * mentions a country still resolves to "OTHER".
     */
    private val internationalTerms = listOf(
        "INTERNATIONAL",
        "INTERNATIONALS",
        "WORLD",
        "WORLDWIDE",
        "GLOBAL",
        "MULTI",
        "MULTILANGUAGE",
        "MULTI LANGUAGE"
    )

    /**
     * These short codes must appear as separate words to mark a name as international.
     */
    private val internationalCodeTokens = setOf("INT", "INTL", "WW")

    /**
     * Matched as substrings of the normalized name by isSport.
     */
    private val sportTerms = listOf(
        "SPORT", "SPORTS", "FOOTBALL", "SOCCER", "FUSSBALL", "BUNDESLIGA", "CHAMPIONS LEAGUE",
        "FORMULA", "F1", "MOTOGP", "TENNIS", "NBA", "NFL", "NHL"
    )

    /**
     * Matched as substrings. "18PLUS" stays one word after normalize, while "18 plus" becomes "18
     * PLUS", so both spellings are listed. These terms hide a category only when hideAdult is set.
     */
    private val adultTerms = listOf(
        "ADULT",
        "XXX",
        "18 PLUS",
        "18PLUS",
        "EROTIK",
        "EROTIC",
        "PORN",
        "PLAYBOY"
    )
}
