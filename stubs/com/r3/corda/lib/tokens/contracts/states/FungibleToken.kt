// Replacement of the tokens library's fungible token state, written from this project's calls.
package com.r3.corda.lib.tokens.contracts.states

import com.r3.corda.lib.tokens.contracts.types.IssuedTokenType
import net.sylarel.core.contracts.Amount
import net.sylarel.core.contracts.ContractState
import net.sylarel.core.identity.AbstractParty
import java.math.BigDecimal

/**
 * Unlike the tokens library's class, this has no tokenTypeJarHash and names no contract.
 */
data class FungibleToken(val amount: Amount<IssuedTokenType>, val holder: AbstractParty) : ContractState {
    override val participants get() = listOf(holder)

    override fun toString(): String {
        val type = amount.token.tokenType
        return "${BigDecimal.valueOf(amount.quantity, type.fractionDigits).toPlainString()} ${type.tokenIdentifier} " +
            "issued by ${amount.token.issuer} held by $holder"
    }
}
