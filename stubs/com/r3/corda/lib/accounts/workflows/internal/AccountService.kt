// Replacement of the accounts library's account service, written from this project's calls.
package com.r3.corda.lib.accounts.workflows.internal

import com.r3.corda.lib.accounts.contracts.states.AccountInfo
import net.sylarel.core.contracts.StateAndRef
import net.sylarel.core.identity.Party
import net.sylarel.core.node.ServiceHub
import net.sylarel.core.node.services.vault.QueryCriteria

/** The accounts in [services]' vault. */
class AccountService(private val services: ServiceHub) {
    fun ourAccounts() = accountsForHost(services.legalIdentity)

    fun accountsForHost(host: Party): List<StateAndRef<AccountInfo>> =
        services.vaultService.queryBy(AccountInfo::class.java, QueryCriteria.VaultQueryCriteria()).states.filter { it.state.data.host == host }
}

@get:JvmName("accountServiceOf")
val ServiceHub.accountService get() = AccountService(this)

fun getAccountService(services: ServiceHub) = AccountService(services)

@JvmName("getAccountServiceOf")
fun ServiceHub.getAccountService() = AccountService(this)
