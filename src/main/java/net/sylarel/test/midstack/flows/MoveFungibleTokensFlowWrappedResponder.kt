/*
 * Answers each session opened by MoveFungibleTokensFlowWrapped by running the token library's move
 * handler, logging before and after.
 */
package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.workflows.flows.move.MoveTokensFlowHandler
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.FlowSession
import net.sylarel.core.flows.InitiatedBy

@InitiatedBy(MoveFungibleTokensFlowWrapped::class)
class MoveFungibleTokensFlowWrappedResponder(val otherSession: FlowSession) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName}")
        // Passes the initiator's session straight to the handler, which carries out this node's
        // side of the move.
        subFlow(MoveTokensFlowHandler(otherSession))
        logger.info("Completed: ${this::class.simpleName}")
    }
}
