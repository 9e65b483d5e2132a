/*
 * Transfers fiat tokens held by one of this node's accounts to a named account hosted on another
 * node, and sends the result to an observer. Both accounts are found by name and each is given a
 * fresh key. The token move then draws only on the sending account's states and returns change to
 * that account's new key. Finally, the key mappings from the finished transaction are shared with
 * the receiving host.
 */
package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.accounts.contracts.states.AccountInfo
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

/**
 * Moves Fungible Tokens from an [AccountInfo] - [moveFromAccount] on [ourIdentity] to an account - [moveToAccount] on [moveToHost] with [observer]
 */
@InitiatingFlow
@StartableByRPC
class MoveFungibleTokensWrappedFromAccountToAccountWithObserver(
    private val moveFromAccount: String,
    private val moveToAccount: String,
    private val moveToHost: Party,
    private val observer: Party,
    private val amount: Long,
    private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        logger.info("Starting ${this::class.simpleName} - Moving $amount $currencyCode from account $moveFromAccount to node $moveToAccount with observer $observer")

        val ccy: TokenType = FiatCurrency.getInstance(currencyCode)

        // single throws if no account, or more than one, has this name, so either case fails the
        // flow.
        val myAccount = serviceHub.getAccountService().ourAccounts().single {
            it.state.data.name == moveFromAccount
        }
        val myAccountAnon = subFlow(RequestKeyForAccount(myAccount.state.data))
        // Limits input selection to states linked to the sending account's id; no currency
        // criterion is added here.
        val myAccountCriteria = QueryCriteria.VaultQueryCriteria().withExternalIds(listOf(myAccount.state.data.identifier.id))

        // Searches only the accounts this node knows for moveToHost, with the same single rule.
        val moveToAccountInfo = serviceHub.getAccountService().accountsForHost(moveToHost).single {
            it.state.data.name == moveToAccount
        }
        // This fresh key becomes the holder of the output tokens.
        val moveToAccountAnon = subFlow(RequestKeyForAccount(moveToAccountInfo.state.data))

        // Change goes to the sender's anonymous key, so any leftover stays with that account.
        val txn = subFlow(MoveFungibleTokens(
            partyAndAmounts = listOf(
                PartyAndAmount(moveToAccountAnon, amount of ccy)
            ),
            observers = listOf(observer),
            queryCriteria = myAccountCriteria,
            changeHolder = myAccountAnon
        ))

        // Share the confidential key mappings with the recipient host
        subFlow(SyncKeyMappingInitiator(moveToHost, txn.tx))

        // This is logged only after the key sync returns, so it marks both the move and the sync
        // as done.
        logger.info("Completed: ${this::class.simpleName} - Moved $amount $currencyCode from account $moveFromAccount to node $moveToAccount")
    }
}
