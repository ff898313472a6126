/*
 * Shows a full-screen Compose dialog for entering a magazine's title, description and private
 * flag, with GalleNexViewModel holding all editable state. onCreate must run first: it gets the
 * view model and copies the fragment arguments into it. Those arguments are either prefilled
 * values from newInstance or an existing magazine's fields from newInstanceForSection.
 * dialogContent stacks TopBar, Content and BottomBar, and each reads and writes the view model
 * directly. The check button calls submit and then shows an error toast or dismisses, while
 * shouldConfirmDismiss asks before unsent text is discarded.
 */
package app.gallenex

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import app.feed.setTitleRes
import app.R.string as StringRes
import app.ui.button.flIconButtonPainter
import app.ui.button.flIconButtonVector
import app.R.color as AppColors
import ui.images.UserAvatar
import app.ui.typography.TypographyStyles.BodyStyles
import app.ui.typography.TypographyStyles.CaptionStyles
import app.ui.typography.TypographyStyles.TitleStyles
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.GalleNexViewModel
import flipboard.gui.board.GalleNexNavigator
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The listener given here is handed to the view model at the end of onCreate; it is nullable
 * because the no-argument constructor below passes null.
 */
class GalleNexDialog(private val activityResultListener: FlipboardActivity.ActivityResultListener?) : BaseDialogFragment() {

