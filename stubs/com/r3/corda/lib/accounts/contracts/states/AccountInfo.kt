// Replacement of the accounts library's account state, written from this project's calls.
package com.r3.corda.lib.accounts.contracts.states

import net.sylarel.core.contracts.ContractState
import net.sylarel.core.contracts.UniqueIdentifier
import net.sylarel.core.identity.Party

/** An account named [name] on [host]; the keys of the account carry [identifier]'s id. */
data class AccountInfo(val name: String, val host: Party, val identifier: UniqueIdentifier) : ContractState {
    override val participants get() = listOf(host)
}
