/*
 * Suspends until the deferred completes, then returns its Frame or rethrows its failure.
 */
package com.dorlabex.jlcg.ble

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitFrame(deferred: CompletableDeferred<Frame>): Frame = deferred.await()
