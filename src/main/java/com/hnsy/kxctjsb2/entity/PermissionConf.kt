/*
 * One entry of CommonConfig.permissions: a channel name with a version string.
 */
package com.hnsy.kxctjsb2.entity

data class PermissionConf(val channel: String, val version: String)
