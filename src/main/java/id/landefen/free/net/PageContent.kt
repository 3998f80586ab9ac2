/*
 * Pairs a page title with its body held as an HTML string.
 */
package id.landefen.free.net

data class PageContent(val title: String, val html: String)
