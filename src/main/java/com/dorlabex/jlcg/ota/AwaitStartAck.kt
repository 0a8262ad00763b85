/*
 * Suspends until a start acknowledgement, typed as a block ack, completes.
 */
package com.dorlabex.jlcg.ota

import com.dorlabex.jlcg.protocol.OtaProtocol
import kotlinx.coroutines.CompletableDeferred

suspend fun awaitStartAck(ack: CompletableDeferred<OtaProtocol.BlockAck>): OtaProtocol.BlockAck = ack.await()
