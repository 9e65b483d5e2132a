// Stand-in of the host's flow API, run by the in-memory network of net.sylarel.node.
package net.sylarel.core.flows

import co.paralleluniverse.fibers.Suspendable
import net.sylarel.core.identity.Party
import net.sylarel.core.node.ServiceHub
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.reflect.KClass

/** A flow that opens sessions: the counterparty starts the flow whose [InitiatedBy] names it. */
annotation class InitiatingFlow

/** A flow that an operator may start on a node. */
annotation class StartableByRPC

/** A responder, started on a node when [value] opens a session with it. */
annotation class InitiatedBy(val value: KClass<out FlowLogic<*>>)

abstract class FlowLogic<out T> {
    val logger: Logger = LoggerFactory.getLogger(javaClass)
    lateinit var serviceHub: ServiceHub
        internal set
    val ourIdentity: Party get() = serviceHub.legalIdentity
    private var parent: FlowLogic<*>? = null
    internal val sessions = mutableListOf<FlowSession>()

    @Suspendable
    abstract fun call(): T

    @Suspendable
    fun <R> subFlow(subLogic: FlowLogic<R>): R {
        subLogic.serviceHub = serviceHub
        subLogic.parent = this
        return subLogic.run()
    }

    /** A session with [party] for the nearest @InitiatingFlow among this flow and those that called it. */
    fun initiateFlow(party: Party): FlowSession {
        val initiating = generateSequence<FlowLogic<*>>(this) { it.parent }
            .firstOrNull { it.javaClass.isAnnotationPresent(InitiatingFlow::class.java) }
            ?: throw IllegalStateException("${javaClass.simpleName} is not called by an @InitiatingFlow")
        return serviceHub.network.openSession(serviceHub, party, initiating.javaClass).also { sessions += it }
    }

    /** Runs [call], then ends this flow's sessions, telling their other ends of any failure. */
    internal fun run(): T {
        var failure: Throwable? = null
        try {
            return call()
        } catch (e: Throwable) {
            failure = e
            throw e
        } finally {
            sessions.forEach { it.end(failure) }
        }
    }
}

/** One end of a conversation between two flows; [peer] is the other end, and [lock] guards both ends. */
class FlowSession internal constructor(val counterparty: Party, private val lock: Object) {
    internal lateinit var peer: FlowSession
    /** Starts the flow at the other end; run at the first send. */
    internal var start: (() -> Unit)? = null
    /** Whether no flow runs at this end: it has ended, or not yet started. */
    internal var ended = false
    private var failure: Throwable? = null
    /** Whether this end waits with nothing to read; a send clears it. */
    private var waiting = false
    private val inbox = ArrayDeque<Any>()

    fun send(payload: Any) {
        synchronized(lock) {
            peer.inbox.add(payload)
            peer.waiting = false
            lock.notifyAll()
        }
        start?.let { start = null; it() }
    }

    inline fun <reified T : Any> receive(): T = receiveAny() as T

    /** The next message; fails when the other end has ended, or waits for this end too, with none to read. */
    @PublishedApi
    internal fun receiveAny(): Any = synchronized(lock) {
        while (inbox.isEmpty()) {
            if (peer.ended || peer.waiting) throw IllegalStateException(
                peer.failure?.let { "$counterparty failed: ${it.message}" } ?: "$counterparty will not answer")
            waiting = true
            lock.wait()
        }
        waiting = false
        inbox.removeFirst()
    }

    internal fun end(failure: Throwable?) = synchronized(lock) {
        this.failure = failure
        ended = true
        lock.notifyAll()
    }
}
