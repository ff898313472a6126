/*
 * Keeps the mention state of one comment being written: a MentionEditor with the text and its
 * mentions, a suggestions flow filled from the repository, and a flow of the users mentioned so
 * far. Each public call first cancels any running search, so an older search cannot publish after
 * a newer state.
 */
package com.flipboard.mentions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.item.Mention
import app.feed.item.MentionEditor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mentions.MentionsRepository
import java.io.IOException

/**
 * The @mentions of the comment being written: the text with the mentions picked so far, and the
 * profiles the server suggests for the '@' query being typed.
 */
class MentionsViewModel(private val repository: MentionsRepository) : ViewModel() {
    /**
     * Only clearMentions swaps it for a fresh editor; callers can read it but cannot replace it.
     */
    var currentText = MentionEditor()
        private set

    private val suggestionsState = MutableStateFlow<List<model.Mention>>(emptyList())
    val suggestions: StateFlow<List<model.Mention>> = suggestionsState.asStateFlow()

    private val mentionedUsersState = MutableStateFlow<List<Mention>>(emptyList())
    val mentionedUsers: StateFlow<List<Mention>> = mentionedUsersState.asStateFlow()

    private var searchJob: Job? = null

    /**
     * Called as the composer starts or stops an '@' query: searches profiles for it, or drops the
     * suggestions. A newer query cancels the search still running.
     */
    fun setMentionMode(mentioning: Boolean) {
        searchJob?.cancel()
        // Read after the cancel, so the query is what the editor holds now; an empty query clears
        // the suggestions even in mention mode.
        val query = currentText.queryWithoutPrefix
        if (!mentioning || query.isEmpty()) {
            suggestionsState.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            // An IOException from the search shows up as no suggestions; other exceptions are not
            // caught here.
            suggestionsState.value = try {
                repository.searchMentions(query)
            } catch (e: IOException) {
                emptyList()
            }
        }
    }

    /** Puts the picked profile into the text in place of the query. */
    fun selectMention(suggestion: model.Mention) {
        searchJob?.cancel()
        currentText.addMention(
            Mention(
                username = suggestion.username,
                userId = suggestion.id,
                userDisplayName = suggestion.displayName,
                userAvatarUrl = suggestion.avatarUrl,
            )
        )
        // toList publishes a copy, so the flow's value stays as it was if the editor's mentions
        // change later.
        mentionedUsersState.value = currentText.mentions.toList()
        suggestionsState.value = emptyList()
    }

    /** Starts over after the comment was posted. */
    fun clearMentions() {
        searchJob?.cancel()
        currentText = MentionEditor()
        mentionedUsersState.value = emptyList()
        suggestionsState.value = emptyList()
    }
}
