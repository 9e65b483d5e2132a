package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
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
 * Issue a certain amount of tokens to a party. The tokens will be of the currency specified and will be for [amount]
 * fiat currency units.
 *
 * @param issueTo the party to the token issuance to.
 * @param amount the amount to issue.
 * @param currencyCode the code for the fiat currency to issue.
 */
@InitiatingFlow
@StartableByRPC
class IssueTokensWrapped(
        private val issueTo: Party,
        private val amount: Long,
        private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        // The amount logged is the one requested. Issuance is confirmed only by the completion
        // line.
        logger.info("Starting: ${this::class.simpleName} - Issuing $amount $currencyCode")
        val ccy = FiatCurrency.getInstance(currencyCode)
        // This is not confidential: issueTo's well-known identity is the holder. With amount 10
        // and the default, the token is 10 GBP issued by this node.
        val fungibleToken = amount of ccy issuedBy ourIdentity heldBy issueTo
        subFlow(IssueTokens(listOf(fungibleToken)))
        logger.info("Completed: ${this::class.simpleName} - Issued $amount $currencyCode")
    }
}
