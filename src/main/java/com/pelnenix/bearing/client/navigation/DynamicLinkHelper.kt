/*
 * Substitutes the current user's data into placeholder tokens in web URLs and opens the result, or
 * prompts for login when nobody is authenticated. decorateUrl first replaces the fixed keys, then
 * any <custom_field:name> tokens from the user's custom-field map. It returns null if any present
 * token cannot be filled. navigateToUrl treats that null as an error and shows a toast instead of
 * navigating.
 */
@file:JvmName("DynamicLinkHelper")

package com.pelnenix.bearing.client.navigation

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.pelnenix.bearing.client.account.AuthenticationHelper
import com.pelnenix.bearing.client.model.User
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.navigation.access.NavigationHelper

/*
 * Helps generate the appropriate URLs for decorated links given their original url and
 * navigates to their URLs through a given context.
 */
private val customFieldsRegex = Regex("<custom_field:([\\w\\d]+)>")
private val keys = listOf(
    "<attendee_id>",
    "<first_name>",
    "<last_name>",
    "<email>"
)


/**
 * Decorates a link - swaps any pre-defined KEYS in the original url with the user's data.
 * If the decoration fails (for example, if the user does not have their first name populated
 * and the first name key is included in the original url), then return null.
 *
 * @param url   Original url to decorate
 * @return      Decorated url or null if the decoration failed
 */
fun decorateUrl(url: String): String? {
    if (!NavigationType.isWebUrl(url)) {
        return null
    }

    var decoratedUrl: String = url
    val currentUser = User.getInstance() ?: return null
    val userCustomFields = currentUser.customFieldsMap

    // Only keys present in the original URL are processed, and an empty or null value for any of
    // them aborts the whole decoration. For example, "?n=<first_name>" with first name "Ann Lee"
    // becomes "?n=Ann%20Lee".
    for (key in keys.asSequence().filter { url.contains(it) }) {

        when(key) {
            "<attendee_id>"   -> currentUser.invitationExtRef
            "<first_name>"    -> currentUser.firstName
            "<last_name>"     -> currentUser.lastName
            "<email>"         -> currentUser.registrationEmail
            else -> null
        }?.takeIf { it.isNotEmpty() }?.let { replaceValue ->
            // Url encode the replace value and substitute it into the decoratedUrl
            decoratedUrl = decoratedUrl.replace(key, Uri.encode(replaceValue))
        } ?: run {
            // Return null if the user is missing this field
            return null
        }
    }


    // Find all regex matches for this url and substitute them in
    // If something goes wrong - return null
    val keyMatches = customFieldsRegex.findAll(decoratedUrl)
    // Matches are found on the already-decorated URL. The user must have a non-empty custom-field
    // map containing every referenced name, or null is returned. Each match's full text is
    // replaced by the encoded value of its captured name.
    for (keyMatch in keyMatches) {
        userCustomFields?.let { customFields ->
            if (customFields.isEmpty()) return null
            customFields[keyMatch.groupValues[1]]?.let { replaceValue ->
                decoratedUrl = decoratedUrl.replace(keyMatch.value, Uri.encode(replaceValue), false) ?: return null
            } ?: return null
        } ?: return null
    }
    return decoratedUrl
}

/**
 * Decorate and navigate to the URL given a context, or show the login dialog if the user
 * isn't authenticated.
 */
fun navigateToUrl(context: Context, url: String) {
    if (TextUtils.isEmpty(url)) return

    val accessHandler = AccessHandler.get(context)
    val host = accessHandler?.activity

    when {
        !AuthenticationHelper.isAuthenticated() -> {
            val alertDialogBuilder = accessHandler?.getLoginDialog("nx://home")
            host?.supportFragmentManager?.let {
                alertDialogBuilder?.build()?.show(it, "alertDialog")
            }
        }

        else -> {
            // A failed decoration becomes an empty string here, so any null from decorateUrl leads
            // to the error toast.
            val decoratedUrl = decorateUrl(url).orEmpty()
            if (decoratedUrl.isEmpty()) {
                AccessHandler.showGenericErrorToast()
            } else {
                host?.let {
                    NavigationHelper.navigateToUrl(it, decoratedUrl)
                }
            }
        }
    }
}
