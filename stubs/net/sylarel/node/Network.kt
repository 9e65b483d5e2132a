// Stand-in of the host's runtime: a network of nodes in one JVM that runs flows and wakes their responders.
package net.sylarel.node

import io.github.classgraph.ClassGraph
import net.sylarel.core.flows.FlowLogic
import net.sylarel.core.flows.FlowSession
import net.sylarel.core.flows.InitiatedBy
import net.sylarel.core.identity.Party
import net.sylarel.core.node.ServiceHub
import kotlin.concurrent.thread

class Network(vararg names: String) {
    private val nodes = names.associateWith { ServiceHub(it, this) }
    /** The responders that the running flow woke, and how those that failed failed. */
    private val responderThreads = mutableListOf<Thread>()
    private val responderFailures = mutableListOf<Throwable>()

    fun node(name: String) = nodes[name] ?: throw IllegalArgumentException("There is no node $name")

    /** Runs [flow] on [node], and returns once it and every responder that it woke have ended. */
    fun <T> start(node: ServiceHub, flow: FlowLogic<T>): T {
        flow.serviceHub = node
        val result = runCatching { flow.run() }
        while (true) (synchronized(this) { responderThreads.removeFirstOrNull() } ?: break).join()
        val responderFailure = synchronized(this) { responderFailures.firstOrNull().also { responderFailures.clear() } }
        return result.getOrThrow().also { if (responderFailure != null) throw responderFailure }
    }

    /** A session from [from] to [to]'s node, whose first message starts there the responder of [initiating]. */
    internal fun openSession(from: ServiceHub, to: Party, initiating: Class<*>): FlowSession {
        val node = node(to.name)
        val lock = Object()
        val ours = FlowSession(to, lock)
        val theirs = FlowSession(from.legalIdentity, lock).apply { ended = true }
        ours.peer = theirs
        theirs.peer = ours
        ours.start = { startResponder(node, initiating, theirs) }
        return ours
    }

    private fun startResponder(node: ServiceHub, initiating: Class<*>, session: FlowSession) {
        val type = responders[initiating]
            ?: throw IllegalStateException("${node.legalIdentity} has no flow @InitiatedBy ${initiating.simpleName}")
        val responder = type.getConstructor(FlowSession::class.java).newInstance(session) as FlowLogic<*>
        responder.serviceHub = node
        responder.sessions += session
        session.ended = false
        synchronized(this) {
            responderThreads += thread(name = "${node.legalIdentity} ${type.simpleName}") {
                try {
                    responder.run()
                } catch (e: Throwable) {
                    synchronized(this) { responderFailures += e }
                }
            }
        }
    }

    companion object {
        /** The responder of each initiating flow: the classes on the classpath marked @InitiatedBy. */
        private val responders: Map<Class<*>, Class<*>> by lazy {
            ClassGraph().enableAnnotationInfo().scan().use { scan ->
                scan.getClassesWithAnnotation(InitiatedBy::class.java.name).loadClasses()
                    .associateBy { it.getAnnotation(InitiatedBy::class.java).value.java }
            }
        }
    }
}
