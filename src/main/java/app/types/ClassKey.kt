/*
 * Wraps a class descriptor as an implicit receiver whose type is the class's default type.
 * Equality and hashing use only the descriptor, so two keys for the same class are equal.
 */
package app.types

import descriptors.ClassDescriptor

import typesystem.KotlinType

class ClassKey(
    @JvmField val descriptor: ClassDescriptor
) : ImplicitReceiver {

    override val type: KotlinType
        get() = descriptor.defaultType


    override fun equals(other: Any?): Boolean {
        return descriptor == (other as? ClassKey)?.descriptor
    }

    override fun hashCode(): Int {
        return descriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{${descriptor.defaultType}}"
    }

}
