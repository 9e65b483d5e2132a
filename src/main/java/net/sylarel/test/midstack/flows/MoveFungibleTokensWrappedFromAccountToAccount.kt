package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.accounts.workflows.flows.RequestKeyForAccount
import com.r3.corda.lib.accounts.workflows.internal.getAccountService
import com.r3.corda.lib.ci.workflows.SyncKeyMappingInitiator
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.money.FiatCurrency
import com.r3.corda.lib.tokens.workflows.flows.rpc.MoveFungibleTokens
import com.r3.corda.lib.tokens.workflows.types.PartyAndAmount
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
 * After the move is complete, the key mapping of the transaction is synced with the recipient host.
 * Note that the use of lists that contain one entry is redundant as this flow only allows for 1-to-1 information.
 *
 * @param [moveFromAccount] name of the account from which tokens will be moved
 * @param [moveToAccount] recipient account
 * @param [moveToHost] node hosting the recipient account
 * @param [amount] Must be a positive non-zero amount
 * @param [currencyCode] Must be a string of 3 characters that is associated with a currency a user can specify
 * //TODO: Add the ability to use Observers
 */
class MoveFungibleTokensWrappedFromAccountToAccount (
        private val moveFromAccount: String,
        private val moveToAccount: String,
        private val moveToHost: Party,
        private val amount: Long,
        private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        logger.info("Starting ${this::class.simpleName} - Moving $amount $currencyCode from account $moveFromAccount to node $moveToAccount")

        val currency : TokenType = FiatCurrency.getInstance(currencyCode)

        // Find and request keys for sender
        val senderAccount = getAccountService(serviceHub).ourAccounts().single {
            // Throws unless exactly one of our accounts has this name.
            it.state.data.name == moveFromAccount
        }
        // Change goes to this key, keeping the remainder with the sender account.
        val senderParty = subFlow(RequestKeyForAccount(senderAccount.state.data))
        // Search for states that of the sender
        val heldBySender = QueryCriteria.VaultQueryCriteria().withExternalIds(listOf(senderAccount.state.data.identifier.id))

        // Find and request keys for recipient
        val recipient = getAccountService(serviceHub).accountsForHost(moveToHost).single {
            // Only accounts this node already knows for moveToHost are searched, and exactly one
            // must match.
            it.state.data.name == moveToAccount
        }
        // The recipient key comes from moveToHost, so tokens go to that account rather than to the
        // host's own identity.
        val recipientParty = subFlow(RequestKeyForAccount(recipient.state.data))

        // Move the tokens but only use the criteria of the sender
        val stx = subFlow(MoveFungibleTokens(
                listOf(
                        PartyAndAmount(
                                recipientParty,
                                amount of currency
                        )
                ),
                queryCriteria = heldBySender,
                changeHolder = senderParty)
        )
        // Must run after the move because it needs the signed transaction; it shares the
        // key-to-party mapping with moveToHost so that node can resolve the anonymous keys in it.
        subFlow(SyncKeyMappingInitiator(moveToHost,stx.tx))

        logger.info("Completed: ${this::class.simpleName} - Moved $amount $currencyCode from account $moveFromAccount to node $moveToAccount")
    }
}
