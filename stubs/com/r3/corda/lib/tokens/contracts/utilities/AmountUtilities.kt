// Replacement of the tokens library's amount builders, written from this project's calls.
package com.r3.corda.lib.tokens.contracts.utilities

import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import com.r3.corda.lib.tokens.contracts.types.IssuedTokenType
import com.r3.corda.lib.tokens.contracts.types.TokenType
import net.sylarel.core.contracts.Amount
import net.sylarel.core.identity.AbstractParty
import net.sylarel.core.identity.Party

/**
 * Takes smallest units; the tokens library takes whole units.
 */
infix fun Long.of(tokenType: TokenType) = Amount(this, tokenType)

infix fun Amount<TokenType>.issuedBy(issuer: Party) = Amount(quantity, IssuedTokenType(issuer, token))

infix fun Amount<IssuedTokenType>.heldBy(holder: AbstractParty) = FungibleToken(this, holder)
