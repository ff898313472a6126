/*
 * Lists what a pager needs for each page: item id, page id, count and title.
 */
package app.pager;

public interface PagerDataSource {
    long getItemId(int index);

    int getPageId(int index);

    int getCount();

    CharSequence getPageTitle(int position);
}
