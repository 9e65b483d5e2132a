// Replacement of the tokens library's vault criteria, written from this project's calls.
package com.r3.corda.lib.tokens.workflows.utilities

import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import com.r3.corda.lib.tokens.contracts.types.TokenType
import net.sylarel.core.contracts.StateAndRef
import net.sylarel.core.node.ServiceHub
import net.sylarel.core.node.services.Vault
import net.sylarel.core.node.services.vault.QueryCriteria

/** Unconsumed tokens of type [token]. */
fun tokenAmountCriteria(token: TokenType): QueryCriteria = object : QueryCriteria() {
    override fun matches(state: StateAndRef<*>, status: Vault.StateStatus, services: ServiceHub) =
        status == Vault.StateStatus.UNCONSUMED && (state.state.data as? FungibleToken)?.amount?.token?.tokenType == token
}
