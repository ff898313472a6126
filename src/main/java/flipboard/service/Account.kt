/*
 * Wraps one linked service's UserService together with a local row id and a modified flag. When
 * built from a DatabaseHandler, both are read from the current accounts row. Most getters read
 * straight through to the UserService, several under more than one name. The update methods write
 * into that same UserService and set metaData.modified, which UserManager.needsSave and
 * saveToDatabase use to choose the rows to rewrite. Identity is the "service:userid" key, and
 * equals also compares the JSON of both UserService objects.
 */
package flipboard.service

import flipboard.model.UserService
import json.JsonMapper

/**
 * A service account the user linked (flipboard, twitter, …): the server's [UserService]
 * descriptor plus the row id and local metadata kept in the accounts table.
 */
class Account(val user: UserManager?, val userService: UserService) {
    /**
     * -1 until the account is read from a row or given the row id that UserManager.saveAccount
     * gets from insertRow.
     */
    var id: Int = -1
    /**
     * Starts unmodified; UserManager.saveAccount may replace it with the stored account's
     * MetaData.
     */
    var metaData: MetaData = MetaData()

    /** The account stored in the current row of the accounts table. */
    constructor(user: UserManager?, row: DatabaseHandler) : this(
        user,
        JsonMapper.fromJson(row.getString("descriptor"), UserService::class.java) ?: UserService()
    ) {
        // The row's integer id, which UserManager later uses to update or delete exactly this
        // account's row.
        id = row.getInt("id")
        // A null parse result gives a fresh MetaData, so modified starts false.
        metaData = JsonMapper.fromJson(row.getString("metaData"), MetaData::class.java) ?: MetaData()
    }

    /**
     * Empty rather than null when the UserService has no service, so key never contains "null".
     * For example, service "twitter" with no userid gives the key "twitter:".
     */
    val service: String get() = userService.service.orEmpty()

    /** The user's id at the service. */
    val serviceId: String get() = userService.userid.orEmpty()

    /** What the profile edits and the crash reports send as the user's username: the screen name. */
    val userId: String? get() = username

    /** The user's name at the service (screen name). */
    val username: String? get() = userService.screenname

    /**
     * All of screenName, userid, userId and username read the same screenname field of the
     * UserService.
     */
    val screenName: String? get() = username

    val userid: String? get() = username

    /**
     * displayName below reads this same field.
     */
    val name: String? get() = userService.name

    val type: String? get() = userService.type

    val displayName: String? get() = name

    val email: String? get() = userService.email

    /** The service's cookies, as its web pages expect them. */
    fun getCookies(): List<flipboard.model.Cookie>? = userService.cookies

    /**
     * avatar, graphUrl, imageUrl and userImageUrl all return this same profileImageUrl.
     */
    val avatarUrl: String? get() = userService.profileImageUrl

    val avatar: String? get() = avatarUrl

    /** The avatar URL under the name the avatar picker uses. */
    val graphUrl: String? get() = avatarUrl

    val imageUrl: String? get() = avatarUrl

    val userImageUrl: String? get() = avatarUrl

    /**
     * Looks up the service's config on every read; nothing is cached here.
     */
    val icon: String? get() = FlipboardManager.instance.getConfigService(service).getIcon()

    /** The key accounts are stored under: "service:userid". */
    val key: String get() = "$service:$serviceId"

    /**
     * Returns the service user id, which is empty rather than null when unset.
     */
    fun serviceUserId(): String? = serviceId

    /** The profile as the server lists it (name, username, bio, avatar); edits to it mark the account modified. */
    fun getProfile(): UserService = userService

    /**
     * Writes through to the shared UserService, so getProfile and username see the change at once.
     * The modified flag makes the next save rewrite this account's row.
     */
    fun updateUsername(username: String?) {
        userService.screenname = username
        metaData.modified = true
    }

    fun updateName(name: String?) {
        userService.name = name
        metaData.modified = true
    }

    fun updateAvatarUrl(avatarUrl: String?) {
        userService.profileImageUrl = avatarUrl
        metaData.modified = true
    }

    /**
     * Two accounts with the same key but differing profile data are not equal.
     * UserManager.saveAccount relies on this to skip rewriting an unchanged, unmodified account.
     */
    override fun equals(other: Any?): Boolean =
        other is Account && other.key == key && JsonMapper.toJson(other.userService) == JsonMapper.toJson(userService)

    /**
     * Uses only the key, which equals already requires to match, so equal accounts hash alike.
     */
    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "Account[$key]"

    /** Local state of an account; [modified] marks it for saving. */
    class MetaData {
        @JvmField
        var modified: Boolean = false
    }
}
