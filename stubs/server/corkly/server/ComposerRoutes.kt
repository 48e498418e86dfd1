// Stand-in for the board's server (see Http.kt): new pins from the composer.
package corkly.server

fun composerRoutes() {
}
