/*
 * A category's server id and its display name.
 */
package com.example.meintv

data class ContentCategory(val id: String, val name: String)
