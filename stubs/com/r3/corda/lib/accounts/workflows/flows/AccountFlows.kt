// Replacement of the accounts library's flows, written from this project's calls.
package com.r3.corda.lib.accounts.workflows.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.accounts.contracts.states.AccountInfo
import net.sylarel.core.contracts.StateAndRef
import net.sylarel.core.contracts.StateRef
import net.sylarel.core.contracts.TransactionState
import net.sylarel.core.contracts.UniqueIdentifier
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.FlowSession
import net.sylarel.core.flows.InitiatedBy
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.identity.AnonymousParty
import net.sylarel.core.transactions.SignedTransaction
import net.sylarel.core.transactions.WireTransaction
import java.util.UUID

/** Records on this node a new account named [name], hosted here. */
class CreateAccount(private val name: String) : FlowLogic<StateAndRef<AccountInfo>>() {
    @Suspendable
    override fun call(): StateAndRef<AccountInfo> {
        // Unlike the accounts library's CreateAccount, which refuses a name already used on this
        // host, this stub records a second account with the same name.
        val account = TransactionState(AccountInfo(name, ourIdentity, UniqueIdentifier()))
        val stx = SignedTransaction(WireTransaction(emptyList(), listOf(account)))
        serviceHub.recordTransaction(stx)
        return StateAndRef(account, StateRef(stx.tx.id, 0))
    }
}

/** A fresh key from [accountInfo]'s host, carrying the account's id. */
@InitiatingFlow
class RequestKeyForAccount(private val accountInfo: AccountInfo) : FlowLogic<AnonymousParty>() {
    @Suspendable
    override fun call(): AnonymousParty {
        val session = initiateFlow(accountInfo.host)
        session.send(accountInfo.identifier.id)
        return session.receive<AnonymousParty>().also { serviceHub.registerKey(it.owningKey, accountInfo.host) }
    }
}

@InitiatedBy(RequestKeyForAccount::class)
class RequestKeyForAccountResponder(private val otherSession: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() = otherSession.send(AnonymousParty(serviceHub.freshKey(otherSession.receive<UUID>())))
}
