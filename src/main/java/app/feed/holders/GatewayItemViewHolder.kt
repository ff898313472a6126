/*
 * Binds a franchise row to the gateway tile layout. It loads the gateway item's image, shows the
 * franchise title as a header, and lays out the type label, title, description and author details
 * by the gateway item's feed type. Nothing is bound unless the gateway item is a SectionFeedItem.
 * When its feed type is null, only the image, click handler and header are set. Tile taps open the
 * gateway item as an article through the SectionActions handler.
 */
package app.feed.holders

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.flipboard.data.models.ValidImage

import kj.ImageLoader
import app.feed.SectionActions
import app.feed.item.ContentItem
import app.feed.item.SectionFeedItem
import app.feed.prefixWithHashmark
import app.util.StringFormatter
import app.util.setTextOrHide

import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

import app.R

class FranchiseSingleViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.gateway_item, parent, false)) {

    private val tileImage: FLMediaView = itemView.findViewById(R.id.gateway_item_media)
    private val typeIndicatorImage: ImageView = itemView.findViewById(R.id.gateway_item_icon)
    private val headerText: TextView = itemView.findViewById(R.id.gateway_item_leading_text)
    private val typeText: TextView = itemView.findViewById(R.id.gateway_item_type)
    private val titleText: TextView = itemView.findViewById(R.id.gateway_item_title)
    private val descriptionText: TextView = itemView.findViewById(R.id.gateway_item_description)
    private val authorDetailContainer: LinearLayout = itemView.findViewById(R.id.gateway_item_author_detail_container)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.gateway_item_author_avatar)
    private val authorByline: TextView = itemView.findViewById(R.id.gateway_item_author_text)

    /**
     * The view argument is unused; the article opens from the whole itemView with the "layout"
     * source.
     */
    private fun onItemClick(item: ContentItem<FeedItem>, view: View) {
        actionHandler.openArticle(item, itemView, "layout")
    }

    /**
     * With an image, shows the avatar and loads it with default request options; without one,
     * collapses it with GONE so it takes no space.
     */
    private fun bindAuthorAvatar(image: ValidImage?, context: Context) {
        if(image != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(context).withDefaults().load(image).into(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    /**
     * @param feedType One of [SectionFeedItem]'s types.
     */
    private fun setTileAspectRatio(feedType: String?) {
        // A null feed type leaves the earlier ratio in place. "topic" and "profile" get a square
        // tile and every other type a 4:5 one, so "bundle" gives "4:5".
        feedType?.let { type ->
            if(type == "topic" || type == "profile") {
                (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
            } else {
                (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Only bound to FranchiseSingleItem; any other PackageItem throws ClassCastException
        // here.
        val item = packageItem as FranchiseSingleItem
        val gatewayItem = item.gatewayItem
        // Any other gateway type leaves every view as inflation or the previous bind left it,
        // since nothing is reset first.
        if(gatewayItem is SectionFeedItem) {
            val contextObj = itemView.context
            // Unlike the avatar load, this request is built without withDefaults.
            ImageLoader.newRequestBuilder(contextObj).load(gatewayItem.image).into(tileImage)
            tileImage.setOnClickListener {
                onItemClick(gatewayItem, it)
            }
            setTextOrHide(headerText, item.franchiseTitle)

            // Read once here and shared by the bundle, magazine and default branches.
            val description = (gatewayItem.value as FeedItem).description
            val authorImage = gatewayItem.authorImage
            val feedType = gatewayItem.feedType
            setTileAspectRatio(feedType)
            if (feedType != null) {
                // Shown up front so the branches that keep the author row need not set it. Topic
                // and the default branch hide it again, and bundle and magazine hide it only when
                // there is no author display name.
                authorDetailContainer.visibility = View.VISIBLE
                when (feedType) {
                    "topic" -> {
                        // Nothing in this class makes typeIndicatorImage visible again, so a
                        // holder reused after this branch keeps the icon hidden.
                        typeIndicatorImage.visibility = View.GONE
                        authorDetailContainer.visibility = View.GONE
                        descriptionText.visibility = View.GONE
                        // Topic titles get a hashmark prefix and are set directly rather than
                        // through setTextOrHide.
                        titleText.text = gatewayItem.title.prefixWithHashmark()
                        setTextOrHide(typeText, contextObj.getString(R.string.topic))
                    }
                    "bundle" -> {
                        setTextOrHide(titleText, gatewayItem.title)
                        setTextOrHide(typeText, contextObj.getText(R.string.bundle_label))
                        setTextOrHide(descriptionText, description)
                        bindAuthorAvatar(authorImage, contextObj)
                        if(gatewayItem.authorDisplayName != null) {
                            setTextOrHide(authorByline, StringFormatter.format(itemView.context.getString(R.string.by), gatewayItem.authorDisplayName))
                        } else {
                            authorDetailContainer.visibility = View.GONE
                        }
                    }
                    "magazine" -> {
                        setTextOrHide(titleText, gatewayItem.title)
                        setTextOrHide(typeText, contextObj.getString(R.string.magazine_label))
                        setTextOrHide(descriptionText, description)
                        bindAuthorAvatar(authorImage, contextObj)
                        if(gatewayItem.authorDisplayName != null) {
                            setTextOrHide(authorByline, StringFormatter.format(itemView.context.getString(R.string.by), gatewayItem.authorDisplayName))
                        } else {
                            authorDetailContainer.visibility = View.GONE
                        }
                    }
                    "profile" -> {
                        typeIndicatorImage.visibility = View.GONE
                        descriptionText.visibility = View.GONE
                        setTextOrHide(titleText, gatewayItem.title)
                        setTextOrHide(typeText, contextObj.getText(R.string.profile))
                        bindAuthorAvatar(authorImage, contextObj)
                        // For profiles the byline slot holds the item's description, and the
                        // description view is hidden instead.
                        setTextOrHide(authorByline, (gatewayItem.value as FeedItem).description)
                    }
                    else -> {
                        typeIndicatorImage.visibility = View.GONE
                        authorDetailContainer.visibility = View.GONE
                        typeText.visibility = View.GONE
                        setTextOrHide(titleText, gatewayItem.title)
                        setTextOrHide(descriptionText, description)
                    }
                }
            }
        }
    }
}
