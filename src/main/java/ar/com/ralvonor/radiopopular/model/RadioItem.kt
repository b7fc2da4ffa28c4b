/*
 * Describes one station entry: display data, stream and tracking fields, plus mutable playback
 * flags that the generated equals and hashCode also compare.
 */
package ar.com.ralvonor.radiopopular.model

data class RadioItem(
    val title: String,
    val desc: String,
    val url: String,
    val img: String,
    var urlHome: String,
    val urlParam: String,
    val playEventTracking: String,
    val stopEventTracking: String,
    var buffering: Boolean,
    var playing: Boolean
) {
    /**
     * Only title, desc, url and img must be non-empty; the remaining fields are not checked.
     */
    fun isValid(): Boolean {
        return (isValidString(title) && isValidString(desc))
                && isValidString(url) && isValidString(img)
    }

    private fun isValidString(string: String?) = string != null && string.isNotEmpty()
}
