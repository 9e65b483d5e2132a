// Replacement of the tokens library's token types, written from this project's calls.
package com.r3.corda.lib.tokens.contracts.types

import net.sylarel.core.identity.Party

/** A kind of token: its identifier, such as a currency code, and the digits of its smallest unit. */
data class TokenType(val tokenIdentifier: String, val fractionDigits: Int)

data class IssuedTokenType(val issuer: Party, val tokenType: TokenType)
