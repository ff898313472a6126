/*
 * Builds the compose-and-flip dialog. The factory methods store the starting item and target
 * section in the arguments, and onCreate hands the item to the view model once. The Compose
 * content redraws whenever the view model's UI state or the mention suggestions change: the list
 * shows a preview section that depends on the state, and a bottom bar offers a web page, an image,
 * or Done. Done opens the magazine picker as a child fragment and pushes it a snapshot of the
 * caption, its mention links, the current address and the target section. A completed post
 * dismisses this dialog, and any dismissal tells the listener.
 */
package zenvevik.dialogs

import android.os.Bundle
import android.view.View
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import app.R
import app.compose.ZenveVikListener
import app.state.UiState
import coil.ImageLoader
import com.flipboard.flip_compose.viewmodels.ZenveVikMagazinePickerViewModel
import com.flipboard.flip_compose.viewmodels.ZenveVikViewModel
import com.flipboard.mentions.MentionsViewModel
import mentions.MentionItem

/**
 * The flip-compose dialog: the user writes a caption (with @mentions) for a page, a picked web
 * page or an uploaded photo, then picks the magazines it is flipped into
 * ([ZenveVikMagazinePickerDialog], shown as a child so it shares [zenveVikViewModel]).
 */
class ZenveVikDialog : ComposeDialogFragment() {
    /** Injected (DaggerAppComponent through [ZenveVikDialog_MembersInjector]). */
    lateinit var imageLoader: ImageLoader

    /**
     * Scoped to this fragment. The magazine picker, shown as a child, reaches the same instance
     * through its parent fragment.
     */
    val zenveVikViewModel: ZenveVikViewModel by viewModels()
    /**
     * Holds the caption text with its mentions and the suggestion list shown under the caption.
     */
    val mentionsViewModel: MentionsViewModel by viewModels()

    /** The caption field once created; the keyboard is shown against it. */
    private var toolbarView: View? = null
    /**
     * Set only by the factory methods, before the dialog is shown. onCreate registers it with the
     * view model, and onDismiss calls it.
     */
    private var listener: ZenveVikListener? = null

    /**
     * Stores the view for getToolbar until it is replaced.
     */
    fun setToolbar(view: View?) {
        toolbarView = view
    }

    fun getToolbar(): View? = toolbarView

