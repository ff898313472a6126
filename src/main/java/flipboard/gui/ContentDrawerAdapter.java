/*
 * Feeds a list view with content drawer items, picking one of ten row layouts for each item and
 * binding it with the view-holder pattern. getItemViewType maps each item's type code to a view
 * type, so a recycled convertView comes from a row of the same kind. getView dispatches on the
 * same codes to inflate or reuse a row, fill it and wire clicks that open sections through
 * openSection. The items list, the optional section item and the last bound carousel pager are
 * shared state. Methods that change the list must run on the UI thread and call
 * notifyDataSetChanged afterwards.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.util.AndroidUtilsKt;
import app.util.DimensionUtils;
import app.util.StringFormatter;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.AutoScrollViewPager;
import flipboard.gui.section.item.ViewPagerTouchInterceptLayout;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.preference.FLPreferenceActivity;
import flipboard.service.Account;
import flipboard.service.UserManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;

import kj.ImageLoader;
import app.feed.Logger;

import app.R;

public class ContentDrawerAdapter extends BaseAdapter {

	/**
	 * Must stay above the largest value getItemViewType returns (9), because the list view sizes
	 * its recycling pools from it; a new view type needs this count raised.
	 */
	private static final int VIEW_TYPE_COUNT = 10;
	private static Logger log = Logger.getLogger("contentdrawer");

	public String guideName; // appended to the source name when a section is opened

	protected FlipboardActivity activity;
	/**
	 * Never null after construction. The constructor keeps the caller's list itself, so addItem,
	 * setItems and the section item methods change that same list.
	 */
	private List<ContentDrawerListItem> items;
	private LayoutInflater inflater;
	/**
	 * Read only by setItems; when true, a replacement list is cut down to folders that have a
	 * remote id.
	 */
	private boolean filterFolders;
	/**
	 * Final, so every carousel row has the same shape: either the bare pager or an intercept
	 * layout whose first child is the pager. getView relies on this when it unpacks a recycled
	 * row.
	 */
	private final boolean wrapCarousel;
	/**
	 * Pager of the most recently bound carousel row. It stays null until such a row is bound, and
	 * setItems resets it to null. With several carousel rows, the last one bound wins.
	 */
	public AutoScrollViewPager carouselView = null;
	/**
	 * The single SectionListItem added by addSectionItem, or null when absent. isEnabled compares
	 * against it by identity to make that row unclickable.
	 */
	private ContentDrawerListItem sectionItem;
	/**
	 * Package used in getView to resolve an item's icon name as a drawable resource.
	 */
	private final String packageName;

	/**
	 * One listener shared by the guide switcher header's title and button and the guide switch
	 * row's root, set up when each row is created or bound.
	 */
	private View.OnClickListener regionalEditionsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// opens the regional editions settings
			FLPreferenceActivity.startWithTarget(activity, FLPreferenceActivity.SettingsScreen.RegionalEditions);
		}
	};

	/**
	 * A null sections list is replaced by an empty list, so getCount and the position checks never
	 * see null.
	 */
	public ContentDrawerAdapter(FlipboardActivity activity, List<ContentDrawerListItem> sections, String guideName, boolean wrapCarousel) {
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = sections;
		if (sections == null) {
			this.items = new ArrayList<ContentDrawerListItem>();
		}
		FlipboardManager fm = FlipboardManager.getInstance();
		this.packageName = fm.getAppContext().getPackageName();
		this.guideName = guideName;
		this.wrapCarousel = wrapCarousel;
	}

	/**
	 * Throws unless called on the UI thread
	 */
	private static void checkUiThread() {
		// Compares threads rather than loopers, so a background thread that has its own looper
		// still fails the check.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new RuntimeException("Only the UI thread is allowed to do this");
		}
	}

	/**
	 * Returns a new list with only the ConfigFolder items whose remoteid is non-null, in input
	 * order. Every other item is dropped, and the input list is left unchanged.
	 */
	private static List<ContentDrawerListItem> filterFoldersWithRemoteId(List<ContentDrawerListItem> sections) {
		List<ContentDrawerListItem> allItems = new ArrayList<ContentDrawerListItem>(sections);
		List<ContentDrawerListItem> foldersWithRemoteId = new ArrayList<ContentDrawerListItem>();
		for (ContentDrawerListItem item : allItems) {
			if (item instanceof ConfigFolder) {
				if (((ConfigFolder) item).remoteid != null) {
					foldersWithRemoteId.add(item);
				}
			}
		}
		return foldersWithRemoteId;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns "" unless the brick shows its author and its section has an author display name.
	 * Otherwise it fills the byAuthorFormat string with that name.
	 */
	private String getBrickAuthorLine(ConfigBrick brick) {
		String author = "";
		if (brick.showAuthor) {
			if (brick.section != null &&
					brick.section.author != null &&
					brick.section.author.authorDisplayName != null) {
				author = StringFormatter.format(activity.getResources().getString(R.string.byAuthorFormat), brick.section.author.authorDisplayName);
			}
		}
		return author;
	}

	/**
	 * Unlike the brick version, a section without a brick shows its author by default. Only an
	 * attached brick with showAuthor false suppresses the author line.
	 */
	private String getSectionAuthorLine(ConfigSection item) {
		String author = "";
		if (item.brick == null || item.brick.showAuthor) {
			if (item.author != null && item.author.authorDisplayName != null) {
				author = StringFormatter.format(activity.getResources().getString(R.string.byAuthorFormat), item.author.authorDisplayName);
			}
		}
		return author;
	}

	/**
	 * Returns item.title, which may itself be null, unless an attached brick hides titles, in
	 * which case it returns "".
	 */
	private static String getSectionTitle(ConfigSection item) {
		String title = "";
		if ((item.brick == null || item.brick.showTitle)) {
			title = item.title;
		}
		return title;
	}

	/**
	 * Gives "" when the brick hides titles or has no section; otherwise it gives the section's
	 * title.
	 */
	private static String getBrickTitle(ConfigBrick brick) {
		String title = "";
		if (brick.showTitle) {
			if (brick.section != null) {
				title = brick.section.title;
			}
		}
		return title;
	}

	private void openSection(Context context, ConfigSection section) {
		// For example, guideName "news" gives the source "simple_content_guide_news", while a null
		// guideName gives "simple_content_guide".
		String navFrom = guideName != null ? "simple_content_guide_" + guideName : "simple_content_guide";
		SectionLauncher.fromContentDrawerItem(section).open(context, navFrom);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id. This agrees with hasStableIds returning false, since ids shift
		// whenever items are inserted or removed.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Out-of-range positions and an empty list fall back to view type 0, matching getView,
		// which returns convertView untouched in that case.
		if (position >= items.size() || items.isEmpty()) {
			return 0;
		}
		ContentDrawerListItem item = items.get(position);
		// Codes without a mapping, and code 4 items without a brick, keep view type 0. getView
		// renders all of them in its final generic-item branch.
		int itemViewType = 0;
		if (item.getItemType() == 2) {
			itemViewType = 1;
		} else if (item.getItemType() == 13) {
			itemViewType = 8;
		} else if (item.getItemType() == 1) {
			itemViewType = 2;
		} else if (item.getItemType() == 4) {
			// Code 4 items are cast to ConfigSection, and only those carrying a brick get view
			// type 3. This mirrors the condition on getView's brick branch.
			if (((ConfigSection) item).brick != null) {
				itemViewType = 3;
			}
		} else if (item.getItemType() == 10) {
			itemViewType = 4;
		} else if (item.getItemType() == 11) {
			itemViewType = 5;
		} else if (item.getItemType() == 12) {
			SearchResultHeader header = (SearchResultHeader) item;
			// Top headers and other search headers need separate view types because getView
			// inflates different layouts and holders for them. A shared type would hand a
			// SearchHeaderHolder row to the Top branch.
			itemViewType = header.type == SearchResultHeader.HeaderType.Top ? 6 : 7;
		} else if (item.getItemType() == 14) {
			itemViewType = 9;
		}
		return itemViewType;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public ContentDrawerListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returns false for out-of-range positions, the section item, code 1 headers and code 12
		// search headers. Every other row is clickable.
		if (position >= items.size() || items.isEmpty()) {
			return false;
		}
		ContentDrawerListItem item = items.get(position);
		if (item == sectionItem) {
			return false;
		}
		int itemType = item.getItemType();
		if (itemType == 1) {
			return false;
		}
		if (itemType == 12) {
			return false;
		}
		return true;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// For a position outside the list, the recycled view, which may be null, is returned as
		// is.
		if (position >= items.size() || items.isEmpty()) {
			return convertView;
		}

		View view;
		final ContentDrawerListItem item = items.get(position);
		if (item.getItemType() == 14) {
			AutoScrollViewPager carousel;
			if (convertView != null) {
				// When wrapCarousel is set, a recycled row is the intercept layout and the pager
				// is its first child. Otherwise the row is the pager itself.
				carousel = (AutoScrollViewPager) (wrapCarousel ? ((ViewGroup) convertView).getChildAt(0) : convertView);
				view = convertView;
			} else {
				carousel = new AutoScrollViewPager(activity);
				view = carousel;
				// The intercept layout becomes the carousel's parent and is returned as the row.
				if (wrapCarousel) {
					ViewPagerTouchInterceptLayout interceptLayout = new ViewPagerTouchInterceptLayout(activity);
					interceptLayout.addView(view);
					view = interceptLayout;
				}
				// The row fills the list's width and is a fixed 200dp tall, converted to pixels
				// for the current screen density.
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(200.0F, activity));
				view.setLayoutParams(param);
				// The top padding is applied only on phones and only when the row is first
				// created.
				if (FlipboardManager.getInstance().isPhone()) {
					view.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.carouselTopPadding), 0, 0);
				}
			}
			CarouselCard card = (CarouselCard) item;
			carousel.setCardSections(card.sections);
			carouselView = carousel;
		} else if (item.getItemType() == 11) {
			// A description row is reused as is; no per-item data is bound to it.
			if (convertView != null) {
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.contentDrawerDescriptionItem, parent, false);
			}
		} else if (item.getItemType() == 13) {
			GuideSwitcherHolder holder;
			if (convertView != null) {
				holder = (GuideSwitcherHolder) convertView.getTag();
				view = convertView;
			} else {
				holder = new GuideSwitcherHolder();
				view = inflater.inflate(R.layout.contentDrawerGuideSwitcherHeader, parent, false);
				holder.title = (FLTextView) view.findViewById(R.id.title);
				holder.switchButton = view.findViewById(R.id.guideSwitcherButton);
				// The click listeners do not depend on the item, so they are attached once, when
				// the row is inflated.
				holder.title.setOnClickListener(regionalEditionsClickListener);
				holder.switchButton.setOnClickListener(regionalEditionsClickListener);
				view.setTag(holder);
			}
			ContentDrawerListItemHeaderWithGuideSwitcher guideSwitcher = (ContentDrawerListItemHeaderWithGuideSwitcher) item;
			holder.title.setText(guideSwitcher.guideSwitcherItem.getTitle());
		} else if (item.getItemType() == 1) {
			HeaderHolder holder;
			if (convertView != null) {
				holder = (HeaderHolder) convertView.getTag();
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.contentDrawerHeader, parent, false);
				holder = new HeaderHolder();
				holder.title = (FLTextView) view.findViewById(R.id.headerTitle);
				view.setTag(holder);
			}
			ContentDrawerListItemHeader header = (ContentDrawerListItemHeader) item;
			holder.title.setVisibility(View.VISIBLE);
			// The account category is matched without regard to case against a string resource.
			// The header then shows the name of the current user's "flipboard" account, falling
			// back to its username when the name is empty.
			if (header.category != null && header.category.equalsIgnoreCase(activity.getResources().getString(R.string.accountCategory))) {
				UserManager user = FlipboardManager.getInstance().getCurrentUser();
				if (user.hasAccountForService("flipboard")) {
					Account account = user.findAccountByService("flipboard");

					String name = account.getName();
					if (TextUtils.isEmpty(name)) {
						name = account.getUsername();
					}

					String userTitle = name;
					holder.title.setText(userTitle);
				} else {
					// The title is hidden here and shown again when the row is bound next.
					holder.title.setVisibility(View.GONE);
				}
			} else {
				holder.title.setText(header.title);
			}
		} else if (item.getItemType() == 2) {
			ItemHolder holder;
			if (convertView != null) {
				holder = (ItemHolder) convertView.getTag();
				// The recycled icon is cleared before a new image request targets it.
				holder.icon.clear();
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.contentDrawerSectionItem, parent, false);
				holder = new ItemHolder();
				view.setTag(holder);
				holder.icon = (FLMediaView) view.findViewById(R.id.icon);
				holder.title = (FLTextView) view.findViewById(R.id.title);
				holder.description = (FLTextView) view.findViewById(R.id.description);
				holder.root = (ViewGroup) view.findViewById(R.id.itemRoot);
			}
			FLMediaView icon = holder.icon;
			icon.setVisibility(View.VISIBLE);
			log.d("o.getIcon %s", item.getIcon());
			ImageLoader.newRequestBuilder(inflater.getContext()).load(item.getIcon()).into(icon);
			// The icon size is set on every bind by changing the existing layout params in place.
			ViewGroup.LayoutParams lp = icon.getLayoutParams();
			lp.width = activity.getResources().getDimensionPixelSize(R.dimen.sectionItemIconSize);
			lp.height = activity.getResources().getDimensionPixelSize(R.dimen.sectionItemIconSize);

			holder.title.setText(item.getName());
			holder.description.setText(item.getDescription());

		} else if (item.getItemType() == 4 && ((ConfigSection) item).brick != null) {
			CarouselHolder holder;
			if (convertView != null) {
				holder = (CarouselHolder) convertView.getTag();
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.contentDrawerBrick, parent, false);
				holder = new CarouselHolder();
				view.setTag(holder);

				// All three columns of the brick layout use the same child ids, so each image,
				// title, author, video icon and text container is looked up inside its own column
				// view.
				View carouselView1 = view.findViewById(R.id.brickFirst);
				View carouselView2 = view.findViewById(R.id.brickSecond);
				View carouselView3 = view.findViewById(R.id.brickThird);

				holder.firstImage = (FLMediaView) carouselView1.findViewById(R.id.brickImage);
				holder.firstImage.setForeground(ContextCompat.getDrawable(inflater.getContext(), R.drawable.brickForeground));
				holder.secondImage = (FLMediaView) carouselView2.findViewById(R.id.brickImage);
				holder.secondImage.setForeground(ContextCompat.getDrawable(inflater.getContext(), R.drawable.brickForeground));
				holder.thirdImage = (FLMediaView) carouselView3.findViewById(R.id.brickImage);
				holder.thirdImage.setForeground(ContextCompat.getDrawable(inflater.getContext(), R.drawable.brickForeground));

				holder.firstTitle = (FLStaticTextView) carouselView1.findViewById(R.id.brickTitle);
				holder.secondTitle = (FLStaticTextView) carouselView2.findViewById(R.id.brickTitle);
				holder.thirdTitle = (FLStaticTextView) carouselView3.findViewById(R.id.brickTitle);

				holder.firstAuthor = (FLStaticTextView) carouselView1.findViewById(R.id.brickAuthor);
				holder.secondAuthor = (FLStaticTextView) carouselView2.findViewById(R.id.brickAuthor);
				holder.thirdAuthor = (FLStaticTextView) carouselView3.findViewById(R.id.brickAuthor);

				holder.firstVideoIcon = carouselView1.findViewById(R.id.brickVideoIcon);
				holder.secondVideoIcon = carouselView2.findViewById(R.id.brickVideoIcon);
				holder.thirdVideoIcon = carouselView3.findViewById(R.id.brickVideoIcon);
				holder.brickContainer = (LinearLayout) view.findViewById(R.id.brickContainer);
				holder.secondColumnView = carouselView2;
				holder.thirdColumnView = carouselView3;
				holder.subheadContainer = view.findViewById(R.id.subheadContainer);
				holder.subhead = (FLStaticTextView) view.findViewById(R.id.subhead);

				holder.firstTextContainer = carouselView1.findViewById(R.id.brickTextContainer);
				holder.secondTextContainer = carouselView2.findViewById(R.id.brickTextContainer);
				holder.thirdTextContainer = carouselView3.findViewById(R.id.brickTextContainer);
			}

			ConfigSection section = (ConfigSection) item;
			// The subhead text and its container are shown or hidden together, so an empty subhead
			// leaves no blank band.
			if (!TextUtils.isEmpty(section.subhead)) {
				holder.subhead.setText(section.subhead);
				holder.subhead.setVisibility(View.VISIBLE);
				holder.subheadContainer.setVisibility(View.VISIBLE);
			} else {
				holder.subheadContainer.setVisibility(View.GONE);
				holder.subhead.setVisibility(View.GONE);
			}
			FLMediaView image = holder.firstImage;
			image.clear();
			// The first image is cleared, then loaded cropped, with a placeholder shown until the
			// load completes.
			ImageLoader.newRequestBuilder(activity).load(section.brick.getImageURL()).crop().placeholder(R.drawable.brickPlaceholder).into(image);
			holder.firstAuthor.setText(getSectionAuthorLine(section));
			holder.firstTitle.setText(getSectionTitle(section));

			holder.firstVideoIcon.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);

			// The text block under an image stays visible only when the brick shows an author or a
			// title.
			boolean hasBrickContent = section.brick.showAuthor || section.brick.showTitle;
			holder.firstTextContainer.setVisibility(hasBrickContent ? View.VISIBLE : View.GONE);

			// Scales the brick to the list width minus the container's side padding, keeping its
			// aspect ratio. For example, a list 1080 wide with padding 20+20 gives 1040; a 520x300
			// brick has ratio 2 and becomes 1040x600. The step is skipped while the list has no
			// width yet or the brick width is 0, and the first image's click listener is then not
			// set either.
			if (parent.getWidth() > 0 && section.brick.width > 0) {
				RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams) image.getLayoutParams();
				float parentWidth = parent.getWidth() -
						(holder.brickContainer.getPaddingLeft() + holder.brickContainer.getPaddingRight());
				float brickWidth = section.brick.width;
				float brickHeight = section.brick.height;
				float ratio = parentWidth / brickWidth;
				brickWidth = Math.round(brickWidth * ratio);
				brickHeight = Math.round(brickHeight * ratio);
				if (layoutParams == null) {
					layoutParams = new RelativeLayout.LayoutParams((int) brickWidth,
							(int) brickHeight);
				} else {
					layoutParams.width = (int) brickWidth;
					layoutParams.height = (int) brickHeight;
				}
				image.setLayoutParams(layoutParams);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSection(activity, section);
					}
				});
			}

			// Runs after the full-width sizing above, so it halves that size. For example,
			// 1040x600 becomes 520x300 for both images.
			if (section.brick.isDualBrick()) {
				final DualBrick brick = (DualBrick) section.brick;
				if (brick.childBrick != null) {
					int imageWidth = holder.firstImage.getLayoutParams().width;
					int imageHeight = holder.firstImage.getLayoutParams().height;
					if (imageWidth > 0 && imageHeight > 0) {
						// Both images of a dual brick are shown at half size.
						holder.firstImage.getLayoutParams().width = imageWidth / 2;
						holder.firstImage.getLayoutParams().height = imageHeight / 2;

						log.d("dual brick padding %s", holder.secondImage.getPaddingLeft());
						holder.secondImage.getLayoutParams().width = imageWidth / 2;
						holder.secondImage.getLayoutParams().height = imageHeight / 2;
					}
					holder.secondImage.clear();
					ImageLoader.newRequestBuilder(activity).load(brick.childBrick.getImageURL()).crop().placeholder(R.drawable.brickPlaceholder).into(holder.secondImage);
					holder.secondColumnView.setVisibility(View.VISIBLE);
					holder.thirdColumnView.setVisibility(View.GONE);

					holder.secondAuthor.setText(getBrickAuthorLine(brick.childBrick));
					holder.secondTitle.setText(getBrickTitle(brick.childBrick));

					// The child brick's video icon follows its own section's videoIcon flag, not
					// that of the parent section.
					holder.secondVideoIcon.setVisibility(brick.childBrick.section.videoIcon ? View.VISIBLE : View.GONE);

					boolean hasContent = brick.childBrick.showAuthor || brick.childBrick.showTitle;
					holder.secondTextContainer.setVisibility(hasContent ? View.VISIBLE : View.GONE);
					holder.secondImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openSection(activity, brick.childBrick.section);
						}
					});
				} else {
					// A dual brick without a child shows only the first column; GONE lets that
					// column take the freed space.
					holder.secondColumnView.setVisibility(View.GONE);
					holder.thirdColumnView.setVisibility(View.GONE);
				}
			} else if (section.brick.isTripleBrick()) {
				// The row itself gets no click listener here, so sections open only through their
				// images.
				view.setOnClickListener(null);
				int imageWidth = holder.firstImage.getLayoutParams().width;
				int imageHeight = holder.firstImage.getLayoutParams().height;
				if (imageWidth > 0 && imageHeight > 0) {
					// All three images of a triple brick are shown at a third of the size.
					holder.firstImage.getLayoutParams().width = imageWidth / 3;
					// For example, 1040x600 becomes 346 wide and 200 minus tripleBrickHeightOffset
					// tall. The second and third images then copy the first one's size.
					holder.firstImage.getLayoutParams().height = (imageHeight / 3) - activity.getResources().getDimensionPixelSize(R.dimen.tripleBrickHeightOffset);
					holder.thirdImage.getLayoutParams().width = holder.secondImage.getLayoutParams().width = holder.firstImage.getLayoutParams().width;
					holder.thirdImage.getLayoutParams().height =
							holder.secondImage.getLayoutParams().height = holder.firstImage.getLayoutParams().height;
				}
				final TripleBrick brick = (TripleBrick) section.brick;
				if (brick.secondColumn != null && brick.thirdColumn != null) {
					holder.secondImage.clear();
					ImageLoader.newRequestBuilder(activity).load(brick.secondColumn.getImageURL()).crop().placeholder(R.drawable.brickPlaceholder).into(holder.secondImage);
					holder.thirdImage.clear();
					ImageLoader.newRequestBuilder(activity).load(brick.thirdColumn.getImageURL()).crop().placeholder(R.drawable.brickPlaceholder).into(holder.thirdImage);

					holder.secondImage.setVisibility(View.VISIBLE);
					holder.thirdImage.setVisibility(View.VISIBLE);
					holder.secondColumnView.setVisibility(View.VISIBLE);
					holder.thirdColumnView.setVisibility(View.VISIBLE);
					holder.secondAuthor.setText(getBrickAuthorLine(brick.secondColumn));
					holder.secondTitle.setText(getBrickTitle(brick.secondColumn));
					holder.secondVideoIcon.setVisibility(brick.secondColumn.section.videoIcon ? View.VISIBLE : View.GONE);
					holder.thirdAuthor.setText(getBrickAuthorLine(brick.thirdColumn));
					holder.thirdTitle.setText(getBrickTitle(brick.thirdColumn));
					holder.thirdVideoIcon.setVisibility(brick.thirdColumn.section.videoIcon ? View.VISIBLE : View.GONE);

					boolean hasSecondColumnContent = brick.secondColumn.showAuthor || brick.secondColumn.showTitle;
					holder.secondTextContainer.setVisibility(hasSecondColumnContent ? View.VISIBLE : View.GONE);

					boolean hasThirdColumnContent = brick.thirdColumn.showAuthor || brick.thirdColumn.showTitle;
					holder.thirdTextContainer.setVisibility(hasThirdColumnContent ? View.VISIBLE : View.GONE);

					holder.secondImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openSection(activity, brick.secondColumn.section);
						}
					});

					holder.thirdImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openSection(activity, brick.thirdColumn.section);
						}
					});
				} else if (brick.secondColumn != null) {
					holder.secondImage.clear();
					ImageLoader.newRequestBuilder(activity).load(brick.secondColumn.getImageURL()).crop().placeholder(R.drawable.brickPlaceholder).into(holder.secondImage);
					holder.secondImage.setVisibility(View.VISIBLE);
					holder.thirdImage.setVisibility(View.INVISIBLE);
					holder.secondColumnView.setVisibility(View.VISIBLE);
					holder.thirdColumnView.setVisibility(View.INVISIBLE);
					holder.secondAuthor.setText(getBrickAuthorLine(brick.secondColumn));
					holder.secondTitle.setText(getBrickTitle(brick.secondColumn));

					holder.secondVideoIcon.setVisibility(brick.secondColumn.section.videoIcon ? View.VISIBLE : View.GONE);
					boolean hasContent = brick.secondColumn.showAuthor || brick.secondColumn.showTitle;
					holder.secondTextContainer.setVisibility(hasContent ? View.VISIBLE : View.GONE);
					// With only the second column, the section is stored as the image tag and the
					// image opens it when clicked.
					holder.secondImage.setTag(brick.secondColumn.section);
					holder.secondImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openSection(activity, brick.secondColumn.section);
						}
					});
				} else {
					// With neither extra column, both images are cleared and hidden while still
					// keeping their space.
					holder.secondImage.clear();
					holder.thirdImage.clear();
					holder.secondImage.setVisibility(View.INVISIBLE);
					holder.thirdImage.setVisibility(View.INVISIBLE);
					holder.secondColumnView.setVisibility(View.INVISIBLE);
					holder.thirdColumnView.setVisibility(View.INVISIBLE);
				}
			} else {
				// A brick that is neither dual nor triple shows only the first column.
				holder.secondColumnView.setVisibility(View.GONE);
				holder.thirdColumnView.setVisibility(View.GONE);
			}
		} else if (item.getItemType() == 10) {
			log.d("item type guideswitch convertview %s - %s", convertView, convertView != null ?
					convertView.getTag() : null);

			ItemHolder holder;
			// A recycled guide switch row is reused only if its root has already been measured to
			// a non-zero width; otherwise a fresh row is inflated.
			if (convertView != null && ((ItemHolder) convertView.getTag()).root.getWidth() > 0) {
				holder = (ItemHolder) convertView.getTag();
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.contentDrawerGuideSwitcher, parent, false);
				holder = new ItemHolder();
				view.setTag(holder);
				holder.title = (FLTextView) view.findViewById(R.id.title);
				holder.description = (FLTextView) view.findViewById(R.id.description);
				holder.root = (ViewGroup) view.findViewById(R.id.guideSwitcherRoot);
			}
			holder.title.setText(item.getTitle());
			holder.description.setText(item.getDescription());
			holder.root.setOnClickListener(regionalEditionsClickListener);
			// Give the root layout params when it has not been measured yet
			log.d("parent %s and root %s", parent.getWidth(), holder.root.getWidth());
			if (parent.getWidth() > 0 && holder.root.getWidth() == 0) {
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.root.setLayoutParams(param);
				holder.root.requestLayout();
			}
		} else if (item.getItemType() == 12) {
			SearchResultHeader header = (SearchResultHeader) item;
			// Top headers show the title with the icon of the header's service. The icon is hidden
			// when that service or its icon is not found.
			if (header.type == SearchResultHeader.HeaderType.Top) {
				ServiceHeaderHolder holder;
				if (convertView != null) {
					holder = (ServiceHeaderHolder) convertView.getTag();
					view = convertView;
				} else {
					view = inflater.inflate(R.layout.contentDrawerServiceHeader, parent, false);
					holder = new ServiceHeaderHolder();
					holder.iconView = (FLMediaView) view.findViewById(R.id.serviceIcon);
					holder.titleText = (FLTextView) view.findViewById(R.id.headerTitle);
					view.setTag(holder);
				}

				holder.titleText.setText(header.title);
				ConfigService service = FlipboardManager.getInstance().getConfigService(header.service);
				if (service != null && service.getIcon() != null) {
					ImageLoader.newRequestBuilder(inflater.getContext()).load(service.getIcon()).into(holder.iconView);
					holder.iconView.setVisibility(View.VISIBLE);
				} else {
					holder.iconView.setVisibility(View.GONE);
				}
			} else {
				// any other search result header
				SearchHeaderHolder holder;
				if (convertView != null) {
					holder = (SearchHeaderHolder) convertView.getTag();
					view = convertView;
				} else {
					view = inflater.inflate(R.layout.contentDrawerHeader, parent, false);
					holder = new SearchHeaderHolder();
					holder.titleText = (FLTextView) view.findViewById(R.id.headerTitle);
					view.setTag(holder);
				}
				String title = header.title;
				// Strips a leading category prefix. For example, the title "Sports Football" with
				// categoryList "Sports" becomes "Football" after trimming.
				if (title.startsWith(header.categoryList)) {
					title = title.substring(header.categoryList.length()).trim();
				}
				holder.titleText.setText(title);
			}
		} else {
			ItemHolder holder;
			if (convertView != null) {
				holder = (ItemHolder) convertView.getTag();
				holder.icon.clear();
				view = convertView;
			} else {
				view = inflater.inflate(R.layout.contentDrawerItem, parent, false);
				holder = new ItemHolder();
				view.setTag(holder);
				holder.title = (FLTextView) view.findViewById(R.id.title);
				holder.subtitle = (FLTextView) view.findViewById(R.id.titleSuffix);
				holder.description = (FLTextView) view.findViewById(R.id.description);
				holder.verifiedBadge = (FLMediaView) view.findViewById(R.id.verifiedBadge);
				holder.icon = (FLMediaView) view.findViewById(R.id.icon);
				holder.unreadCount = (FLTextView) view.findViewById(R.id.unreadCount);
				holder.followButton = (FollowButton) view.findViewById(R.id.followButton);
				holder.clickTarget = view.findViewById(R.id.clickTarget);
				holder.root = (ViewGroup) view.findViewById(R.id.itemRoot);
			}
			final boolean isSection = item instanceof ConfigSection;
			if (isSection) {
				final ConfigSection section = (ConfigSection) item;
				// The follow button needs a Section. When the current user has none for this
				// remote id, one is built from the config section and registered as pending.
				Section section2 = FlipboardManager.getInstance().getCurrentUser().findSection(String.valueOf(section.remoteid));
				if (section2 == null) {
					section2 = new Section(section);
					FlipboardManager.getInstance().getCurrentUser().addPendingSection(section2);
				}
				holder.followButton.setVisibility(View.VISIBLE);
				holder.followButton.setFrom("simple_content_guide");
				holder.followButton.setSection(section2);
				holder.clickTarget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openSection(activity, section);
					}
				});
			} else {
				holder.followButton.setVisibility(View.GONE);
			}

			FLTextView title = holder.title;
			FLTextView description = holder.description;
			FLMediaView icon = holder.icon;

			if (title != null) {
				title.setText(item.getName());
				// The title color comes from a theme attribute, the disabled or the enabled text
				// color, depending on the item's state.
				title.setTextColor(AndroidUtilsKt.getThemeData(activity, item.isDisabled() ? R.attr.disabledText : R.attr.enabledText));
			}

			if (description != null) {
				// A null or empty description hides the view, so it leaves no blank line.
				if (item.getDescription() != null && !item.getDescription().isEmpty()) {
					description.setVisibility(View.VISIBLE);
					description.setText(item.getDescription());
				} else {
					description.setVisibility(View.GONE);
				}
			}

			if (icon != null && item.getIcon() != null) {
				icon.setVisibility(View.VISIBLE);
				// Icon resolution tries a drawable resource with the icon's name in this package
				// first; getIdentifier returns 0 when there is none. It then tries an http link,
				// round-cropped for "profile" feed sections. If neither works, the icon is hidden.
				int resId = activity.getResources().getIdentifier(item.getIcon(), "drawable", this.packageName);
				if (resId != 0) {
					icon.setBitmap(resId);
				} else if (item.getIcon() != null) {
					String link = item.getIcon();
					if (link.startsWith("http")) {
						ImageLoader.ImageRequestOptions requestBuilder = ImageLoader.newRequestBuilder(inflater.getContext());
						if (isSection) {
							ConfigSection section = (ConfigSection) item;
							if ("profile".equals(section.feedType)) {
								requestBuilder.circleCrop();
							}
						}

						requestBuilder.load(link).into(icon);
					} else {
						icon.clear();
						icon.setVisibility(View.GONE);
					}
				} else if (isSection) {
					ConfigSection section = (ConfigSection) item;
					// Look up the icon of the section's service by its remote id
					if (section.remoteid != null) {
						ConfigService service = FlipboardManager.getInstance().getConfigService(String.valueOf(section.remoteid));
						if (service != null) {
							ImageLoader.ImageRequestOptions requestBuilder = ImageLoader.newRequestBuilder(inflater.getContext());
							if ("profile".equals(section.feedType)) {
								requestBuilder.circleCrop();
							}
							requestBuilder.load(service.getIcon())
									.into(icon);
						}
					} else {
						icon.clear();
						icon.setVisibility(View.GONE);
					}
				}
				// Whatever source supplied the icon, it is sized to itemIconSize.
				ViewGroup.LayoutParams lp = icon.getLayoutParams();
				lp.width = activity.getResources().getDimensionPixelSize(R.dimen.itemIconSize);
				lp.height = activity.getResources().getDimensionPixelSize(R.dimen.itemIconSize);
			} else {
				icon.setVisibility(View.GONE);
			}

			FLTextView subtitle = holder.subtitle;
			if (subtitle != null) {
				String titleSuffix = item.getTitleSuffix();
				if (titleSuffix != null) {
					subtitle.setText(titleSuffix);
				} else {
					subtitle.setText(null);
				}
			}

			// The item's service id is passed through String.valueOf before the lookup, and the
			// result drives both the verified badge and the unread count.
			ConfigService service = FlipboardManager.getInstance().getConfigService(String.valueOf(item.getService()));
			FLMediaView verifiedBadge = holder.verifiedBadge;
			if (verifiedBadge != null) {
				// The badge loads the service's verified image only for verified items that name a
				// service.
				if (item.isVerified() && item.getService() != null) {
					ImageLoader.newRequestBuilder(inflater.getContext()).load(service.getVerifiedImageURLOrDefault()).into(verifiedBadge);
					verifiedBadge.setVisibility(View.VISIBLE);
				} else {
					verifiedBadge.setVisibility(View.GONE);
				}

			}
			FLTextView unreadView = holder.unreadCount;
			if (service.supportsUnreadCounts) {
				if (item.getUnreadCount() > 0) {
					// Counts of 1000 or more are capped in the text. For example, 42 shows "42"
					// and 1500 shows "999+"; 0 or less hides the view.
					unreadView.setText(item.getUnreadCount() >= 1000 ? "999+" : Integer.toString(item.getUnreadCount()));
					unreadView.setVisibility(View.VISIBLE);
				} else {
					unreadView.setVisibility(View.GONE);
				}
			} else {
				unreadView.setVisibility(View.GONE);
			}

			// Must stay after the icon binding above, because it overrides whatever visibility
			// that set.
			if (item.hideImageURL()) {
				icon.setVisibility(View.GONE);
			}
		}

		// Applies to every row type after binding. INVISIBLE keeps the row's height in the list
		// while hiding its content.
		if (item.isInvisible()) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}

		return view;
	}

	/**
	 * Appends to the end of the list and refreshes the list view; only the UI thread may call it.
	 */
	public void addItem(ContentDrawerListItem item) {
		checkUiThread();
		items.add(item);
		this.notifyDataSetChanged();
	}

	/**
	 * Adds the row of a signed-in account: its service's row showing the account's round icon and
	 * name, as the accounts list shows signed-in services.
	 */
	public void addItem(Account account) {
		// The config entry for the account's service is fetched and copy() is called on it. The
		// result gets the account's icon, round clipping and display name as description, then is
		// appended through addItem, which does the UI-thread check.
		ConfigService row = FlipboardManager.getInstance().getConfigService(account.getService()).copy();
		row.icon = String.valueOf(account.getIcon());
		row.clipRound = true;
		row.description = String.valueOf(account.getDisplayName());
		addItem(row);
	}

	/**
	 * Appends at most one section item to the end; further calls do nothing while one is present.
	 */
	public void addSectionItem() {
		checkUiThread();
		if (sectionItem == null) {
			sectionItem = new SectionListItem();
			sectionItem.setTitle(activity.getString(R.string.sectionItemTitle));
			items.add(sectionItem);
			notifyDataSetChanged();
		}
	}

	/**
	 * Does nothing when no section item is present; otherwise removes it and clears the field, so
	 * addSectionItem can add a new one.
	 */
	public void removeSectionItem() {
		checkUiThread();
		if (sectionItem != null) {
			items.remove(sectionItem);
			sectionItem = null;
			notifyDataSetChanged();
		}
	}

	/**
	 * A null list is ignored with a warning and the current items stay. Otherwise the contents are
	 * replaced inside the existing list object, and the carousel reference is dropped because its
	 * row no longer exists.
	 */
	public void setItems(List<ContentDrawerListItem> newItems) {
		checkUiThread();
		if (newItems != null) {
			if (this.filterFolders) {
				newItems = filterFoldersWithRemoteId(newItems);
			}

			items.clear();
			items.addAll(newItems);
			carouselView = null;
			notifyDataSetChanged();
		} else {
			Logger.MAIN.warn("Tried to setItems to a null list in content drawer, ignoring");
		}
	}

	/**
	 * Holders are stored in each inflated row's tag, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	static class HeaderHolder {
		FLTextView title;
	}

	static class ServiceHeaderHolder {
		FLMediaView iconView;
		FLTextView titleText;
	}

	/**
	 * Shared by three layouts: section item, guide switch and generic item. Fields a layout does
	 * not fill stay null, which is why the generic branch checks title, description, subtitle and
	 * verifiedBadge for null.
	 */
	static class ItemHolder {
		ViewGroup root;
		FLTextView title;
		FLTextView subtitle;
		FLTextView description;
		FLMediaView verifiedBadge;
		FLMediaView icon;
		FLTextView unreadCount;
		FollowButton followButton;
		View clickTarget;
	}

	/**
	 * Holds one set of views for each of the brick layout's three columns, plus the row-wide
	 * container and subhead.
	 */
	static class CarouselHolder {
		FLMediaView firstImage;
		FLMediaView secondImage;
		FLMediaView thirdImage;
		FLStaticTextView firstTitle;
		FLStaticTextView secondTitle;
		FLStaticTextView thirdTitle;
		FLStaticTextView firstAuthor;
		FLStaticTextView secondAuthor;
		FLStaticTextView thirdAuthor;
		View firstVideoIcon;
		View secondVideoIcon;
		View thirdVideoIcon;
		LinearLayout brickContainer;
		View secondColumnView;
		View thirdColumnView;
		FLStaticTextView subhead;
		View subheadContainer;
		View firstTextContainer;
		View secondTextContainer;
		View thirdTextContainer;
	}

	static class GuideSwitcherHolder {
		FLTextView title;
		View switchButton;
	}

	/**
	 * Used with the same layout as HeaderHolder, but under a separate view type so each branch
	 * gets back its own holder class.
	 */
	static class SearchHeaderHolder {
		FLTextView titleText;
	}
}
