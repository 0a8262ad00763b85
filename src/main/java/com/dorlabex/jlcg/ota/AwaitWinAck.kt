/*
 * Suspends the caller until the deferred window acknowledgement completes, returning it.
 */
package com.dorlabex.jlcg.ota

import com.dorlabex.jlcg.protocol.OtaProtocol
import kotlinx.coroutines.CompletableDeferred

suspend fun awaitWinAck(ack: CompletableDeferred<OtaProtocol.WinAck>): OtaProtocol.WinAck = ack.await()
