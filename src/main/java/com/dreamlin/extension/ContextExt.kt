/*
 * Starts the given activity class from a context, passing the bundle as intent extras.
 */
package com.dreamlin.extension

import android.content.Context
import android.content.Intent
import android.os.Bundle

fun startActivity(context: Context, clazz: Class<*>, bundle: Bundle) {
    context.startActivity(Intent(context, clazz).putExtras(bundle))
}
