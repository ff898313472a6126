/*
 * Backs a picker that flips a URL into magazines. setComposeDetails stores the flip's caption,
 * mentions, URL, commentary and one excluded id. Every change of search text, selected id or tag
 * then reruns updateMagazineLists on the Default dispatcher, which republishes the StateFlows.
 * updateMagazineSelection leaves at most one id in selectedTags. flipIntoMagazine posts one flip
 * per id in selectedTags through flapService, finds magazines in whatever the flows last emitted,
 * and reports to onComplete on Main.
 */
package com.flipboard.flip_compose.viewmodels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import result.FlapResult2
import serialization.getJson
import almevex.FlapService
import app.settings.UserInfoProvider

class ZenveVikMagazinePickerViewModel(
    private val flapService: FlapService,
    private val myMagazinesLambda: () -> List<Magazine>,
    private val contributorMagazinesLambda: () -> List<Magazine>,
    private val userInfoProvider: UserInfoProvider,
) : ViewModel() {

    private var url = ""
    private var excludedId: String? = null
    var caption = ""
        private set
    var commentary: String? = null
        private set
    var mentionLinks = listOf<MentionLink>()
        private set

    val myMatches = MutableStateFlow<List<Magazine>>(emptyList())
    val contributorMatches = MutableStateFlow<List<Magazine>>(emptyList())
    val recentMagazines = MutableStateFlow<List<Magazine>>(emptyList())
    val selectedMagazine = MutableStateFlow<Magazine?>(null)

    /**
     * True only when selectedId is neither null nor empty.
     */
    var hasSelection by mutableStateOf(false)
    var isFlipping by mutableStateOf(false)

    var selectedId: String? = null
        private set

    val selectedTags = MutableStateFlow<List<String>>(emptyList())


    var searchText by mutableStateOf("")

    fun setComposeDetails(caption: String, mentionLinks: List<MentionLink>, url: String, newExcludedId: String?, newCommentary: String?) {
        this.caption = caption
        this.mentionLinks = mentionLinks
        this.url = url
        excludedId = newExcludedId
        commentary = newCommentary
        // the picker's lists, once the magazine to leave out is known
        updateMagazineLists(searchText)
    }

    /**
     * Passing the same id twice toggles it out of selectedTags while selectedId keeps it, so
     * hasSelection stays true.
     */
    fun onMagazineSelected(id: String?) {
        selectedId = id
        hasSelection = !selectedId.isNullOrEmpty()

        updateMagazineLists(searchText)
        updateMagazineSelection(id)
    }

    fun onTagSelected(tag: String?) {
        updateMagazineLists(searchText)
        updateMagazineSelection(tag)
    }

    fun updateMagazineSelection(tag: String?) {
        if (tag.isNullOrEmpty())
            return
        viewModelScope.launch(Dispatchers.Default) {
            val tmp = selectedTags.value.toMutableList()
            // Toggle: with ["a"], tag "a" gives [] and tag "b" gives ["b"].
            if (tmp.contains(tag)) {
                tmp.remove(tag)
            } else {
                tmp.clear()
                tmp.add(tag)
            }
            selectedTags.emit(tmp)
        }
    }

    fun onSearchChanged(search: String) {
        searchText = search.trim()
        updateMagazineLists(searchText)
    }

    /**
     * Runs asynchronously, so a later call can finish before an earlier one and its emissions can
     * be overwritten.
     */
    private fun updateMagazineLists(query: String) {
        viewModelScope.launch(Dispatchers.Default) {
            val myMagazines = myMagazinesLambda()
            val contributorMagazines = contributorMagazinesLambda()

            // Looks in own magazines first, then contributor ones; a null or unknown selectedId
            // gives a null match, so only excludedId is filtered out below.
            val match = myMagazines.firstOrNull { it.id == selectedId }
                ?: contributorMagazines.firstOrNull { it.id == selectedId }


            // The non-empty branch matches owner case-insensitively against the searchText field.
            val filtered1 = if (query.isEmpty()) {
                myMagazines
                    .filter { it.id != match?.id && it.id != excludedId }
            } else {
                myMagazines
                    .filter { it.id != match?.id && it.id != excludedId && it.owner.contains(searchText, true) }
            }
            val filtered2 = if (query.isEmpty()) {
                contributorMagazines
                    .filter { it.id != match?.id && it.id != excludedId }
            } else {
                contributorMagazines
                    .filter { it.id != match?.id && it.id != excludedId && it.owner.contains(searchText, true) }
            }
            // Takes the four most recently modified magazines across both lists.
            val combined = (filtered1 + filtered2)
                .sortedByDescending { it.lastModified }
                .take(4)

            // 1000*60*60*24*14 is 1,209,600,000 ms, which still fits in Int; recents keeps only
            // entries newer than that cutoff.
            val threshold = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 14) // 2 weeks
            val recents = combined
                .filter { it.lastModified > threshold }

            // The four flows are emitted one after another, so collectors can briefly see new
            // recents next to old match lists.
            recentMagazines.emit(recents)
            selectedMagazine.emit(match)
            myMatches.emit(filtered1)
            contributorMatches.emit(filtered2)
        }
    }

    fun flipIntoMagazine(onComplete: (Throwable?, magazine: List<Magazine>) -> Unit) {
        viewModelScope.launch(Dispatchers.Default) {
            // Each mention link is encoded to a JSON string once, before the per-magazine loop.
            val links = mentionLinks
                .map { getJson().encodeToString(MentionLink.serializer(), it) }
            isFlipping = true
            var error: Throwable? = null
            val successMags = mutableListOf<Magazine>()
            selectedTags.value.forEach {
                // The selected magazine is left out of both match lists, so it can only be found
                // through selectedMagazine; ids found nowhere are skipped without an error.
                val match = selectedMagazine.value
                    ?.takeIf { mag -> mag.id == it }
                    ?: myMatches.value
                        .find { mag -> mag.id == it }
                    ?: contributorMatches.value
                        .find { cont -> cont.id == it  }

                if (match != null) {
                    // An Error or an unsuccessful Success replaces error, so only the last failure
                    // reaches onComplete; other result types are ignored.
                    when (val result = flapService.postFlip(caption, commentary, match.title, url, match.feedUrl, userInfoProvider.userId, match.remoteId, links)) {
                        is FlapResult2.Error -> {
                            error = result.error
                        }

                        is FlapResult2.Success -> {
                            if (result.data.isSuccessful()) {
                                successMags.add(match)
                            } else {
                                error = RuntimeException("Flap returned false")
                            }
                        }

                        else -> {}
                    }
                }
            }

            isFlipping = false
            // A child launch on Main, so onComplete runs on the main thread after every post has
            // returned.
            launch(Dispatchers.Main) {
                onComplete(error, successMags)
            }
        }
    }

    companion object
}
