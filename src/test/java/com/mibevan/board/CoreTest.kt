package com.mibevan.board

import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest : AppTest() {
    @Test
    fun startShowsTheSplash() {
        launch()
        assertTrue(texts().contains("corkly"))
        // The splash holds the screen alone: no chrome, nothing to tap.
        assertTrue(views().none { it.isShown && it.hasOnClickListeners() })
    }
}

