/*
 * Pairs a record id with a photo id to identify one photo.
 */
package cn.minezo.qinghe.timer

data class PhotoReference(val recordId: String, val photoId: String)
