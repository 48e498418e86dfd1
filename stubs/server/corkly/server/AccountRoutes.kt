// Stand-in for the board's server (see Http.kt): profiles, follows, blocks, reports, account settings, sessions, Plus.
package corkly.server

fun accountRoutes() {
}
