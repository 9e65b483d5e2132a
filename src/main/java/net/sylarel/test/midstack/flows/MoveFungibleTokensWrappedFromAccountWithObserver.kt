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

/**
 * This flow moves X amount of Fungible Tokens from MyAccount - [moveFromAccount] to node [moveTo] with [observer].
 */
@InitiatingFlow
@StartableByRPC
class MoveFungibleTokensWrappedFromAccountWithObserver(
    private val moveFromAccount: String,
    private val moveTo: Party,
    private val observer: Party,
    private val amount: Long,
    private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {

    /**
     * Prepare the list of [PartyAndAmount], each mapping to an output state of the new transaction,
     * then choose state refs as inputs based on the query criteria. Prepare move and run [MoveFungibleTokens] as subflow.
     */
    @Suspendable
    override fun call() {

        logger.info("Starting ${this::class.simpleName} - Moving $amount $currencyCode from account $moveFromAccount to node $moveTo with observer $observer")

        val ccy: TokenType = FiatCurrency.getInstance(currencyCode)

        // Exactly one of our accounts must match the name. single throws on none or duplicates.
        val myAccount = serviceHub.getAccountService().ourAccounts().single {
            it.state.data.name == moveFromAccount
        }

        // The account's fresh key is the change holder, so the remainder goes back to this
        // account.
        val myAccountAnon = subFlow(RequestKeyForAccount(myAccount.state.data))
        // Without this filter, selection could spend tokens belonging to any account on this node.
        val myAccountCriteria = QueryCriteria.VaultQueryCriteria().withExternalIds(listOf(myAccount.state.data.identifier.id))
        logger.info("Moving to account with id ${myAccount.state.data.identifier}")

        // The recipient is the well-known moveTo party, not an account key. Inputs must be both of
        // this currency and held by the sending account.
        subFlow(MoveFungibleTokens(
            partyAndAmounts = listOf(
                PartyAndAmount(moveTo, amount of ccy)
            ),
            observers = listOf(observer),
            queryCriteria = tokenAmountCriteria(ccy).and(myAccountCriteria),
            changeHolder = myAccountAnon
        ))
    }
}
