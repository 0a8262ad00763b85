/*
 * Suspends until the deferred progress report completes; an exceptionally completed deferred
 * rethrows here.
 */
package com.dorlabex.jlcg.ota

import com.dorlabex.jlcg.protocol.OtaProtocol
import kotlinx.coroutines.CompletableDeferred

suspend fun awaitProgress(deferred: CompletableDeferred<OtaProtocol.Progress>): OtaProtocol.Progress = deferred.await()
