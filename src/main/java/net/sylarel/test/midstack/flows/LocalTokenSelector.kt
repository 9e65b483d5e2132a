package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.money.FiatCurrency
import com.r3.corda.lib.tokens.selection.InsufficientBalanceException
import net.sylarel.core.contracts.Amount
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.flows.StartableByRPC
import net.sylarel.core.node.services.Vault
import net.sylarel.core.node.services.vault.QueryCriteria

@InitiatingFlow
@StartableByRPC
@Suppress("unused")
/**
 * Creates an in-memory token selector and performs a 'selectTokens' function from it.
 * The user is responsible for calling rollback so that no bad state is left in the system.
 *
 * @param [amount] Must be a positive non-zero amount
 * @param [currencyCode] Must be a string of 3 characters that is associated with a currency a user can specify
 */
class LocalTokenSelector (
        private val amount: Long,
        private val currencyCode: String = "GBP"
) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName} - Selecting $amount $currencyCode")

        val ccy : TokenType = FiatCurrency.getInstance(currencyCode)
        // Fully qualified because this flow class has the same simple name as the SDK selector it
        // uses.
        val tokenSelection = com.r3.corda.lib.tokens.selection.memory.selector.LocalTokenSelector(serviceHub)
        logger.info("Selected tokens are;")
        try {
            // Amount takes a quantity in the currency's smallest unit, so 150 with GBP asks for
            // 1.50.
            tokenSelection.selectTokens(Amount(amount, ccy)).forEach {
                logger.info("  Hash:  ${it.ref.txhash}")
                logger.info("  Index: ${it.ref.index}")
                logger.info("  Token: ${it.state.data}")
                // StateStatus.ALL reports the ref even if it is already consumed, so its status at
                // selection time is shown.
                serviceHub.vaultService.queryBy(FungibleToken::class.java, QueryCriteria.VaultQueryCriteria(Vault.StateStatus.ALL, stateRefs = listOf(it.ref))).statesMetadata.forEach { meta->
                    logger.info("  Ref with hash ${meta.ref.txhash} is ${meta.status}")
                }
            }
        } catch (e: InsufficientBalanceException) {
            // Swallowed so the flow still completes and the rollback below still runs.
            logger.info("There are insufficient funds to perform requested selection")
        }
        // Releases the tokens this selector reserved so later selections can pick them again; this
        // flow never spends them.
        tokenSelection.rollback()

        logger.info("Completed: ${this::class.simpleName}")
    }
}
