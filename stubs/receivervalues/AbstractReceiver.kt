// Stand-in for the Kotlin compiler's AbstractReceiverValue: a receiver value of a given type.
package receivervalues

import typesystem.KotlinType

abstract class AbstractReceiver(receiverType: KotlinType) {
    open val type: KotlinType = receiverType
}
