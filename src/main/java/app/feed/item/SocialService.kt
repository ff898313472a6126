/*
 * Constant names are lower case, so name and valueOf use exactly those strings.
 */
package app.feed.item

enum class SocialService {
    facebook,
    factiva,
    fivehundredpx,
    flickr,
    flipboard,
    ft,
    googleplus,
    googlereader,
    instagram,
    instapaper,
    linkedin,
    nytimes,
    readitlater,
    readability,
    renren,
    soundcloud,
    tumblr,
    twitter,
    weibo,
    wsj,
    youtube,
    samsung,
    wechat,
    thanks
}
