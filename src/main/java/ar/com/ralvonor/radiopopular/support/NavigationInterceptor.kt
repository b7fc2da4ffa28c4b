/*
 * Single check deciding whether navigating to an integer destination is allowed.
 */
package ar.com.ralvonor.radiopopular.support

interface NavigationInterceptor {

    fun canNavigateTo(destination: Int): Boolean
}
