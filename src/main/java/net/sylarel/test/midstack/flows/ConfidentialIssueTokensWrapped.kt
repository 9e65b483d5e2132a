package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.contracts.utilities.heldBy
import com.r3.corda.lib.tokens.contracts.utilities.issuedBy
import com.r3.corda.lib.tokens.contracts.utilities.of
import com.r3.corda.lib.tokens.money.FiatCurrency
import com.r3.corda.lib.tokens.workflows.flows.rpc.ConfidentialIssueTokens
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.flows.StartableByRPC
import net.sylarel.core.identity.Party

/**
 * Confidentially issue a certain amount of fungible tokens to a party. The tokens will be of the currency specified and
 * will be for [amount] fiat currency units.
 *
 * @param issueTo the party to the token issuance to.
 * @param amount the amount to issue.
 * @param currencyCode the code for the fiat currency to issue.
 */
@InitiatingFlow
@StartableByRPC
class ConfidentialIssueTokensWrapped(
        private val issueTo: Party,
        private val amount: Long,
        private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {

    /**
     * Both annotations are needed for an RPC client to start this flow directly and for it to run
     * subflows that open their own sessions.
     */
    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName} - Issuing $amount $currencyCode")
        // If the code is not a known currency, this throws before any token is built.
        val ccy = FiatCurrency.getInstance(currencyCode)
        // This node's identity is the issuer and issueTo the holder. The confidential subflow
        // swaps in a fresh key for the holder.
        val fungibleToken = amount of ccy issuedBy ourIdentity heldBy issueTo
        subFlow(ConfidentialIssueTokens(listOf(fungibleToken)))
        logger.info("Completed: ${this::class.simpleName} - Issued $amount $currencyCode")
    }
}
