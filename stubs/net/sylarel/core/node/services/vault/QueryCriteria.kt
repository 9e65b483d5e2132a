// Stand-in of the host's vault query criteria.
package net.sylarel.core.node.services.vault

import net.sylarel.core.contracts.StateAndRef
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.node.ServiceHub
import net.sylarel.core.node.services.Vault
import java.util.UUID

abstract class QueryCriteria {
    /** Whether [state], of [status] in the vault of [services]' node, meets these criteria. */
    abstract fun matches(state: StateAndRef<*>, status: Vault.StateStatus, services: ServiceHub): Boolean

    fun and(other: QueryCriteria): QueryCriteria = object : QueryCriteria() {
        override fun matches(state: StateAndRef<*>, status: Vault.StateStatus, services: ServiceHub) =
            this@QueryCriteria.matches(state, status, services) && other.matches(state, status, services)
    }

    /** States of [status] (any, with ALL), among [stateRefs] if given, with a participant key carrying one of [externalIds] if given. */
    data class VaultQueryCriteria(
        val status: Vault.StateStatus = Vault.StateStatus.UNCONSUMED,
        val stateRefs: List<StateRef>? = null,
        val externalIds: List<UUID> = emptyList()
    ) : QueryCriteria() {
        fun withExternalIds(externalIds: List<UUID>) = copy(externalIds = externalIds)

        override fun matches(state: StateAndRef<*>, status: Vault.StateStatus, services: ServiceHub) =
            (this.status == Vault.StateStatus.ALL || this.status == status) &&
                (stateRefs == null || state.ref in stateRefs) &&
                (externalIds.isEmpty() || state.state.data.participants.any { services.externalIdForKey(it.owningKey) in externalIds })
    }
}
