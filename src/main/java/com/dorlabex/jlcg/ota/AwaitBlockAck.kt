/*
 * Suspends until the given deferred block acknowledgement completes, then returns it.
 */
package com.dorlabex.jlcg.ota

import com.dorlabex.jlcg.protocol.OtaProtocol
import kotlinx.coroutines.CompletableDeferred

suspend fun awaitBlockAck(ack: CompletableDeferred<OtaProtocol.BlockAck>): OtaProtocol.BlockAck = ack.await()
