// Stand-in for the board's server (see Http.kt): squad management.
package corkly.server

fun squadRoutes() {
}
