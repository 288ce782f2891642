/*
 * Checks that KeyEventHandler reports exactly one handled answer per reply: true for {"handled":
 * true}, and false for a null reply or one without the field. It runs under Robolectric so that
 * org.json's JSONObject is a working class.
 */
package app.printing

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ui.KeyEventCallback

@RunWith(RobolectricTestRunner::class)
class KeyEventHandlerTest {
    @Test fun handleResultPassesHandledOnAndCountsNullOrMalformedAsNotHandled() {
        val handled = mutableListOf<Boolean>()
        val handler = KeyEventHandler(KeyEventHandler(KeyEventCallback { handled += it }))
        handler.handleResult(JSONObject("{\"handled\": true}"))
        handler.handleResult(null)
        handler.handleResult(JSONObject("{}"))
        assertEquals(listOf(true, false, false), handled)
    }
}
