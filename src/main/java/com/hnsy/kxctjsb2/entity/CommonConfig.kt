/*
 * Body of GET config/common, parsed by Gson; permissions is null when absent.
 */
package com.hnsy.kxctjsb2.entity

data class CommonConfig(val permissions: List<PermissionConf>?)
