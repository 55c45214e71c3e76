/*
 * Computes the area and perimeter of a closed outline of floor points using x and z, and checks
 * whether the outline is an acceptable simple polygon. Each function walks the points in order and
 * wraps the last point back to the first. simple() rejects bad outlines with its own edge tests
 * and ends with a range check on area(); the private cross and onSegment helpers supply its
 * geometric tests.
 */
package ru.welretia.smeta

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

// Расчёт площади, периметра и простоты полигона по точкам на полу.
object MeasuredPolygon {
    fun area(points: List<FloorPoint>): Double {
        var sum = 0.0
        points.indices.forEach { index ->
            val current = points[index]
            // The modulo pairs the last point with the first, closing the outline. An empty list
            // skips the loop and gives 0.
            val next = points[(index + 1) % points.size]
            sum += current.x * next.z - next.x * current.z
        }
        // Shoelace formula: for the unit square (0,0),(1,0),(1,1),(0,1) the sum is 2 and the area
        // is 1. abs() makes the winding direction irrelevant.
        return abs(sum) / 2.0
    }

    fun perimeter(points: List<FloorPoint>): Double {
        var total = 0.0
        points.indices.forEach { index ->
            val current = points[index]
            val next = points[(index + 1) % points.size]
            total += hypot(current.x - next.x, current.z - next.z)
        }
        return total
    }

    fun simple(points: List<FloorPoint>): Boolean {
        if (points.size !in 3..128 || points.any { !it.x.isFinite() || !it.z.isFinite() }) return false
        points.indices.forEach { i ->
            val a = points[i]
            val b = points[(i + 1) % points.size]
            // Edges shorter than 0.02 reject duplicate or nearly duplicate points.
            if (hypot(a.x - b.x, a.z - b.z) < 0.02) return false
            // Rejects a spike where the outline folds back along the same line at vertex a.
            if (onSegment(points[(i - 1 + points.size) % points.size], a, b) ||
                onSegment(a, b, points[(i - 1 + points.size) % points.size])
            ) return false
            for (j in i + 1 until points.size) {
                // Соседние рёбра делят вершину, их не сравниваем
                if (j == i + 1 || (j + 1) % points.size == i) continue
                val c = points[j]
                val d = points[(j + 1) % points.size]
                // The endpoints of each edge lie strictly on opposite sides of the other edge's
                // line.
                val properCross = cross(a, b, c) * cross(a, b, d) < 0 &&
                    cross(c, d, a) * cross(c, d, b) < 0
                val touching = onSegment(a, b, c) || onSegment(a, b, d) ||
                    onSegment(c, d, a) || onSegment(c, d, b)
                if (properCross || touching) return false
            }
        }
        // The area must be above 0.01 and at most 1,000,000.
        return area(points) > 0.01 && area(points) <= 1_000_000.0
    }

    /**
     * This is twice the signed triangle area, and its sign tells which side of a→b point c lies
     * on.
     */
    private fun cross(a: FloorPoint, b: FloorPoint, c: FloorPoint) =
        (b.x - a.x) * (c.z - a.z) - (b.z - a.z) * (c.x - a.x)

    private fun onSegment(a: FloorPoint, b: FloorPoint, c: FloorPoint): Boolean {
        // Collinearity is tested within 1e-8, then c must fall inside the padded bounding box of
        // a–b.
        if (abs(cross(a, b, c)) >= 1e-8) return false
        return c.x in min(a.x, b.x) - 1e-8..max(a.x, b.x) + 1e-8 &&
            c.z in min(a.z, b.z) - 1e-8..max(a.z, b.z) + 1e-8
    }
}
