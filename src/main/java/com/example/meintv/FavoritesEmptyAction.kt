/*
 * Leaves the home screen and triggers the favorites button as if it were clicked.
 */
package com.example.meintv

internal class FavoritesEmptyAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            hideHomeScreen()
            favoritesButton.performClick()
        }
    }
}
