/*
 * Feeds ContentParser hand-written JSON that mixes good entries with wrong types, nulls and
 * blanks, and checks what survives. parseDiscover reads the same content whether or not it is
 * wrapped in a "data" object. It skips malformed models, series, notices and faults, and falls
 * back to FaultCatalog.DEFAULT when no fault is usable. parseDetail unwraps data.model, returns
 * null for a blank model name, and its spec groups feed displayItemsOf.
 */
package com.dorlabex.jlcg.content

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentParserTest {

    /**
     * Each array mixes valid objects with a number, string or null. heroImage is empty, cover is
     * null, and one fault name is only a space.
     */
    private val body = """{"product":{"company":"C","series":[1,{"id":"s"}],
        "models":[{"model":"A1","cover":null,"keySpecs":["48V"," 20A ",7]},"bad",{"model":"B2","image":"b.webp"}]},
        "notices":[{"id":"n","title":"T"},null],"heroImage":"",
        "faults":[{"seq":["r","x"," G "],"name":"F","fix":"do"},{"seq":["r"],"name":" "},"x"]}"""

    @Test
    fun dataEnvelopeIsOptional() {
        val plain = ContentParser.parseDiscover(JSONObject(body))
        assertEquals(plain, ContentParser.parseDiscover(JSONObject("""{"data":$body}""")))
        // A data value that is not an object leaves the outer object in use.
        assertEquals(plain, ContentParser.parseDiscover(JSONObject(body).put("data", "x")))
        assertEquals("C", plain.intro.company)
    }

    @Test
    fun badElementsAreSkipped() {
        val c = ContentParser.parseDiscover(JSONObject(body))
        assertEquals(listOf("A1", "B2"), c.intro.models.map { it.model })
        assertEquals(1, c.intro.series.size)
        assertEquals(1, c.notices.size)
        // An empty heroImage string comes out as null, not as an empty string.
        assertNull(c.heroImage)
        val a1 = c.intro.models[0]
        assertNull(a1.cover)
        // keySpecs ["48V", " 20A ", 7] comes out as ["20A", "7"]: the first is left out, the
        // second is trimmed and the number is turned into text.
        assertEquals(listOf("20A", "7"), a1.chips)
        assertEquals("b.webp", c.intro.models[1].image)
        // Unknown LEDs drop out of a sequence; blank-named entries drop out of the list.
        assertEquals(listOf(FaultEntry(listOf(FaultLed.RED, FaultLed.GREEN), "F", "do")), c.faultList)
    }

    @Test
    fun noValidFaultFallsBackToCatalog() {
        val c = ContentParser.parseDiscover(JSONObject("""{"faults":[{"seq":["r"],"name":""}]}"""))
        assertEquals(FaultCatalog.DEFAULT, c.faultList)
    }

    @Test
    fun detailReadsWrappedModelAndRejectsBlankModel() {
        val d = ContentParser.parseDetail(JSONObject(
            """{"data":{"model":{"model":"X1","features":[{"title":"t","desc":"d"}],
            "specs":[{"group":"g","items":[{"label":"额定电压","value":"48V"},{"label":"电流","value":"20A"}]}]}}}"""))!!
        assertEquals("d", d.features.single().desc)
        // With isBx true the 额定电压 row is hidden and only 电流 remains; with isBx false both rows are
        // kept.
        assertEquals(listOf("电流"), displayItemsOf(d.specs.single(), isBx = true).map { it.label })
        assertEquals(2, displayItemsOf(d.specs.single(), isBx = false).size)
        // A model name that is only a space counts as blank, so the result is null.
        assertNull(ContentParser.parseDetail(JSONObject("""{"model":" "}""")))
    }
}
