/*
 * Callbacks of OaidHelper.getOaid: the OAID, possibly null, or the failure.
 */
package deviceid

interface OaidListener {
    fun onSuccess(value: String?)

    fun onError(e: Exception?)
}
