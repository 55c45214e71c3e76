// A plain stand-in for ARCore, which the registries here do not serve and which needs a device's
// camera and tracking: a phone with ARCore and depth, held still 1.5 m above a flat floor (y = 0),
// looking straight down. Only the members the app calls.
package com.google.ar.core

import android.content.Context
import android.opengl.Matrix
import java.nio.FloatBuffer
import java.util.function.Consumer

object ArCoreApk {
    enum class Availability(val isSupported: Boolean) { SUPPORTED_INSTALLED(true), UNSUPPORTED_DEVICE_NOT_CAPABLE(false) }

    fun getInstance() = this

    fun checkAvailabilityAsync(context: Context, callback: Consumer<Availability>) = callback.accept(Availability.SUPPORTED_INSTALLED)
}

class Config(session: Session) {
    enum class DepthMode { DISABLED, AUTOMATIC }

    var depthMode = DepthMode.DISABLED
}

class Session(context: Context) {
    private var width = 0
    private var height = 0

    fun isDepthModeSupported(mode: Config.DepthMode) = true
    fun configure(config: Config) {}
    fun setCameraTextureName(texture: Int) {}
    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
        this.width = width
        this.height = height
    }
    fun resume() {}
    fun pause() {}
    fun close() {}
    fun update() = Frame(Camera(width, height))
}

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }

class Pose(private val x: Float, private val y: Float, private val z: Float) {
    fun tx() = x
    fun ty() = y
    fun tz() = z
}

class HitResult(val hitPose: Pose)

class Camera(internal val width: Int, internal val height: Int) {
    val trackingState = TrackingState.TRACKING

    fun getViewMatrix(out: FloatArray, offset: Int) = Matrix.setLookAtM(out, offset, 0f, 1.5f, 0f, 0f, 0f, 0f, 0f, 0f, -1f)
    fun getProjectionMatrix(out: FloatArray, offset: Int, near: Float, far: Float) =
        Matrix.perspectiveM(out, offset, 60f, width.toFloat() / height, near, far)
}

class Frame(val camera: Camera) {
    /** The camera image fills the display as it is: device coordinates map straight to texture ones. */
    fun transformCoordinates2d(inputType: Coordinates2d, input: FloatBuffer, outputType: Coordinates2d, output: FloatBuffer) {
        for (i in 0 until input.limit() step 2) {
            output.put(i, (input.get(i) + 1) / 2)
            output.put(i + 1, (1 - input.get(i + 1)) / 2)
        }
    }

    /** Intersects the ray through pixel (x, y) with the floor, through the camera's own matrices. */
    fun hitTest(x: Float, y: Float): List<HitResult> {
        val view = FloatArray(16)
        val projection = FloatArray(16)
        val inverse = FloatArray(16)
        camera.getViewMatrix(view, 0)
        camera.getProjectionMatrix(projection, 0, 0.1f, 100f)
        Matrix.multiplyMM(inverse, 0, projection, 0, view, 0)
        Matrix.invertM(inverse, 0, inverse.clone(), 0)
        val (near, far) = listOf(-1f, 1f).map { depth ->
            FloatArray(4).also {
                Matrix.multiplyMV(it, 0, inverse, 0, floatArrayOf(2 * x / camera.width - 1, 1 - 2 * y / camera.height, depth, 1f), 0)
                for (i in 0..2) it[i] /= it[3]
            }
        }
        if (near[1] <= 0 || far[1] >= 0) return emptyList()
        val t = near[1] / (near[1] - far[1])
        return listOf(HitResult(Pose(near[0] + t * (far[0] - near[0]), 0f, near[2] + t * (far[2] - near[2]))))
    }
}
