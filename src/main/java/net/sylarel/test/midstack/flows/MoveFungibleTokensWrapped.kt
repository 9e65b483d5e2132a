/*
 * Moves a fiat amount from this node to one party by running the token library's RPC move flow as
 * a subflow, with any change returned to this node's identity.
 */
package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.money.FiatCurrency
import com.r3.corda.lib.tokens.workflows.flows.rpc.MoveFungibleTokens
import com.r3.corda.lib.tokens.workflows.types.PartyAndAmount
import com.r3.corda.lib.tokens.workflows.utilities.tokenAmountCriteria
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.flows.StartableByRPC
import net.sylarel.core.identity.Party

/**
 * Unlike MoveFungibleTokensFlowWrapped, this flow opens no session itself; only the recipient and
 * amount are passed on.
 */
@InitiatingFlow
@StartableByRPC
@Suppress("unused")
class MoveFungibleTokensWrapped(
    private val moveTo: Party,
    private val amount: Long,
    private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName} - Moving $amount $currencyCode to $moveTo")

        // An unrecognised currency code fails here, before any tokens are selected.
        val ccy : TokenType = FiatCurrency.getInstance(currencyCode)

        // tokenAmountCriteria restricts selection to tokens of this currency, and any excess over
        // the amount is returned as change to ourIdentity.
        subFlow(MoveFungibleTokens(
                listOf(PartyAndAmount(moveTo, amount of ccy)),
                queryCriteria = tokenAmountCriteria(ccy),
                changeHolder = ourIdentity)
        )

        logger.info("Completed: ${this::class.simpleName} - Moved $amount $currencyCode to $moveTo")
    }
}
