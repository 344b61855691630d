package at.ixdavan.iderblogexercises

import at.ixdavan.iderblogexercises.exercises.getWordParts
import at.ixdavan.iderblogexercises.globals.SharedPreferencesKeys
import at.ixdavan.iderblogexercises.services.api.ApiManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun wordPartsGroupTheFirstGraphemeAndDropOverlappingOnes() {
        assertEquals(listOf("sch", "u", "l", "e"), "schule".getWordParts(listOf("sch", "ch")))
        assertEquals(listOf("S", "o", "nn", "e"), "Sonne".getWordParts(listOf("nn", "mm")))
        assertEquals(listOf("B", "a", "ll", "b", "a", "l", "l"), "Ballball".getWordParts(listOf("ll")))
        assertEquals(listOf<String>(), "".getWordParts(listOf("ll")))
    }

    @Test
    fun sendDataStopsAtTheFirstFailureAndKeepsPendingEntries() {
        StandIn.server
        preferences.save(SharedPreferencesKeys.TmpDataKeys.property, """["pending"]""")
        preferences.save("pending", """["{}"]""")

        val result = StandIn.down { ApiManager.sendData(context, StandIn.server.apiUrl + "einsetzen/api/log", "{}") }

        assertNull(result)
        assertEquals("""["{}"]""", preferences.getValueString("pending"))
        assertEquals("""["pending"]""", preferences.getValueString(SharedPreferencesKeys.TmpDataKeys.property))
    }
}
