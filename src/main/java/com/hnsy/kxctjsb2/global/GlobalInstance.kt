/*
 * Process-wide user id, token and fetched config, each null until set.
 */
package com.hnsy.kxctjsb2.global

import com.hnsy.kxctjsb2.entity.CommonConfig

object GlobalInstance {
    var userId: String? = null
    var token: String? = null
    var commonConfig: CommonConfig? = null
}
