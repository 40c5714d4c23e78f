package app.types

import typesystem.KotlinType

/**
 * A receiver that is in scope without being written, such as a class's this or a context
 * receiver. type is the receiver's type.
 */
interface ImplicitReceiver {
    val type: KotlinType
}
