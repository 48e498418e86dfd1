// Stand-in for the board's server (see Http.kt): rooms, presence in rooms, pull-ins, clips and the calls SFU stand-in.
package corkly.server

fun boothRoutes() {
}
