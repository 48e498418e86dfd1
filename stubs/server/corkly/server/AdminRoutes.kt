// Stand-in for the board's server (see Http.kt): hub settings, members, roles, invites, join requests, safety, mod log, standings.
package corkly.server

fun adminRoutes() {
}
