// Stand-in of the host's ledger states.
package net.sylarel.core.contracts

import net.sylarel.core.identity.AbstractParty
import java.util.UUID

interface ContractState {
    val participants: List<AbstractParty>
}

/** The [index]th output of the transaction [txhash]. */
data class StateRef(val txhash: String, val index: Int)

data class TransactionState<out T : ContractState>(val data: T)

data class StateAndRef<out T : ContractState>(val state: TransactionState<T>, val ref: StateRef)

/** [quantity] of [token]'s smallest unit. */
data class Amount<T : Any>(val quantity: Long, val token: T)

data class UniqueIdentifier(val id: UUID = UUID.randomUUID()) {
    override fun toString() = id.toString()
}
