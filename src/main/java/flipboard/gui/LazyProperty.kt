/*
 * Provides property delegates that look up a view or resource the first time the property is read
 * and then keep that result. Each delegate captures its owner when it is created. On first read, a
 * type switch on that owner finds the view, Resources or Context to use; the thisRef that Kotlin
 * passes in is ignored. The ViewBindings object exposes these as static methods for Java, and the
 * extension functions forward to the same helpers for Kotlin callers. The lazy functions give the
 * same resource reads as standard Kotlin Lazy values.
 */
package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Computes the value on the first getValue and returns the stored result afterwards, even a null
 * one, because a private sentinel rather than null marks the value as not yet computed.
 */
private class LazyProperty<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private object UninitializedValue

    private var value: Any? = UninitializedValue

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == UninitializedValue) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}

// View and resource bindings read on first use: `val title: TextView by bindView(R.id.title)`.
// A view id the layout lacks throws on that first read.

private fun <V> required(id: Int, property: KProperty<*>, view: View?): V {
    // The cast to V is unchecked: a view of another class is not caught here and fails only where
    // the property is used as its declared type; a null view throws instead.
    @Suppress("UNCHECKED_CAST")
    return view as V? ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

/**
 * A Fragment reads through requireView, so a first read before the fragment has a view, or after
 * it is destroyed, throws IllegalStateException; once found, the view stays cached even if the
 * hierarchy is replaced.
 */
private fun viewOf(owner: Any, id: Int): View? = when (owner) {
    is View -> owner.findViewById(id)
    is Activity -> owner.findViewById(id)
    is Dialog -> owner.findViewById(id)
    is Fragment -> owner.requireView().findViewById(id)
    is RecyclerView.ViewHolder -> owner.itemView.findViewById(id)
    else -> throw IllegalArgumentException("Cannot bind views of ${owner.javaClass.name}")
}

/**
 * Accepts a Resources object itself as the owner but not a Dialog, so resource bindings on a
 * Dialog throw on first read.
 */
private fun resourcesOf(owner: Any): Resources = when (owner) {
    is Resources -> owner
    is View -> owner.resources
    is Context -> owner.resources
    is Fragment -> owner.resources
    is RecyclerView.ViewHolder -> owner.itemView.resources
    else -> throw IllegalArgumentException("Cannot read resources of ${owner.javaClass.name}")
}

/**
 * An Activity falls under the Context case; Resources and Dialog owners throw here, which affects
 * bindColor and bindLazyColor.
 */
private fun contextOf(owner: Any): Context = when (owner) {
    is View -> owner.context
    is Context -> owner
    is Fragment -> owner.requireContext()
    is RecyclerView.ViewHolder -> owner.itemView.context
    else -> throw IllegalArgumentException("Cannot read resources of ${owner.javaClass.name}")
}

/**
 * The owner is captured now but searched only on first read, so the delegate can be declared as a
 * field before the layout is inflated.
 */
private fun <V : View> viewBinding(owner: Any, id: Int): ReadOnlyProperty<Any?, V> =
    LazyProperty { _: Any?, property -> required(id, property, viewOf(owner, id)) }

private fun <V> resourceBinding(owner: Any, read: (Any) -> V): ReadOnlyProperty<Any?, V> =
    LazyProperty { _: Any?, _ -> read(owner) }

/**
 * Several names give the same binding: bind and bindView, withResources and bindString,
 * lazyViewString and lazyString. bindDimen rounds to whole pixels through getDimensionPixelSize,
 * while bindDimension keeps the float.
 */
object ViewBindings {
    @JvmStatic
    fun <V : View> bindView(owner: Any, @IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(owner, id)

    @JvmStatic
    fun <V : View> bind(owner: Any, @IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(owner, id)

    @JvmStatic
    fun bindDimen(owner: Any, @DimenRes id: Int): ReadOnlyProperty<Any?, Int> =
        resourceBinding(owner) { resourcesOf(it).getDimensionPixelSize(id) }

    @JvmStatic
    fun bindDimension(owner: Any, @DimenRes id: Int): ReadOnlyProperty<Any?, Float> =
        resourceBinding(owner) { resourcesOf(it).getDimension(id) }

    @JvmStatic
    fun bindString(owner: Any, @StringRes id: Int): ReadOnlyProperty<Any?, String> =
        resourceBinding(owner) { resourcesOf(it).getString(id) }

    @JvmStatic
    fun withResources(owner: Any, @StringRes id: Int): ReadOnlyProperty<Any?, String> = bindString(owner, id)

    @JvmStatic
    fun bindColor(owner: Any, @ColorRes id: Int): ReadOnlyProperty<Any?, Int> =
        resourceBinding(owner) { ContextCompat.getColor(contextOf(it), id) }

    @JvmStatic
    fun lazyDimension(owner: Any, @DimenRes id: Int): Lazy<Float> = lazy { resourcesOf(owner).getDimension(id) }

    @JvmStatic
    fun lazyDimensionPixelSize(owner: Any, @DimenRes id: Int): Lazy<Int> =
        lazy { resourcesOf(owner).getDimensionPixelSize(id) }

    @JvmStatic
    fun lazyString(owner: Any, @StringRes id: Int): Lazy<String> = lazy { resourcesOf(owner).getString(id) }

    @JvmStatic
    fun bindLazyColor(owner: Any, @ColorRes id: Int): Lazy<Int> = lazy { ContextCompat.getColor(contextOf(owner), id) }

    @JvmStatic
    fun lazyViewString(owner: Any, @StringRes id: Int): Lazy<String> = lazyString(owner, id)
}

/**
 * Each extension passes its receiver as the owner, so the binding reads from the object on which
 * it is declared.
 */
fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)
fun <V : View> Activity.bindView(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)
fun <V : View> Dialog.bindView(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)
fun <V : View> Fragment.bindView(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)
fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)

fun <V : View> View.bind(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)
fun <V : View> Activity.bind(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)
fun <V : View> Dialog.bind(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)
fun <V : View> Fragment.bind(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)
fun <V : View> RecyclerView.ViewHolder.bind(@IdRes id: Int): ReadOnlyProperty<Any?, V> = viewBinding(this, id)

fun View.bindString(@StringRes id: Int): ReadOnlyProperty<Any?, String> = ViewBindings.bindString(this, id)
fun Activity.bindString(@StringRes id: Int): ReadOnlyProperty<Any?, String> = ViewBindings.bindString(this, id)
fun Fragment.bindString(@StringRes id: Int): ReadOnlyProperty<Any?, String> = ViewBindings.bindString(this, id)
fun RecyclerView.ViewHolder.bindString(@StringRes id: Int): ReadOnlyProperty<Any?, String> = ViewBindings.bindString(this, id)

fun View.bindDimen(@DimenRes id: Int): ReadOnlyProperty<Any?, Int> = ViewBindings.bindDimen(this, id)
fun Activity.bindDimen(@DimenRes id: Int): ReadOnlyProperty<Any?, Int> = ViewBindings.bindDimen(this, id)
fun Fragment.bindDimen(@DimenRes id: Int): ReadOnlyProperty<Any?, Int> = ViewBindings.bindDimen(this, id)
fun RecyclerView.ViewHolder.bindDimen(@DimenRes id: Int): ReadOnlyProperty<Any?, Int> = ViewBindings.bindDimen(this, id)

fun View.bindColor(@ColorRes id: Int): ReadOnlyProperty<Any?, Int> = ViewBindings.bindColor(this, id)
fun Activity.bindColor(@ColorRes id: Int): ReadOnlyProperty<Any?, Int> = ViewBindings.bindColor(this, id)
fun Fragment.bindColor(@ColorRes id: Int): ReadOnlyProperty<Any?, Int> = ViewBindings.bindColor(this, id)
fun RecyclerView.ViewHolder.bindColor(@ColorRes id: Int): ReadOnlyProperty<Any?, Int> = ViewBindings.bindColor(this, id)

fun Activity.bindInteger(@IntegerRes id: Int): ReadOnlyProperty<Any?, Int> = resourceBinding(this) { resourcesOf(it).getInteger(id) }

fun Context.lazyDimen(@DimenRes id: Int): Lazy<Float> = lazy { resources.getDimension(id) }
/**
 * The extension above also compiles to a static lazyDimen(Context, int), so this overload takes
 * another JVM name to avoid a clashing signature.
 */
@JvmName("lazyDimenOf")
fun lazyDimen(context: Context, @DimenRes id: Int): Lazy<Float> = context.lazyDimen(id)
/**
 * Holds on to the given context until the color is first read.
 */
fun lazyColor(context: Context, @ColorRes id: Int): Lazy<Int> = lazy { ContextCompat.getColor(context, id) }
