// Replacement of the tokens library's payment type, written from this project's calls.
package com.r3.corda.lib.tokens.workflows.types

import com.r3.corda.lib.tokens.contracts.types.TokenType
import net.sylarel.core.contracts.Amount
import net.sylarel.core.identity.AbstractParty

data class PartyAndAmount(val party: AbstractParty, val amount: Amount<TokenType>)
