package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.accounts.workflows.flows.RequestKeyForAccount
import com.r3.corda.lib.accounts.workflows.internal.getAccountService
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
 * This flow moves X amount of Fungible Tokens from [ourIdentity] in [currencyCode] to Account [accountName] on [moveTo].
 */
@InitiatingFlow
@StartableByRPC
class MoveFungibleTokensWrappedToAccount(
    private val accountName: String,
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
        logger.info("Starting: ${this::class.simpleName} - Moving $amount $currencyCode to $accountName on $moveTo")

        val ccy: TokenType = FiatCurrency.getInstance(currencyCode)

        // The account must be known locally and hosted by moveTo. single throws if no account or
        // several accounts carry this name.
        val account = serviceHub.getAccountService().accountsForHost(moveTo).single {
            it.state.data.name == accountName
        }

        // Only the owning key is kept. It is wrapped as an AnonymousParty below, so the recipient
        // output names no well-known identity.
        val keyToUse = subFlow(RequestKeyForAccount(account.state.data)).owningKey

        logger.info("Moving to account with id ${account.state.data.identifier}")
        // Inputs are any of this node's tokens in this currency, not limited to an account. Change
        // returns to ourIdentity.
        subFlow(MoveFungibleTokens(
            partyAndAmounts = listOf(
                PartyAndAmount(AnonymousParty(keyToUse), amount of ccy)
            ),
            queryCriteria = tokenAmountCriteria(ccy),
            changeHolder = ourIdentity
        ))

        logger.info("Completed: ${this::class.simpleName} - Moved $amount $currencyCode to $accountName on $moveTo")
    }
}
