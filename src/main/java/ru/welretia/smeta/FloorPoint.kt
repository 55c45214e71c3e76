package ru.welretia.smeta

// Точка на плоскости пола, в метрах.
data class FloorPoint(val x: Double, val z: Double)
