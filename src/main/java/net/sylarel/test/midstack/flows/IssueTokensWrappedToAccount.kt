package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.accounts.workflows.flows.RequestKeyForAccount
import com.r3.corda.lib.accounts.workflows.internal.accountService
import com.r3.corda.lib.tokens.contracts.utilities.heldBy
import com.r3.corda.lib.tokens.contracts.utilities.issuedBy
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.money.FiatCurrency
import com.r3.corda.lib.tokens.workflows.flows.rpc.IssueTokens
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.flows.StartableByRPC
import net.sylarel.core.identity.Party

/**
 * Issue a certain amount of tokens to an account. The tokens will be of the currency specified and will be for [amount]
 * fiat currency units.
 *
 * @param accountParty the party hosting the account.
 * @param amount the amount to issue.
 * @param currencyCode the code for the fiat currency to issue.
 * @param accountName the name of the account to issue to.
 */
@InitiatingFlow
@StartableByRPC
class IssueTokensWrappedToAccount(
    private val accountParty: Party,
    private val amount: Long,
    private val currencyCode: String = "GBP",
    private val accountName: String
) : FlowLogic<Unit>() {

    /**
     * currencyCode has a default but comes before accountName. A caller using the default must
     * therefore pass accountName by name.
     */
    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName} - Issuing $amount $currencyCode to $accountName")
        val ccy = FiatCurrency.getInstance(currencyCode)
        // single throws if accountParty hosts no account with this name, or more than one.
        val account = serviceHub.accountService.accountsForHost(accountParty)
          .single { it.state.data.name == accountName }
        // Gets a fresh key for the account from its host. Tokens held by that key belong to the
        // account, not the host's well-known identity.
        val partyForAccount = subFlow(RequestKeyForAccount(account.state.data))
        // The issuer is still this node's well-known identity. Only the holder is the account key.
        val fungibleToken = amount of ccy issuedBy ourIdentity heldBy partyForAccount
        logger.info("Issuing to account with id ${account.state.data.identifier.id}")
        subFlow(IssueTokens(listOf(fungibleToken)))
        logger.info("Completed: ${this::class.simpleName} - Issued $amount $currencyCode to $accountName")

    }
}