    /**
     * Created in a property initializer, so it is registered during construction; the Activity
     * Result API needs registration before the fragment starts.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // A cancelled pick delivers null and leaves everything unchanged. The uri is stored
            // before the upload starts.
            zenveVikViewModel.selectedImageUri = uri
            // The completion callback is empty, so this dialog does nothing itself when the upload
            // finishes.
            zenveVikViewModel.handleImageUpload(requireContext(), uri, false) { }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before the arguments check, so an empty composer still reports to its
        // listener.
        listener?.let { zenveVikViewModel.registerZenveVikListener(it) }
        // Finishing a post dismisses the dialog. The state-loss variant lets this run even after
        // the fragment's state has been saved.
        zenveVikViewModel.registerPostCompletedCallback { dismissAllowingStateLoss() }
        // Without arguments, nothing is preselected.
        val args = arguments ?: return
        val url = args.getString(ARG_URL)
        // savedInstanceState is null only on first creation, so a recreated dialog does not select
        // the article again. The url is null for a dialog made by newInstance.
        if (savedInstanceState == null && url != null) {
            // Each header argument goes straight through. A missing string reads as null, and a
            // missing created-at reads as 0.
            zenveVikViewModel.existingArticleSelected(
                url = url,
                title = args.getString(ARG_TITLE),
                image = args.getString(ARG_IMAGE_URL),
                category = args.getString(ARG_AUTHOR_IMAGE_URL),
                publication = args.getString(ARG_SOURCE_NAME),
                excerpt = args.getString(ARG_ITEM_BODY),
                name = args.getString(ARG_AUTHOR_NAME),
                itemType = args.getString(ARG_ITEM_TYPE),
                itemText = args.getString(ARG_ITEM_BODY),
                previewUrl = args.getString(ARG_SOCIAL_ACTIVITY_ID),
                service = args.getString(ARG_SERVICE_ID),
                timestamp = args.getLong(ARG_CREATED_AT)
            )
        }
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether from the close button, a completed post or a cancel.
        listener?.onDismiss()
    }

    /**
     * Collecting both flows here makes the whole content recompose on any change to the UI state
     * or the suggestions.
     */
    override val dialogContent: @Composable () -> Unit = {
        val state by zenveVikViewModel.uiStateFlow.collectAsState()
        val suggestions by mentionsViewModel.suggestions.collectAsState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.background))
        ) {
            // The top row holds only the close button.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { dismiss() }) {
                    Icon(Icons.Outlined.Close, contentDescription = null, tint = colorResource(R.color.iconTint))
                }
            }
            // weight(1f) gives the list all the height the top row and the bottom bar leave free.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The content item built from the current state always comes first. The
                // suggestions and the preview section follow it.
                item(content = ContentItemLambda(this@ZenveVikDialog, state).asComposable())
                // While an @mention is typed, the matching people are listed under the caption.
                items(suggestions, key = ItemKeySelector) { suggestion ->
                    MentionItem(Modifier.fillMaxWidth(), suggestion, ItemSelectHandler(this@ZenveVikDialog))
                }
                // A spacer separates the suggestions from the preview section below.
                item(content = ZenveVikDialogLambdas.itemSpacerLambda.asComposable())
                // Every preview section gets this same clear action, which calls the view model's
                // reset.
                val clear: () -> Unit = { zenveVikViewModel.reset() }
                // state is a delegated property and cannot be smart-cast, so it is copied into
                // current for the branches that carry data. Idle adds no section.
                when (val current = state) {
                    UiState.Idle -> {}
                    // Object states pick a prebuilt section class. The data states below also pass
                    // their own value to the section.
                    UiState.Loading -> item(content = SectionLambda(this@ZenveVikDialog, clear).asComposable())
                    UiState.UploadingImage -> item(content = SectionLambdaB(this@ZenveVikDialog, clear).asComposable())
                    UiState.Error -> item(content = SectionLambdaC(this@ZenveVikDialog, clear).asComposable())
                    UiState.UploadFailed -> item(content = SectionLambdaD(this@ZenveVikDialog, clear).asComposable())
                    is UiState.FlipArticle -> item(content = ItemLambda(this@ZenveVikDialog, current, clear).asComposable())
                    is UiState.StatusPreview -> item(content = ItemLambdaAlt(this@ZenveVikDialog, current, clear).asComposable())
                    is UiState.ArticlePreview -> item { callItemRow { _, composer, _ -> composer.call { showExistingArticle(current, clear) } } }
                    is UiState.ImageUploaded -> item { callItemRow { _, composer, _ -> composer.call { showUploadedImage(current, clear) } } }
                }
            }
            // Bottom bar: the add buttons on the left and Done on the right.
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row {
                    // The URL picker is a child fragment, so it is removed together with this
                    // dialog.
                    IconButton(onClick = { ZenveVikUrlPickerDialog().show(childFragmentManager, "url_picker") }) {
                        Icon(Icons.Filled.Add, contentDescription = null, tint = colorResource(R.color.iconTint))
                    }
                    // Opens the system photo picker limited to images. The result arrives in
                    // pickImage.
                    IconButton(onClick = {
                        pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }) {
                        Icon(Icons.Filled.Add, contentDescription = null, tint = colorResource(R.color.iconTint))
                    }
                }
                // Done stays disabled while loading, uploading or posting, so the magazine picker
                // cannot be opened from here in the middle of an upload or a post.
                Button(
                    enabled = state !is UiState.Loading && state !is UiState.UploadingImage && !zenveVikViewModel.isPosting,
                    onClick = ::openMagazinePicker
                ) {
                    Text(text = stringResource(R.string.done))
                }
            }
        }
    }

    /** The shared row container every list section is drawn in. */
    @Composable
    fun callItemRow(content: Function3<RowScope, Composer, Int, Unit>) {
        // Rows fill the width with 16dp side padding. asComposable turns the compiled-form body
        // into the content lambda that Row accepts.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content.asComposable()
        )
    }

    private fun openMagazinePicker() {
        // Shown as a child, so the picker's parent-scoped view-model lookup finds this dialog and
        // shares its view model.
        ZenveVikMagazinePickerDialog().show(childFragmentManager, "magazine_picker")
        // show() only schedules the transaction. Running it now adds the picker, so the lookup by
        // tag finds it and its view model can be created.
        childFragmentManager.executePendingTransactions()
        // If the picker is still missing, nothing is sent to it.
        val picker = childFragmentManager.findFragmentByTag("magazine_picker") as? ZenveVikMagazinePickerDialog ?: return
        val pickerViewModel: ZenveVikMagazinePickerViewModel = picker.getMagazinePickerViewModelOf()
        // The caption is read when Done is tapped, so later edits do not reach the picker.
        val caption = mentionsViewModel.currentText
        // The target is newInstance's remote id, falling back to the header section id set by
        // newInstanceWithDefaults. Either may be null.
        pickerViewModel.setComposeDetails(
            caption.plainText,
            caption.mentionLinks,
            currentUrl(),
            arguments?.getString(ARG_REMOTE_ID) ?: arguments?.getString(ARG_SECTION_ID),
            zenveVikViewModel.text
        )
    }

    /** The address of what is flipped: the picked page, the given item or the uploaded image. */
    private fun currentUrl(): String = when (val state = zenveVikViewModel.uiStateFlow.value) {
        is UiState.FlipArticle -> state.link
        is UiState.ArticlePreview -> state.link
        is UiState.StatusPreview -> state.title
        is UiState.ImageUploaded -> state.imageUrl
        else -> null
    } ?: arguments?.getString(ARG_URL).orEmpty()

    /**
     * Argument keys. newInstance writes only the remote id; newInstanceWithDefaults writes all the
     * others.
     */
    companion object {
        private const val ARG_REMOTE_ID = "remoteId"
        private const val ARG_URL = "url"
        private const val ARG_IMAGE_URL = "header_image_url"
        private const val ARG_TITLE = "header_display_title"
        private const val ARG_AUTHOR_IMAGE_URL = "header_author_image_url"
        private const val ARG_AUTHOR_NAME = "header_author_display_name"
        private const val ARG_SOURCE_NAME = "header_source_name"
        private const val ARG_SECTION_ID = "header_section_id"
        private const val ARG_ITEM_TYPE = "header_item_type"
        private const val ARG_ITEM_BODY = "header_item_body"
        private const val ARG_SOCIAL_ACTIVITY_ID = "header_social_activity_id"
        private const val ARG_SERVICE_ID = "header_item_service_id"
        private const val ARG_CREATED_AT = "header_created_at"

        /** An empty composer for the section [remoteId] (its magazine is not offered as a target). */
        fun newInstance(remoteId: String?, listener: ZenveVikListener): ZenveVikDialog =
            ZenveVikDialog().apply {
                // The listener is kept in a field, not in the arguments.
                this.listener = listener
                // Only the remote id is stored, so onCreate finds no url and preselects nothing.
                arguments = Bundle().apply { putString(ARG_REMOTE_ID, remoteId) }
            }

        /** A composer that flips the item at [url], previewed from the given header fields. */
        @JvmStatic
        fun newInstanceWithDefaults(
            url: String,
            listener: ZenveVikListener,
            headerImageUrl: String? = null,
            headerDisplayTitle: String? = null,
            headerAuthorImageUrl: String? = null,
            headerAuthorDisplayName: String? = null,
            headerSourceName: String? = null,
            headerSectionId: String? = null,
            headerItemType: String? = null,
            headerItemBody: String? = null,
            headerSocialActivityId: String? = null,
            headerItemServiceId: String? = null,
            headerCreatedAt: Long = 0L
        ): ZenveVikDialog = ZenveVikDialog().apply {
            this.listener = listener
            // putString accepts null, so an absent header field reads back as null in onCreate.
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_IMAGE_URL, headerImageUrl)
                putString(ARG_TITLE, headerDisplayTitle)
                putString(ARG_AUTHOR_IMAGE_URL, headerAuthorImageUrl)
                putString(ARG_AUTHOR_NAME, headerAuthorDisplayName)
                putString(ARG_SOURCE_NAME, headerSourceName)
                putString(ARG_SECTION_ID, headerSectionId)
                putString(ARG_ITEM_TYPE, headerItemType)
                putString(ARG_ITEM_BODY, headerItemBody)
                putString(ARG_SOCIAL_ACTIVITY_ID, headerSocialActivityId)
                putString(ARG_SERVICE_ID, headerItemServiceId)
                // The default 0 is stored as well, so onCreate cannot tell it from a value that
                // was never set.
                putLong(ARG_CREATED_AT, headerCreatedAt)
            }
        }
    }
}
