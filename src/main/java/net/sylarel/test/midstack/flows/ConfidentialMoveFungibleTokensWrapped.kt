package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.money.FiatCurrency
import com.r3.corda.lib.tokens.workflows.flows.rpc.ConfidentialMoveFungibleTokens
import com.r3.corda.lib.tokens.workflows.types.PartyAndAmount
import com.r3.corda.lib.tokens.workflows.utilities.tokenAmountCriteria
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.flows.StartableByRPC
import net.sylarel.core.identity.Party

/**
 * Confidentially move a certain amount of fungible token to another party. The tokens will be of the currency specified and
 * will be for [amount] fiat currency units.
 *
 * @param moveTo the party to move the token to.
 * @param amount the amount to move.
 * @param currencyCode the code for the fiat currency to move.
 */
@InitiatingFlow
@StartableByRPC
class ConfidentialMoveFungibleTokensWrapped(
        private val moveTo: Party,
        private val amount: Long,
        private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName} - Moving $amount $currencyCode to $moveTo")
        val ccy = FiatCurrency.getInstance(currencyCode)
        // No session is opened here, because this subflow takes parties rather than sessions. It
        // gets no observers, spends only tokens of this currency, and returns change to
        // ourIdentity.
        subFlow(ConfidentialMoveFungibleTokens(
                listOf(PartyAndAmount(moveTo, amount of ccy)),
                emptyList(),
                tokenAmountCriteria(ccy),
                ourIdentity
        ))
        logger.info("Completed: ${this::class.simpleName} - Moved $amount $currencyCode to $moveTo")
    }
}
