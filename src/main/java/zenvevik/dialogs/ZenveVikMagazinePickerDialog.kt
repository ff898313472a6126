/*
 * Shows the magazine list from four view-model flows in a fixed section order, with a Done button
 * that flips the post. Each row reads the selected tags to set its checkbox, and the row and its
 * checkbox toggle through the same selection action. The composing dialog's view model is looked
 * up through the parent fragment, so this dialog must be shown as that dialog's child. After a
 * flip it reports the outcome there and dismisses itself.
 */
package zenvevik.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import com.flipboard.data.models.Magazine
import com.flipboard.flip_compose.viewmodels.ZenveVikMagazinePickerViewModel
import com.flipboard.flip_compose.viewmodels.ZenveVikViewModel
import app.R

/**
 * Picks the magazines a composed post is flipped into: the selected magazine, the recent ones,
 * the user's own (with a "new magazine" row) and those the user contributes to. Flip posts into
 * every selected magazine and reports the result to the composing dialog's view model.
 */
class ZenveVikMagazinePickerDialog : ComposeDialogFragment() {
    /**
     * Scoped to this fragment. The composing dialog fills it through getMagazinePickerViewModelOf
     * right after showing the picker.
     */
    private val magazinePickerViewModel: ZenveVikMagazinePickerViewModel by viewModels()

    /** The composing dialog's view model (this dialog is shown as its child). */
    private val zenveVikViewModel: ZenveVikViewModel by viewModels(ownerProducer = { requireParentFragment() })

    /**
     * Exposes the fragment-scoped view model to the parent. The parent calls it only after running
     * the show transaction, once this fragment is attached.
     */
    fun getMagazinePickerViewModelOf(): ZenveVikMagazinePickerViewModel = magazinePickerViewModel

    override val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.background))
        ) {
            // Collecting all four flows here makes the list rebuild whenever any of them emits.
            val selected by magazinePickerViewModel.selectedMagazine.collectAsState()
            val recents by magazinePickerViewModel.recentMagazines.collectAsState()
            val mine by magazinePickerViewModel.myMatches.collectAsState()
            val contributed by magazinePickerViewModel.contributorMatches.collectAsState()
            // weight(1f) keeps the Done button below the list visible however long the list grows.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                MagazineList(selected, recents, mine, contributed)
            }
            Button(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                enabled = magazinePickerViewModel.hasSelection && !magazinePickerViewModel.isFlipping,
                onClick = ::flip
            ) {
                Text(text = stringResource(R.string.done))
            }
        }
    }

    /**
     * Sections are added in a fixed order. The selected, recent and contributor sections appear
     * only when they have content. For example, with no selection, no recents and no
     * contributions, the list is just the third header and the own-magazines item.
     */
    private fun LazyListScope.MagazineList(selected: Magazine?, recents: List<Magazine>, mine: List<Magazine>, contributed: List<Magazine>) {
        if (selected != null) {
            // Each header and row is a compiled-form class that asComposable turns into an item
            // body.
            item(content = FirstHeaderLabel(this@ZenveVikMagazinePickerDialog).asComposable())
            item(content = MagazineRowItem(this@ZenveVikMagazinePickerDialog, selected).asComposable())
        }
        if (recents.isNotEmpty()) {
            item(content = SecondHeaderLabel(this@ZenveVikMagazinePickerDialog).asComposable())
            item(content = MagazineColumnItem(recents, this@ZenveVikMagazinePickerDialog).asComposable())
        }
        // Always added, so the header shows even when mine is empty.
        item(content = ThirdHeaderLabel(this@ZenveVikMagazinePickerDialog).asComposable())
        // The "new magazine" row is offered while no search narrows the list.
        item(
            content = OptionalMagazineColumnItem(
                magazinePickerViewModel.searchText.isEmpty(), this@ZenveVikMagazinePickerDialog, mine
            ).asComposable()
        )
        if (contributed.isNotEmpty()) {
            item(content = FooterLabel(this@ZenveVikMagazinePickerDialog).asComposable())
            item(content = MagazineColumnItem(contributed, this@ZenveVikMagazinePickerDialog).asComposable())
        }
    }

    /**
     * Fixed 12sp text on 16sp lines, not taken from the typography styles, with 16dp side and 8dp
     * vertical padding.
     */
    @Composable
    fun showSectionHeader(title: String) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = colorResource(R.color.text_primary),
            style = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
        )
    }

    @Composable
    fun showMagazineItem(magazine: Magazine) {
        // Each row collects the tags itself, so a selection change recomposes the rows without the
        // list-building content reading the tags.
        val tags by magazinePickerViewModel.selectedTags.collectAsState()
        // Selection is by magazine id: a magazine is checked when its id is among the tags.
        val isSelected = magazine.id in tags
        // One action serves both the row click and the checkbox. It holds the isSelected value of
        // this composition.
        val onSelect = MagazineSelectionAction(isSelected, this, magazine)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onSelect)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = magazine.title.orEmpty(), modifier = Modifier.weight(1f), color = colorResource(R.color.text_primary))
            // The new checked value is ignored; the checkbox runs the same action as the row.
            Checkbox(checked = isSelected, onCheckedChange = { onSelect() })
        }
    }

    /** Opens the create-magazine flow; the new magazine is selected when it comes back. */
    @Composable
    fun showNewMagazineItem() {
        // Tapping the row only registers a callback on the composing dialog's view model. When
        // that view model reports a created magazine, the picker selects it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { zenveVikViewModel.registerCreatedCallback { magazinePickerViewModel.onMagazineSelected(it) } }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The prebuilt icon and title bodies are invoked directly inside the row.
            MagazinePickerLambdas.magazineIconLambda.asComposable()()
            Spacer(modifier = Modifier.width(8.dp))
            MagazinePickerLambdas.magazineTitleLambda.asComposable()()
        }
    }

    /**
     * The flip outcome reaches the composing dialog as the flipped magazines, false, and 0 for no
     * error or 1 for an error.
     */
    private fun flip() {
        magazinePickerViewModel.flipIntoMagazine { error, magazines ->
            zenveVikViewModel.onPostCompleted(magazines, false, if (error == null) 0 else 1)
            // Dismisses whether or not the flip failed. The state-loss variant lets the callback
            // run even after the state has been saved.
            dismissAllowingStateLoss()
        }
    }
}
