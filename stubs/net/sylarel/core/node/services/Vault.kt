// Stand-in of the host's vault: the states that one node has recorded, and which of them are spent.
package net.sylarel.core.node.services

import net.sylarel.core.contracts.ContractState
import net.sylarel.core.contracts.StateAndRef
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.node.ServiceHub
import net.sylarel.core.node.services.vault.QueryCriteria
import net.sylarel.core.transactions.WireTransaction

object Vault {
    enum class StateStatus { UNCONSUMED, CONSUMED, ALL }

    data class StateMetadata(val ref: StateRef, val status: StateStatus)

    data class Page<out T : ContractState>(val states: List<StateAndRef<T>>, val statesMetadata: List<StateMetadata>)
}

class VaultService internal constructor(private val services: ServiceHub) {
    private val states = LinkedHashMap<StateRef, StateAndRef<ContractState>>()
    private val consumed = HashSet<StateRef>()
    /** States that a token selector holds back from other selections; lock this vault to use it. */
    val reserved = HashSet<StateRef>()

    /** The states of [contractStateType] that [criteria] matches, oldest first. */
    @Synchronized
    fun <T : ContractState> queryBy(contractStateType: Class<out T>, criteria: QueryCriteria): Vault.Page<T> {
        val found = states.values.filter { contractStateType.isInstance(it.state.data) && criteria.matches(it, status(it.ref), services) }
        @Suppress("UNCHECKED_CAST")
        return Vault.Page(found as List<StateAndRef<T>>, found.map { Vault.StateMetadata(it.ref, status(it.ref)) })
    }

    /** Spends the inputs held here and keeps the outputs that belong here; recording again changes nothing. */
    @Synchronized
    internal fun record(tx: WireTransaction, asObserver: Boolean) {
        consumed += tx.inputs.filter { it in states }
        tx.outputs.forEachIndexed { index, output ->
            if (asObserver || output.data.participants.any { services.owns(it.owningKey) }) {
                StateRef(tx.id, index).let { states.putIfAbsent(it, StateAndRef(output, it)) }
            }
        }
    }

    private fun status(ref: StateRef) = if (ref in consumed) Vault.StateStatus.CONSUMED else Vault.StateStatus.UNCONSUMED
}
