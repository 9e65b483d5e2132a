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
import net.sylarel.core.identity.Party
import net.sylarel.core.node.services.vault.QueryCriteria

@InitiatingFlow
@StartableByRPC
@Suppress("unused")
/**
 * Creates an [object] of type [MoveFungibleTokens] and performs a 'call' function from it.
 * Note that the use of lists that contain one entry is redundant as this flow only allows for 1-to-1 information.
 *
 * @param [moveFromAccount] name of the account from which tokens will be moved
 * @param [moveTo] recipient node
 * @param [amount] Must be a positive non-zero amount
 * @param [currencyCode] Must be a string of 3 characters that is associated with a currency a user can specify
 * //TODO: Add the ability to use Observers
 * // TODO: Add a method to run on the target node sync the key mapping once tokens are received
 */
class MoveFungibleTokensWrappedFromAccount (
        private val moveFromAccount: String,
        private val moveTo: Party,
        private val amount: Long,
        private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        logger.info("Starting ${this::class.simpleName} - Moving $amount $currencyCode from account $moveFromAccount to node $moveTo")

        val currency : TokenType = FiatCurrency.getInstance(currencyCode)

        // Find the account
        val account = getAccountService(serviceHub).ourAccounts().single {
            // single throws when none, or more than one, of our accounts has this name.
            it.state.data.name == moveFromAccount
        }
        // A new key for the account; as the change holder it keeps leftover tokens with the
        // account.
        val accountParty = subFlow(RequestKeyForAccount(account.state.data))

        // Search for states that are only those with this account
        val heldByAccount = QueryCriteria.VaultQueryCriteria().withExternalIds(listOf(account.state.data.identifier.id))

        // Move the tokens
        logger.info("Moving to account with id ${account.state.data.identifier}")
        // Tokens are chosen only if they are of this currency and held by keys linked to the
        // account's external id. moveTo is a node party, so what it receives is not tied to any
        // account there.
        subFlow(MoveFungibleTokens(
                listOf(PartyAndAmount(moveTo, amount of currency)),
                queryCriteria = tokenAmountCriteria(currency).and(heldByAccount),
                changeHolder = accountParty)
        )
    }
}