    /**
     * Assigned in onCreate; the composables and shouldConfirmDismiss read it, so touching it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: GalleNexViewModel

    /**
     * The middle column takes weight 1f, so the top and bottom bars keep their natural height and
     * the scrolling content gets whatever space is left between them.
     */
    override val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(AppColors.background)),
            horizontalAlignment = Alignment.CenterHorizontally,
        )
        {
            TopBar()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
            {
                Content()
            }
            BottomBar()
        }
    }

    @Composable
    private fun BottomBar() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        viewModel.setPrivate(!viewModel.isPrivate)
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(StringRes.private_magazine_label),
                    color = colorResource(AppColors.text_primary),
                    style = BodyStyles.bodyMedium
                )
                Switch(
                    checked = viewModel.isPrivate,
                    onCheckedChange = { viewModel.setPrivate(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colorResource(AppColors.accent),
                    ),
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Divider(
                modifier = Modifier
                    .fillMaxWidth(),
                thickness = 1.dp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = stringResource(StringRes.private_magazine_description),
                color = colorResource(AppColors.text_secondary),
                style = BodyStyles.captionRegular
            )
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    private fun Content() {
        val authorName = viewModel.authorDisplayName()
        val nameFocusRequester = remember { FocusRequester() }
        val descriptionFocusRequester = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
        ) {
            // Stable item keys keep each row's identity when the LazyColumn recomposes.
            item(key = "nameInput") {
                // The title is single-line with word capitalization; its text also drives
                // canSubmit in TopBar, so an empty title disables the check button.
                TextField(
                    value = viewModel.titleState,
                    onValueChange = {
                        viewModel.titleState = it
                    },
                    modifier = Modifier
                        .focusRequester(nameFocusRequester)
                        .onKeyEvent {
                            // Enter moves on to the description field
                            if (it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // Returning true marks the Enter event consumed; the keyboard
                                // action below covers the soft keyboard's Next button and moves
                                // focus the same way.
                                descriptionFocusRequester.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = TitleStyles.titleLarge,
                    placeholder = { Text(stringResource(StringRes.magazine_title_hint)) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        autoCorrect = false,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { descriptionFocusRequester.requestFocus() }),
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(AppColors.input_text),
                        backgroundColor = MaterialTheme.colors.surface,
                        focusedIndicatorColor = MaterialTheme.colors.surface,
                        unfocusedIndicatorColor = MaterialTheme.colors.surface,
                    ),
                )
            }
            item(key = "descriptionInput") {
                // The description wraps over up to 20 visible lines; Done and Enter both hide the
                // keyboard, and the safe calls cover a null keyboard controller.
                TextField(
                    value = viewModel.descriptionState,
                    onValueChange = {
                        viewModel.descriptionState = it
                    },
                    modifier = Modifier
                        .focusRequester(descriptionFocusRequester)
                        .onKeyEvent {
                            // Enter hides the soft keyboard
                            if (it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                keyboardController?.hide()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = BodyStyles.bodySmall,
                    placeholder = { Text(stringResource(StringRes.magazine_description_hint)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { keyboardController?.hide() }),
                    singleLine = false,
                    maxLines = 20,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(AppColors.input_text),
                        backgroundColor = MaterialTheme.colors.surface,
                        focusedIndicatorColor = MaterialTheme.colors.surface,
                        unfocusedIndicatorColor = MaterialTheme.colors.surface,
                    ),
                )
            }
            item(key = "userAvatar") {
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // The avatar is given authorDisplayName(false), a separate call from the
                    // default one that fills authorName for the by-line.
                    UserAvatar(32.dp, viewModel.authorDisplayName(false), viewModel.authorAvatarUrl)
                }
            }
            item(key = "byLine") {
                Spacer(
                    modifier = Modifier
                        .height(16.dp),
                )
                Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                    // The name is found inside the formatted string so that only that substring
                    // gets the primary color while the rest keeps the Text's secondary color. For
                    // example, if the name has 4 characters and starts at index 11, the span
                    // covers 11 until 15.
                    val rawText = stringResource(StringRes.created_by_format, authorName)
                    val startIndex = rawText.indexOf(authorName)
                    val endIndex = startIndex + authorName.length
                    val highlightedText = AnnotatedString(
                        text = rawText,
                        spanStyles = listOf(
                            AnnotatedString.Range(
                                item = SpanStyle(
                                    color = colorResource(AppColors.text_primary)
                                ),
                                start = startIndex,
                                end = endIndex
                            )
                        )
                    )
                    Text(
                        text = highlightedText,
                        color = colorResource(AppColors.text_secondary),
                        style = CaptionStyles.captionBold,
                    )
                }
            }
        }
        // Keyed on Unit, so it runs once when Content enters composition and puts focus in the
        // title field; later recompositions do not repeat it.
        LaunchedEffect(Unit) {
            nameFocusRequester.requestFocus()
        }
    }

    @Composable
    private fun TopBar() {
        val context = LocalContext.current
        // Only the length is checked, so a title made only of spaces still counts as non-empty and
        // enables submit.
        val canSubmit = viewModel.titleState.text.isNotEmpty()
        val isBusy = viewModel.isLoading
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            flIconButtonVector(
                Icons.Outlined.Close,
                { dialog?.onBackPressed() },
                enabled = !isBusy,
                tint = colorResource(AppColors.text_primary),
            )
            flIconButtonVector(
                Icons.Filled.Check,
                {
                    // The callback gets an error or a magazine. An error shows a long toast and
                    // leaves the dialog open, a non-null magazine dismisses it, and if both are
                    // null nothing happens.
                    viewModel.submit { response: Magazine?, error: Throwable? ->
                        if (error != null) {
                            Toast.makeText(context, StringRes.create_magazine_error, Toast.LENGTH_LONG).show()
                        } else if (response != null) {
                            dismiss()
                        }
                    }
                },
                enabled = canSubmit && !isBusy,
                tint = colorResource(AppColors.text_primary),
            )
        }
    }

    /**
     * Shows a discard confirmation when either field holds text and returns true to report that it
     * did; with both fields empty it shows nothing and returns false. Discard dismisses this
     * fragment, and cancel only closes the alert, so the dialog keeps its text.
     */
    override fun shouldConfirmDismiss(): Boolean {
        if (viewModel.titleState.text.isNotEmpty() || viewModel.descriptionState.text.isNotEmpty()) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitleRes(StringRes.discard_changes_title)
                .setMessage(StringRes.discard_changes_message)
                .setPositiveButton(StringRes.discard_button) { di, i ->
                    onDiscardConfirmed(
                        di, i
                    )
                }
                .setNegativeButton(StringRes.cancel_button) { di, i ->
                    onDiscardCancelled(
                        di, i
                    )
                }
                .show()
            return true
        } else {
            return false
        }
    }

    private fun onDiscardConfirmed(dialog: DialogInterface, which: Int) {
        // dismiss closes this fragment, not only the alert passed in as dialog.
        this.dismiss()
    }

    private fun onDiscardCancelled(dialog: DialogInterface, which: Int) {
    }

    /**
     * The framework recreates fragments through a no-argument constructor; this one passes a null
     * listener, and in that case onCreate leaves viewModel.resultListener as it was.
     */
    constructor() : this(null)

    /**
     * The steps run in a fixed order, and later ones overwrite earlier ones. The prefill title and
     * visibility are applied first, then, if magazine_id is present, the stored magazine's title,
     * description and visibility replace them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment's ViewModelStore.
        viewModel = ViewModelProvider(this)[GalleNexViewModel::class.java]

        arguments?.let { args ->
            viewModel.magazineTitle = args.getString("extra_nav_from")
            (args.getString("extra_prefill_title", "")).let {
                viewModel.titleState = TextFieldValue(
                    text = it,
                    selection = TextRange(it.length),
                )
            }
            // Only an exact match with the private key makes the magazine private; a missing key
            // falls back to the public key and so to setPrivate(false).
            viewModel.setPrivate((args.getString("extra_prefill_magazine_visibility", MagazineVisibility.publicMagazine.key)) == MagazineVisibility.privateMagazine.key)
            // Only newInstanceForSection writes this key. The magazine is looked up among the
            // current user's magazines; if none matches, title and description become empty and
            // the magazine is marked private, because the negated check is true for null.
            args.getString("magazine_id")?.let { magazineRemoteId ->
                val magazine = FlipboardManager.instance.currentUser.findMagazineByRemoteId(magazineRemoteId)
                viewModel.magazine = magazine
                (magazine?.title ?: "").let {
                    viewModel.titleState = TextFieldValue(
                        text = it,
                        selection = TextRange(it.length),
                    )
                }
                (magazine?.description ?: "").let {
                    viewModel.descriptionState = TextFieldValue(
                        text = it,
                        selection = TextRange(it.length),
                    )
                }
                // Private is the inverse of isMagazineVisible: a visible magazine gives
                // setPrivate(false), and a hidden one gives setPrivate(true).
                viewModel.setPrivate(!(magazine != null && magazine.isMagazineVisible))
            }
            args.getString("section_id")?.let { sectionRemoteId ->
                viewModel.magazineDescription = sectionRemoteId
                viewModel.section =
                    FlipboardManager.instance.currentUser.findSection(sectionRemoteId)
            }
            args.getSerializable("nav_method")?.let {
                // The cast expects the MethodEventData that newInstanceForSection stores under
                // nav_method; a value of any other type would throw ClassCastException.
                viewModel.methodEventData = it as UsageEvent.MethodEventData
            }
            // Absent keys fall back: add_to_home reads as false, request_code as 0, and the string
            // keys as null.
            viewModel.addToHome = args.getBoolean("add_to_home", false)
            viewModel.coverImageUrl = args.getString("rootTopicId")
            viewModel.draftDescription = args.getString("title")
            viewModel.requestCode = arguments?.getInt("request_code") ?: 0
            // Runs each time onCreate sees non-null arguments, using the values just copied into
            // the view model.
            GalleNexNavigator.submitCreateTapEvent(
                viewModel.coverImageUrl,
                viewModel.magazineDescription,
                viewModel.magazineTitle,
            )
        }

        // A null listener leaves whatever resultListener the view model already holds.
        activityResultListener?.let { viewModel.resultListener = it }
    }

    companion object {
        /**
         * Nullable strings such as rootTopicId are stored even when null. prefillTitle and
         * prefillMagazineVisibility are stored only when non-null, so onCreate then falls back to
         * an empty title and public visibility.
         */
        fun newInstance(
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            boardTitle: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            prefillMagazineVisibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            activityResultListener: FlipboardActivity.ActivityResultListener? = null
        ): GalleNexDialog {
            val fragment = GalleNexDialog(activityResultListener)
            val args = Bundle()
            args.putBoolean("add_to_home", addToHome)
            args.putString("extra_nav_from", navFrom)
            args.putInt("request_code", requestCode)
            args.putString("rootTopicId", rootTopicId)
            args.putString("title", boardTitle)
            args.putString("section_id", sectionId)
            if (prefillTitle != null) {
                args.putString("extra_prefill_title", prefillTitle)
            }
            if (prefillMagazineVisibility != null) {
                args.putString("extra_prefill_magazine_visibility", prefillMagazineVisibility.key)
            }
            fragment.arguments = args
            return fragment
        }

        /**
         * Sets magazine_id, which makes onCreate load that magazine's title, description and
         * visibility. It omits add_to_home and request_code, so they read as false and 0.
         */
        fun newInstanceForSection(
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            activityResultListener: FlipboardActivity.ActivityResultListener? = null
        ): GalleNexDialog {
            val fragment = GalleNexDialog(activityResultListener)
            val args = Bundle()
            args.putString("extra_nav_from", navFrom)
            args.putString("section_id", section.remoteId)
            args.putString("magazine_id", magazine.remoteid)
            args.putSerializable("nav_method", navMethod)
            fragment.arguments = args
            return fragment
        }
    }
}
