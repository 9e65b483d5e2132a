/*
 * Creates an account with the given name by running the accounts library's CreateAccount subflow,
 * then logs the identifier of the account state that subflow returns.
 */
package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.accounts.workflows.flows.CreateAccount
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.InitiatingFlow
import net.sylarel.core.flows.StartableByRPC

@InitiatingFlow
@StartableByRPC
class CreateAccountWrapped(
    private val accountName: String
) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName} - Creating account name $accountName")
        // The returned value wraps the new account's state, which the next line reads the
        // identifier from.
        val account = subFlow(CreateAccount(accountName))
        logger.info("Created account has id ${account.state.data.identifier.id}")
        logger.info("Completed: ${this::class.simpleName} - Created account name $accountName")
    }
}
