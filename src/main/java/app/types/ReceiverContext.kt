/*
 * Describes a context receiver by its type and name, owned either by a class or by a callable, and
 * kind records which constructor was used. A callable owner is cast to DescriptorImpl, so any
 * other implementation fails at construction. toString adds the receiver type in front only when a
 * class owns the receiver.
 */
package app.types

import descriptorimpl.DescriptorImpl

import descriptors.CallableDescriptor
import descriptors.ClassDescriptor
import descriptors.DeclarationDescriptor

import names.Name

import receivervalues.AbstractReceiver

import typesystem.KotlinType

class ReceiverContext : AbstractReceiver, ImplicitReceiver {
    constructor(
        owner: ClassDescriptor,
        receiverType: KotlinType,
        name: Name
    ) : super(receiverType) {
        this.kind = 0
        this.owner = owner
        this.name = name
    }

    constructor(
        owner: CallableDescriptor,
        receiverType: KotlinType,
        name: Name
    ) : super(receiverType) {
        this.kind = 1
        this.owner = owner as DescriptorImpl
        this.name = name
    }

    // 0: context receiver of a class, 1: context receiver of a callable
    @JvmField
    val kind: Int

    @JvmField
    val name: Name

    @JvmField
    val owner: DeclarationDescriptor

    fun getName(): Name {
        return name
    }

    override fun toString(): String {
        return when (kind) {
            0 -> type.toString() + ": Ctx { " + owner + " }"
            else -> "Cxt { " + owner + " }"
        }
    }
}
