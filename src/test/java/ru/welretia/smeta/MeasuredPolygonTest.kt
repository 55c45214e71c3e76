package ru.welretia.smeta

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MeasuredPolygonTest {
    private fun shape(vararg xz: Double) = xz.toList().chunked(2) { FloorPoint(it[0], it[1]) }
    private val square = shape(0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0)

    @Test
    fun areaAndPerimeterCloseTheContour() {
        assertEquals(1.0, MeasuredPolygon.area(square), 1e-12)
        assertEquals(4.0, MeasuredPolygon.perimeter(square), 1e-12)
    }

    @Test
    fun simpleAcceptsOnlyValidContours() {
        assertTrue(MeasuredPolygon.simple(shape(0.0, 0.0, 2.0, 0.0, 2.0, 1.0, 1.0, 1.0, 1.0, 2.0, 0.0, 2.0)))
        assertFalse(MeasuredPolygon.simple(square.take(2)))
        assertFalse(MeasuredPolygon.simple(List(129) { FloorPoint(Math.cos(it * 0.0487), Math.sin(it * 0.0487)) }))
        assertFalse(MeasuredPolygon.simple(shape(0.0, 0.0, 1.0, Double.NaN, 1.0, 1.0)))
        assertFalse(MeasuredPolygon.simple(shape(0.0, 0.0, 1.0, 0.0, 1.005, 0.0, 1.0, 1.0)))
        assertFalse(MeasuredPolygon.simple(shape(0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 1.0, 0.5, 0.0, 1.0)))
        assertFalse(MeasuredPolygon.simple(shape(0.0, 0.0, 1.0, 1.0, 1.0, 0.0, 0.0, 1.0)))
        assertFalse(MeasuredPolygon.simple(shape(0.0, 0.0, 1.0, 0.0, 2.0, 0.005)))
    }
}
