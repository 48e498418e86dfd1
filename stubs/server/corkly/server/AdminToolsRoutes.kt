// Stand-in for the board's server (see Http.kt): invites, join requests, reports and blocks, mod log,
// standings and the member export.
package corkly.server

fun adminToolsRoutes() {
}
