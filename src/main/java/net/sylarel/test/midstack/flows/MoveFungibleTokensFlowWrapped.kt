package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.money.FiatCurrency
import com.r3.corda.lib.tokens.workflows.flows.move.MoveFungibleTokensFlow
import com.r3.corda.lib.tokens.workflows.types.PartyAndAmount
import com.r3.corda.lib.tokens.workflows.utilities.tokenAmountCriteria
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.flows.StartableByRPC
import net.sylarel.core.identity.Party

@InitiatingFlow
@StartableByRPC
@Suppress("unused")
/**
 * Creates an [object] of type [MoveFungibleTokensFlow] and performs a 'call' function from it.
 * Note that the use of lists that contain one entry is redundant as this flow only allows for 1-to-1 information.
 *
 * @param [moveTo] party that will receive the tokens
 * @param [amount] Must be a positive non-zero amount
 * @param [currencyCode] Must be a string of 3 characters that is associated with a currency a user can specify
 * //TODO: Add the ability to use Observers
 */
class MoveFungibleTokensFlowWrapped (
        private val moveTo: Party,
        private val amount: Long,
        private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName} - Moving $amount $currencyCode to $moveTo")

        // An unrecognised currency code fails here, before any session is opened.
        val ccy : TokenType = FiatCurrency.getInstance(currencyCode)

        // This inline flow uses the session passed in, so moveTo must answer with
        // MoveFungibleTokensFlowWrappedResponder. Only tokens of ccy are selected, and any change
        // goes back to ourIdentity.
        subFlow(MoveFungibleTokensFlow(
                listOf(PartyAndAmount(moveTo, amount of ccy)),
                listOf(initiateFlow(moveTo)),
                queryCriteria = tokenAmountCriteria(ccy), changeHolder = ourIdentity)
        )
        
        logger.info("Completed: ${this::class.simpleName} - Moved $amount $currencyCode to $moveTo")
    }
}
