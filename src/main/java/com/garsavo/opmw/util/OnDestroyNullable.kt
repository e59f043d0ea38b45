package com.garsavo.opmw.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A delegate which holds a reference to a view that can be nullified when the parent
 * Fragment is destroyed - this is necessary if views are used for ViewBinding.
 *
 * Usage of this delegate is as follows;
 * ```
 * private var binding by onDestroyNullable<BasicLayoutBinding>()
 *
 * // ...
 *
 * override fun onCreate(savedInstanceState: Bundle?) {
 *     super.onCreate(savedInstanceState)
 *
 *     // NOTE: binding.btnHelloWorld will crash here with a nullpointer exception.
 *     binding.btnHelloWorld // CRASH
 * }
 *
 * override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
 *     super.onViewCreated(view, savedInstanceState)
 *
 *     binding = BasicLayoutBinding.bind(view)
 *
 *     // "binding" now holds a reference to layout that will be nullified when this
 *     // Fragment is destroyed.
 * }
 *
 * override fun onDestroy() {
 *     super.onDestroy()
 *
 *     // CRASH HERE as binding has now been set to null
 *     binding.btnHelloWorld
 * }
 * ```
 */
fun <T : Any> LifecycleOwner.onDestroyNullable(): ReadWriteProperty<LifecycleOwner, T> {
    // One object serves as both the delegate and the lifecycle observer, so each delegated
    // property gets its own observer.
    return object : ReadWriteProperty<LifecycleOwner, T>, DefaultLifecycleObserver {
        /**
         * Registration happens when the property is initialized, so for a member property it
         * happens while the owner is being built.
         */
        init {
            // Observe the lifecycle of this LifecycleOwner and un-referenced the
            // held object on destroy.
            this@onDestroyNullable.lifecycle.addObserver(this)
        }

        /** The object held by this delegate. */
        private var value: T? = null

        /** When the object owning this delegate is destroyed, nullify the held object.  */
        override fun onDestroy(owner: LifecycleOwner) {
            // After this, reads throw until a new value is set.
            value = null

            // Remove observer from owner's lifecycle which is being destroyed.
            this@onDestroyNullable.lifecycle.removeObserver(this)

            // The observer is removed first, so a value set after destroy is held and never
            // cleared.
            super.onDestroy(owner)
        }

        /**
         * This throws a NullPointerException when read before the first set or after onDestroy.
         */
        override fun getValue(thisRef: LifecycleOwner, property: KProperty<*>): T {
            // Returns the property value and throws an exception if referenced property is null,
            // i.e. getValue is called either before setValue or after onDestroy.
            return value!!
        }

        override fun setValue(thisRef: LifecycleOwner, property: KProperty<*>, value: T) {
            this.value = value
        }
    }
}
