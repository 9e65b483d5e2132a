package net.sylarel.test.midstack.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.workflows.flows.rpc.ConfidentialMoveFungibleTokensHandler
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.FlowSession
import net.sylarel.core.flows.InitiatedBy

/**
 * Responder for [ConfidentialMoveFungibleTokensFlowWrapped]; runs the confidential move handler on the session.
 *
 * @param otherSession the session with the initiating party.
 */
@InitiatedBy(ConfidentialMoveFungibleTokensFlowWrapped::class)
class ConfidentialMoveFungibleTokensFlowWrappedResponder(val otherSession: FlowSession) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        logger.info("Starting: ${this::class.simpleName}")
        // This handler answers ConfidentialMoveFungibleTokensFlow on the same session. It must
        // stay paired with it, or the initiator's subflow waits forever.
        subFlow(ConfidentialMoveFungibleTokensHandler(otherSession))
        logger.info("Completed: ${this::class.simpleName}")
    }
}
