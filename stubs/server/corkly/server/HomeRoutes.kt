// Stand-in for the board's server (see Http.kt): search, browse, hub preview, join by request.
package corkly.server

fun homeRoutes() {
}
