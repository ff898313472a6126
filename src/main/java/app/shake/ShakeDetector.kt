/*
 * Turns accelerometer readings into shake callbacks. Each event is scaled to units of g, and when
 * the magnitude of the three-axis vector exceeds 2.3 g, the listener's onShake is called. The
 * detector has to be registered as a SensorEventListener and given a listener through setListener;
 * with no listener, events are ignored. Every entry point first checks CrashShieldHandler and
 * skips its body once this object is flagged as crashing. Any throwable is handed to that handler
 * instead of propagating.
 */
package app.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

class ShakeDetector :
    SensorEventListener {
    interface ShakeListener {
        fun onShake()
    }

    private var listener: ShakeListener? = null

    fun setListener(shakeListener: ShakeListener?) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }
        try {
            listener = shakeListener
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }
        try {
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }
        try {
            // Copying to a local keeps the null check and the call on the same reference even if
            // setListener runs in between.
            val listener = listener
            if (listener != null) {
                val x = (event.values[0] / Companion.GRAVITY_EARTH).toDouble()
                val y = (event.values[1] / Companion.GRAVITY_EARTH).toDouble()
                val z = (event.values[2] / Companion.GRAVITY_EARTH).toDouble()
                // Total acceleration in units of g
                if (Math.sqrt(x * x + y * y + z * z) > Companion.SHAKE_THRESHOLD_GRAVITY) {
                    listener.onShake()
                }
            }
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
        }
    }

    companion object {
        private const val GRAVITY_EARTH = 9.80665f
        private const val SHAKE_THRESHOLD_GRAVITY = 2.3
    }
}
