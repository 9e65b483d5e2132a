// Replacement of the tokens library's inline move flows and their handler, written from this project's calls.
package com.r3.corda.lib.tokens.workflows.flows.move

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.ci.workflows.KeyRequest
import com.r3.corda.lib.ci.workflows.requestKey
import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import com.r3.corda.lib.tokens.contracts.types.IssuedTokenType
import com.r3.corda.lib.tokens.contracts.utilities.heldBy
import com.r3.corda.lib.tokens.selection.memory.selector.LocalTokenSelector
import com.r3.corda.lib.tokens.workflows.types.PartyAndAmount
import net.sylarel.core.contracts.Amount
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.contracts.TransactionState
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.FlowSession
import net.sylarel.core.identity.AbstractParty
import net.sylarel.core.identity.AnonymousParty
import net.sylarel.core.node.services.vault.QueryCriteria
import net.sylarel.core.transactions.SignedTransaction
import net.sylarel.core.transactions.WireTransaction

/** Pays [partyAndAmounts] from this node's tokens, the rest to [changeHolder] (or us), and sends the move over the sessions. */
class MoveFungibleTokensFlow(
    val partyAndAmounts: List<PartyAndAmount>,
    val participantSessions: List<FlowSession>,
    val observerSessions: List<FlowSession> = emptyList(),
    val queryCriteria: QueryCriteria? = null,
    val changeHolder: AbstractParty? = null
) : FlowLogic<SignedTransaction>() {
    @Suspendable
    override fun call(): SignedTransaction {
        val selector = LocalTokenSelector(serviceHub)
        try {
            val inputs = mutableListOf<StateRef>()
            val outputs = mutableListOf<FungibleToken>()
            partyAndAmounts.groupBy { it.amount.token }.forEach { (token, payments) ->
                val selected = selector.selectTokens(Amount(payments.sumOf { it.amount.quantity }, token), queryCriteria)
                inputs += selected.map { it.ref }
                val pool = ArrayDeque(selected.map { it.state.data.amount })
                payments.forEach { payment -> pool.takeQuantity(payment.amount.quantity).forEach { outputs += it heldBy payment.party } }
                pool.forEach { outputs += it heldBy (changeHolder ?: ourIdentity) }
            }
            val merged = outputs.groupBy { it.holder to it.amount.token }
                .map { (key, same) -> Amount(same.sumOf { it.amount.quantity }, key.second) heldBy key.first }
            return finalise(SignedTransaction(WireTransaction(inputs, merged.map { TransactionState(it) })), participantSessions, observerSessions)
        } finally {
            selector.rollback()
        }
    }

    /** Takes [quantity] from the front of the pool, splitting a piece where needed; each part keeps its issuer. */
    private fun ArrayDeque<Amount<IssuedTokenType>>.takeQuantity(quantity: Long): List<Amount<IssuedTokenType>> {
        val taken = mutableListOf<Amount<IssuedTokenType>>()
        var left = quantity
        while (left > 0) {
            val piece = removeFirst()
            val part = minOf(left, piece.quantity)
            taken += Amount(part, piece.token)
            if (part < piece.quantity) addFirst(Amount(piece.quantity - part, piece.token))
            left -= part
        }
        return taken
    }
}

/** As [MoveFungibleTokensFlow], paying instead of each party with a session a fresh key that its node gives. */
class ConfidentialMoveFungibleTokensFlow(
    val partyAndAmounts: List<PartyAndAmount>,
    val participantSessions: List<FlowSession>,
    val changeHolder: AbstractParty,
    val observerSessions: List<FlowSession> = emptyList(),
    val queryCriteria: QueryCriteria? = null
) : FlowLogic<SignedTransaction>() {
    @Suspendable
    override fun call(): SignedTransaction {
        val confidential = partyAndAmounts.map { payment ->
            participantSessions.find { it.counterparty == payment.party }?.let { payment.copy(party = requestKey(it)) } ?: payment
        }
        return subFlow(MoveFungibleTokensFlow(confidential, participantSessions, observerSessions, queryCriteria, changeHolder))
    }
}

/** Answers a flow that issues or moves tokens: gives a fresh key when asked, and records the transaction that it sends. */
open class MoveTokensFlowHandler(val otherSession: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        while (true) {
            when (val message = otherSession.receive<Any>()) {
                is KeyRequest -> otherSession.send(AnonymousParty(serviceHub.freshKey()))
                is Finality -> return serviceHub.recordTransaction(message.stx, message.asObserver)
            }
        }
    }
}

internal class Finality(val stx: SignedTransaction, val asObserver: Boolean)

/** Records [stx] here and sends it over each session: participants keep their own states, observers all of them. */
internal fun FlowLogic<*>.finalise(
    stx: SignedTransaction,
    participantSessions: List<FlowSession>,
    observerSessions: List<FlowSession> = emptyList()
): SignedTransaction {
    serviceHub.recordTransaction(stx)
    participantSessions.forEach { it.send(Finality(stx, false)) }
    observerSessions.forEach { it.send(Finality(stx, true)) }
    return stx
}
