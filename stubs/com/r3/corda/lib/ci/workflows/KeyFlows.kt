// Replacement of the confidential identities library, written from this project's calls.
package com.r3.corda.lib.ci.workflows

import co.paralleluniverse.fibers.Suspendable
import net.sylarel.core.contracts.ContractState
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.FlowSession
import net.sylarel.core.flows.InitiatedBy
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.identity.AnonymousParty
import net.sylarel.core.identity.Party
import net.sylarel.core.node.services.Vault
import net.sylarel.core.node.services.vault.QueryCriteria
import net.sylarel.core.transactions.WireTransaction
import java.security.PublicKey

/** Asks the node at the other end of a session for a fresh key of its own. */
object KeyRequest

/** A fresh key of [session]'s counterparty, which this node then knows as the counterparty's. */
fun FlowLogic<*>.requestKey(session: FlowSession): AnonymousParty {
    session.send(KeyRequest)
    return session.receive<AnonymousParty>().also { serviceHub.registerKey(it.owningKey, session.counterparty) }
}

/** A fresh key of [party]'s node. */
@InitiatingFlow
class RequestKey(private val party: Party) : FlowLogic<AnonymousParty>() {
    @Suspendable
    override fun call() = requestKey(initiateFlow(party))
}

@InitiatedBy(RequestKey::class)
class RequestKeyResponder(private val otherSession: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        otherSession.receive<KeyRequest>()
        otherSession.send(AnonymousParty(serviceHub.freshKey()))
    }
}

/** Tells [otherParty] whose each key of [tx]'s states is, as far as this node knows. */
@InitiatingFlow
class SyncKeyMappingInitiator(private val otherParty: Party, private val tx: WireTransaction) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val inputs = serviceHub.vaultService.queryBy(ContractState::class.java, QueryCriteria.VaultQueryCriteria(Vault.StateStatus.ALL, tx.inputs))
        val states = tx.outputs.map { it.data } + inputs.states.map { it.state.data }
        val owners = states.flatMap { it.participants }
            .mapNotNull { party -> serviceHub.wellKnownPartyFromAnonymous(party)?.let { party.owningKey to it } }.toMap()
        initiateFlow(otherParty).send(owners)
    }
}

@InitiatedBy(SyncKeyMappingInitiator::class)
class SyncKeyMappingResponder(private val otherSession: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() = otherSession.receive<Map<PublicKey, Party>>().forEach { (key, party) -> serviceHub.registerKey(key, party) }
}
