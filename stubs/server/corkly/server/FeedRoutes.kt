// Stand-in for the board's server (see Http.kt): pins, comments, votes, callouts, gatherings, challenges, game nights.
package corkly.server

fun feedRoutes() {
}
