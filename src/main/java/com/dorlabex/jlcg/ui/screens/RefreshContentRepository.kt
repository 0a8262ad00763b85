/*
 * Calls the repository's suspending refresh with true and waits for it to finish.
 */
package com.dorlabex.jlcg.ui.screens

import com.dorlabex.jlcg.content.ContentRepository

internal suspend fun ContentRepository.refreshContentRepository() {
    refresh(true)
}
