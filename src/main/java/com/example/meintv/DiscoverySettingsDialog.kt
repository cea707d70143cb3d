/*
 * Builds and shows a dialog for entering or removing the TMDB token, with its layout made in code
 * as a vertical LinearLayout. The field is prefilled from a fresh DiscoverySettings. Save and
 * Remove write through that object's setter, clear TmdbMetadataService's memory cache, and then
 * call the optional onChanged callback. Close only dismisses the dialog.
 */
package com.example.meintv

import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object DiscoverySettingsDialog {
    fun show(activity: AppCompatActivity, onChanged: (() -> Unit)? = null) {
        // Constructing the settings here also runs the legacy migration before the field is
        // filled.
        val settings = DiscoverySettings(activity)
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels by screen density and truncates the result. For example, dp(22) at
        // density 2.75 gives 60.5, which becomes 60.
        fun dp(value: Int) = (value * density).toInt()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(10), dp(22), dp(4))
        }

        root.addView(TextView(activity).apply {
            text = UiText.detail(
                activity,
                "TMDB liefert optionale Zusatzinfos wie Beschreibung, Bewertung, Genres, Land, Cast, Trailer und Empfehlungen. IPTV-Zugangsdaten werden nicht an TMDB uebertragen.",
                "TMDB provides optional metadata such as descriptions, ratings, genres, countries, cast, trailers and recommendations. IPTV credentials are never sent to TMDB."
            )
            setTextColor(Color.rgb(205, 215, 225))
            textSize = 14f
            setLineSpacing(0f, 1.12f)
        })

        root.addView(TextView(activity).apply {
            text = "TMDB Read Access Token"
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            textSize = 13f
            setPadding(0, dp(18), 0, dp(6))
        })
        val field = EditText(activity).apply {
            setText(settings.tmdbReadAccessToken)
            hint = "eyJhbGciOiJIUzI1NiJ9…"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.rgb(120, 140, 160))
            // The password variation masks the token, and the field is handed to
            // SecretFieldVisibility.install only after this input type is set.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setSingleLine(true)
            SecretFieldVisibility.install(this)
        }
        // MATCH_PARENT width lets the token field span the dialog inside the root's horizontal
        // padding.
        root.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(TextView(activity).apply {
            text = UiText.detail(
                activity,
                "Optional kannst du hier deinen persönlichen TMDB Read Access Token eintragen. Der Token wird nur lokal in Tivexa gespeichert und für TMDB-Metadaten verwendet.",
                "Optionally enter your personal TMDB Read Access Token here. The token is stored only locally in Tivexa and used for TMDB metadata."
            )
            setTextColor(Color.rgb(140, 158, 176))
            textSize = 12f
            gravity = Gravity.START
            setPadding(0, dp(10), 0, 0)
        })
        root.addView(TextView(activity).apply {
            text = "This product uses the TMDB API but is not endorsed or certified by TMDB."
            setTextColor(Color.rgb(125, 145, 165))
            textSize = 11f
            gravity = Gravity.START
            setPadding(0, dp(16), 0, dp(4))
        })

        AlertDialog.Builder(activity)
            .setTitle(UiText.detail(activity, "Metadaten & Empfehlungen", "Metadata & recommendations"))
            .setView(root)
            .setPositiveButton(UiText.detail(activity, "Speichern", "Save")) { _, _ ->
                settings.tmdbReadAccessToken = field.text?.toString().orEmpty()
                // Cleared after the token changes and before onChanged runs, so the callback sees
                // an emptied memory cache.
                TmdbMetadataService.clearMemoryCache()
                onChanged?.invoke()
            }
            .setNeutralButton(UiText.detail(activity, "Token loeschen", "Remove token")) { _, _ ->
                settings.tmdbReadAccessToken = ""
                TmdbMetadataService.clearMemoryCache()
                onChanged?.invoke()
            }
            .setNegativeButton(UiText.text(activity, UiText.Key.CLOSE), null)
            .show()
    }
}
