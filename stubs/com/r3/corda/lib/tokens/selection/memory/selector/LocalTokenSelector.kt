// Replacement of the tokens library's in-memory token selector, written from this project's calls.
package com.r3.corda.lib.tokens.selection.memory.selector

import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import com.r3.corda.lib.tokens.contracts.types.TokenType
import com.r3.corda.lib.tokens.selection.InsufficientBalanceException
import com.r3.corda.lib.tokens.workflows.utilities.tokenAmountCriteria
import net.sylarel.core.contracts.Amount
import net.sylarel.core.contracts.StateAndRef
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.node.ServiceHub
import net.sylarel.core.node.services.vault.QueryCriteria

/** Selects this node's tokens and reserves them on the node until [rollback]. */
class LocalTokenSelector(private val services: ServiceHub) {
    private val selected = mutableListOf<StateRef>()

    /**
     * This node's unconsumed, unreserved tokens of [requiredAmount]'s type, held by its own keys and matching
     * [queryBy], oldest first until they reach [requiredAmount].
     */
    fun selectTokens(requiredAmount: Amount<TokenType>, queryBy: QueryCriteria? = null): List<StateAndRef<FungibleToken>> {
        val vault = services.vaultService
        val ofType = tokenAmountCriteria(requiredAmount.token)
        synchronized(vault) {
            val chosen = mutableListOf<StateAndRef<FungibleToken>>()
            var total = 0L
            for (token in vault.queryBy(FungibleToken::class.java, queryBy?.let { ofType.and(it) } ?: ofType).states) {
                if (total >= requiredAmount.quantity) break
                if (!services.owns(token.state.data.holder.owningKey) || token.ref in vault.reserved) continue
                chosen += token
                total += token.state.data.amount.quantity
            }
            if (total < requiredAmount.quantity) {
                throw InsufficientBalanceException("Insufficient spendable states identified for " +
                    "${requiredAmount.quantity} ${requiredAmount.token.tokenIdentifier}")
            }
            vault.reserved += chosen.map { it.ref }
            selected += chosen.map { it.ref }
            return chosen
        }
    }

    /** Releases what this selector reserved. */
    fun rollback() {
        synchronized(services.vaultService) { services.vaultService.reserved -= selected }
        selected.clear()
    }
}
