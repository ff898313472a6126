/*
 * Shows an intro row's text and author details, and opens the author's section when the author
 * name is tapped. The click listener is set once in init and reads the item stored by the latest
 * bind.
 */
package app.feed.holders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import flipboard.service.Section

import app.feed.SectionActions
import app.util.setTextOrHide

import app.R

class ItemIntroViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_intro_view, parent, false)) {

    private val introText: TextView = itemView.findViewById(R.id.intro_text)
    private val authorName: TextView = itemView.findViewById(R.id.intro_author_name)
    private val authorDescription: TextView = itemView.findViewById(R.id.intro_author_description)
    /**
     * Assigned in bind; a tap before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var introItem: IntroPackage

    init {
        authorName.setOnClickListener { tappedView ->
            onAuthorClick(tappedView)
        }
    }

    private fun onAuthorClick(view: View) {
        // A null section link makes the tap do nothing.
        introItem.sectionLink?.let {
            actionHandler.openSubsection(it)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val item = packageItem as IntroPackage
        introItem = item
        introText.text = item.title

        setTextOrHide(authorName, item.authorName)
        setTextOrHide(authorDescription, item.authorDescription)
    }
}
