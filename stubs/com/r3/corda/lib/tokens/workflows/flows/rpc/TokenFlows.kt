// Replacement of the tokens library's flows that open their own sessions, and their responders, written from this project's calls.
package com.r3.corda.lib.tokens.workflows.flows.rpc

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.ci.workflows.requestKey
import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import com.r3.corda.lib.tokens.workflows.flows.move.ConfidentialMoveFungibleTokensFlow
import com.r3.corda.lib.tokens.workflows.flows.move.MoveFungibleTokensFlow
import com.r3.corda.lib.tokens.workflows.flows.move.MoveTokensFlowHandler
import com.r3.corda.lib.tokens.workflows.flows.move.finalise
import com.r3.corda.lib.tokens.workflows.types.PartyAndAmount
import net.sylarel.core.contracts.TransactionState
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.FlowSession
import net.sylarel.core.flows.InitiatedBy
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.identity.AbstractParty
import net.sylarel.core.identity.Party
import net.sylarel.core.node.services.vault.QueryCriteria
import net.sylarel.core.transactions.SignedTransaction
import net.sylarel.core.transactions.WireTransaction

/** Issues [tokensToIssue]; the holders' nodes record them. */
@InitiatingFlow
class IssueTokens(val tokensToIssue: List<FungibleToken>) : FlowLogic<SignedTransaction>() {
    /**
     * Opens sessions only with the holders' nodes; the tokens library's IssueTokens also accepts
     * participant and observer parties.
     */
    @Suspendable
    override fun call() = finalise(issuance(tokensToIssue), sessionsWith(tokensToIssue.map { it.holder }))
}

/** Issues [tokensToIssue], each held instead of a well-known party by a fresh key that the party's node gives. */
@InitiatingFlow
class ConfidentialIssueTokens(val tokensToIssue: List<FungibleToken>) : FlowLogic<SignedTransaction>() {
    @Suspendable
    override fun call(): SignedTransaction {
        val sessions = tokensToIssue.map { it.holder }.filterIsInstance<Party>().distinct().associateWith { initiateFlow(it) }
        val tokens = tokensToIssue.map { token -> sessions[token.holder]?.let { token.copy(holder = requestKey(it)) } ?: token }
        return finalise(issuance(tokens), sessions.values.toList())
    }
}

@InitiatingFlow
class MoveFungibleTokens(
    val partyAndAmounts: List<PartyAndAmount>,
    val observers: List<Party> = emptyList(),
    val queryCriteria: QueryCriteria? = null,
    val changeHolder: AbstractParty? = null
) : FlowLogic<SignedTransaction>() {
    @Suspendable
    override fun call() = subFlow(MoveFungibleTokensFlow(
        partyAndAmounts, sessionsWith(partyAndAmounts.map { it.party }), observers.map { initiateFlow(it) }, queryCriteria, changeHolder))
}

@InitiatingFlow
class ConfidentialMoveFungibleTokens(
    val partyAndAmounts: List<PartyAndAmount>,
    val observers: List<Party>,
    val queryCriteria: QueryCriteria? = null,
    val changeHolder: AbstractParty? = null
) : FlowLogic<SignedTransaction>() {
    @Suspendable
    override fun call() = subFlow(ConfidentialMoveFungibleTokensFlow(
        partyAndAmounts, sessionsWith(partyAndAmounts.map { it.party }), changeHolder ?: ourIdentity,
        observers.map { initiateFlow(it) }, queryCriteria))
}

@InitiatedBy(IssueTokens::class)
class IssueTokensHandler(otherSession: FlowSession) : MoveTokensFlowHandler(otherSession)

@InitiatedBy(ConfidentialIssueTokens::class)
class ConfidentialIssueTokensHandler(otherSession: FlowSession) : MoveTokensFlowHandler(otherSession)

@InitiatedBy(MoveFungibleTokens::class)
class MoveFungibleTokensHandler(otherSession: FlowSession) : MoveTokensFlowHandler(otherSession)

/** Answers [ConfidentialMoveFungibleTokens], or, as a subflow, [ConfidentialMoveFungibleTokensFlow]. */
@InitiatedBy(ConfidentialMoveFungibleTokens::class)
class ConfidentialMoveFungibleTokensHandler(otherSession: FlowSession) : MoveTokensFlowHandler(otherSession)

private fun issuance(tokens: List<FungibleToken>) = SignedTransaction(WireTransaction(emptyList(), tokens.map { TransactionState(it) }))

/** A session with the node of each of [parties] that this node can name, but itself. */
private fun FlowLogic<*>.sessionsWith(parties: List<AbstractParty>) =
    parties.mapNotNull { serviceHub.wellKnownPartyFromAnonymous(it) }.distinct().filter { it != ourIdentity }.map { initiateFlow(it) }
