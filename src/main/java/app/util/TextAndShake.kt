package app.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

/** [StringFormatter.format] as a plain function. */
fun format(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)

/** A short side-to-side shake of the view, telling the user its input was refused; call start() on it. */
fun shake(view: View): Animator =
    ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(500)

/** This text followed by [other] (nothing when null), e.g. "default_" + title. */
fun String.combineWith(other: String?): String = this + other.orEmpty()

/** [Float.lerp] as a plain function: the point at [value] (0..1) between [startValue] and [endValue]. */
fun lerp(value: Float, startValue: Float, endValue: Float): Float = value.lerp(startValue, endValue)
