// Stand-in for the board's server (see Http.kt): direct messages, squad chat, friends, alerts.
package corkly.server

fun socialRoutes() {
}
