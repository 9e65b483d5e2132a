package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.ci.workflows.RequestKey
import com.r3.corda.lib.ci.workflows.SyncKeyMappingInitiator
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.money.FiatCurrency
import com.r3.corda.lib.tokens.workflows.flows.rpc.MoveFungibleTokens
import com.r3.corda.lib.tokens.workflows.types.PartyAndAmount
import com.r3.corda.lib.tokens.workflows.utilities.tokenAmountCriteria
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.flows.StartableByRPC
import net.sylarel.core.identity.AnonymousParty
import net.sylarel.core.identity.Party

/**
 * This flow moves X amount of Fungible Tokens from [ourIdentity] in [currencyCode] to peer [moveTo].
 */
@InitiatingFlow
@StartableByRPC
class MoveFungibleTokensWrappedWithCI(
    private val moveTo: Party,
    private val amount: Long,
    private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {

    /**
     * Prepare the list of [PartyAndAmount], each mapping to an output state of the new transaction,
     * then choose state refs as inputs based on the query criteria. Prepare move and run [MoveFungibleTokens] as subflow.
     */
    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName} - Moving $amount $currencyCode to $moveTo")

        // moveTo is asked for a fresh key, so its output is not tied on the ledger to its
        // well-known identity.
        val anonymousMoveTo: AnonymousParty = subFlow(RequestKey(moveTo))

        val ccy: TokenType = FiatCurrency.getInstance(currencyCode)

        // Change stays under our node's own key, presented as an AnonymousParty. The result is
        // kept for the key-mapping sync below.
        val txn = subFlow(MoveFungibleTokens(
            partyAndAmounts = listOf(
                PartyAndAmount(anonymousMoveTo, amount of ccy)
            ),
            queryCriteria = tokenAmountCriteria(ccy),
            changeHolder = AnonymousParty(ourIdentity.owningKey)
        ))

        // Share the confidential key mappings with the recipient
        subFlow(SyncKeyMappingInitiator(moveTo, txn.tx))

        logger.info("Completed: ${this::class.simpleName} - Moved $amount $currencyCode to $moveTo")
    }
}
